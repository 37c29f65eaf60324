package it.zalrotia.andlib.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes skip() skip all the bytes asked for unless the stream ends, so that
 * BitmapFactory.decodeStream does not fail on slow network streams, whose skip may return 0.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long s = in.skip(n - skipped);
			// A skip of 0 does not mean the end: reading one byte tells the end (stop) from a
			// stalled stream (count the byte and go on).
			if (s == 0) {
				if (read() < 0) break;
				s = 1;
			}
			skipped += s;
		}
		return skipped;
	}

}
