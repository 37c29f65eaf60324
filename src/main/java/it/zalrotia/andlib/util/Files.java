/*
 * Byte-level file helpers. fromFile reads a whole file into an array sized from File.length, and
 * toFile copies an input stream into a file output stream, closing both.
 */
package it.zalrotia.andlib.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Files {
	
	public static byte[] fromFile(final File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			long length = file.length();
			// A file too long for an int-indexed array yields null instead of an array.
			if (length > Integer.MAX_VALUE) return null;
			byte[] bytes = new byte[(int) length];
			
			int offset = 0;
			int readLen = 0;
			// read may return fewer bytes than requested, so the loop continues until the array is
			// full or read returns -1.
			while (offset < bytes.length && (readLen = in.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += readLen;
			}
			// Reaching end of stream before length() bytes were read is reported as an
			// IOException.
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file "+file.getName());
			}
			return bytes;
		} finally {
			in.close();
		}
	}
	
	public static void toFile(InputStream in, FileOutputStream out) throws IOException {
    	try {
    		BufferedInputStream bis = new BufferedInputStream(in, 8192);
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		int current;
    		byte[] buff = new byte[50];
    		while ((current = bis.read(buff, 0, buff.length)) != -1) {
    			baos.write(buff, 0, current);
    		}
    		// The whole input is collected in memory first, then written with a single call.
    		out.write(baos.toByteArray());

    	} finally {
    		// Both streams are closed even when reading or writing throws.
    		out.close();
    		in.close();
    	}
	}
}
