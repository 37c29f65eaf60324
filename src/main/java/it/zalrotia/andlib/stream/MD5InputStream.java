/*
 * Wraps a stream so that each byte returned by either read method is also fed to an MD5 helper.
 * getHash and getHashString report what that helper gives for the bytes passed to it.
 */
package it.zalrotia.andlib.stream;

import it.zalrotia.andlib.util.MD5;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MD5InputStream extends FilterInputStream {

	private MD5 md5 = new MD5();
	
	public MD5InputStream(final InputStream in) {
		super(in);
	}
	
	@Override
	public int read() throws IOException {
		int c = in.read();
		if (c == -1) return -1;
		// The mask keeps the value in the 0..255 range, and the cast stores it as one byte.
		md5.update((byte)(c & 0xFF));
		return c;
	}
	
	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		int r = in.read(bytes, offset, length);
		// Only the r bytes actually read are hashed; end of stream (-1) adds nothing.
		if (r != -1) md5.update(bytes, offset, r);
		return r;
	}
	
	public byte[] getHash() {
		return md5.getHash();
	}
	
	public String getHashString() {
		return md5.getHashString();
	}

}
