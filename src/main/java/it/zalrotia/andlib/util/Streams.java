package it.zalrotia.andlib.util;

import it.zalrotia.andlib.SLog;

import java.io.Closeable;
import java.io.IOException;

public class Streams {

	/**
	 * Closes c if not null; an error is logged and swallowed.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// Errors are only logged, so a call from a finally block does not hide an earlier
				// exception.
				SLog.e("Error closing stream", e);
			}
		}
	}

}
