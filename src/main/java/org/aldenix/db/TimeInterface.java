package org.aldenix.db;

import java.util.Date;

/**
 * The clock that dates received posts and files.
 */
public interface TimeInterface {
	public Date getTime();
}
