/*
 * Read-only indexed view of search results: count, then posts by position.
 */
package org.aldenix.ui.db;

import org.aldenix.postcodec.PostDecoded;

public interface QueryResultsInterface {
	public int size();
	public PostDecoded get(int index);
}
