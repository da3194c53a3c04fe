/*
 * Supplies the current system time whenever a TimeInterface clock is asked.
 */
package org.aldenix.db;

import java.util.Date;

/**
 * The computer's clock.
 */
public class TimeImpl implements TimeInterface {

	@Override
	public Date getTime() {
		// A new Date on each call captures the moment of asking.
		return new Date();
	}

}
