package it.zalrotia.andlib.util;

import java.util.Locale;

/**
 * Measures elapsed time, for logging.
 */
public class Timer {

	private long start;

	/**
	 * @param start true to start measuring now
	 */
	public Timer(boolean start) {
		// An unstarted timer keeps start at 0, which getTimeISO reads as not started.
		if (start) this.start = System.currentTimeMillis();
	}

	/**
	 * @return the time elapsed since the start as an ISO 8601 duration, e.g. "PT1.250S"; null if
	 *         the timer was not started
	 */
	public String getTimeISO() {
		if (start == 0) return null;
		long ms = System.currentTimeMillis() - start;
		// For 1250 ms: 1250 / 1000 = 1 and 1250 % 1000 = 250, padded to three digits: PT1.250S.
		// Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "PT%d.%03dS", ms / 1000, ms % 1000);
	}

}
