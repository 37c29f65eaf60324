package it.zalrotia.andlib.util;

import android.text.TextUtils;

import it.zalrotia.andlib.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

public class Strings {

	/**
	 * Charset.forName throws when a charset is missing; UTF-8 and ISO-8859-1 are present on every
	 * Java platform.
	 */
	public static final Charset UTF8 = Charset.forName("UTF-8");
	public static final Charset ISO = Charset.forName("ISO-8859-1");

	/**
	 * @return true for null, "" or whitespace only
	 */
	public static boolean isBlank(CharSequence s) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (!Character.isWhitespace(s.charAt(i))) return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(CharSequence s) {
		return !isBlank(s);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Reads the whole stream and closes it.
	 * 
	 * @return the text, or null if in is null or cannot be read
	 */
	public static String fetchFromStream(InputStream in, Charset charset) {
		// Closing the reader closes in as well, on success and on failure.
		return in == null ? null : fetchFromStream(new InputStreamReader(in, charset));
	}

	public static String fetchFromStream(URL url, Charset charset) throws IOException {
		return fetchFromStream(url.openStream(), charset);
	}

	/**
	 * Reads everything and closes the reader.
	 * 
	 * @return the text, or null if reader is null or cannot be read
	 */
	public static String fetchFromStream(Reader reader) {
		if (reader == null) return null;
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		try {
			int n;
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			SLog.e("Error reading stream", e);
			// A read error discards the text read so far; callers get null, not a partial result.
			return null;
		} finally {
			Streams.close(reader);
		}
		return sb.toString();
	}

	/**
	 * Joins with commas, the format Preferences splits back.
	 */
	public static String fromArray(String[] a) {
		// Items must not contain commas, or they come back split apart.
		return a == null ? null : TextUtils.join(",", a);
	}

	/**
	 * @return the first n characters of s
	 */
	public static String cut(String s, int n) {
		// Null stays null. A negative n throws from substring when s is not null.
		return s == null || s.length() <= n ? s : s.substring(0, n);
	}

	/**
	 * Null-safe; null comes first.
	 */
	public static int compareTo(String a, String b, boolean ignoreCase) {
		// For example, compareTo(null, "a") is -1 and compareTo(null, null) is 0.
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
	}

}
