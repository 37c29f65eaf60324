package it.zalrotia.andlib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest, either in one call (calculate, calculateHash) or fed a piece at a time (update,
 * then getHash).
 */
public class MD5 {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private final MessageDigest digest;

	public MD5() {
		try {
			// Every Java platform must provide MD5, so this exception is not expected in practice.
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static MD5 getInstance() {
		return new MD5();
	}

	/**
	 * A fresh digest of bytes alone; it discards anything fed through update.
	 */
	public byte[] calculateHash(byte[] bytes) {
		digest.reset();
		return digest.digest(bytes);
	}

	/**
	 * @return the upper-case hex MD5 of the UTF-8 bytes of s
	 */
	public String calculate(String s) {
		return hexStringFromBytes(calculateHash(s.getBytes(Strings.UTF8)));
	}

	public void update(byte b) {
		digest.update(b);
	}

	public void update(byte[] buf, int off, int len) {
		digest.update(buf, off, len);
	}

	/**
	 * @return the digest of the bytes fed so far; feeding can go on afterwards
	 */
	public byte[] getHash() {
		try {
			// digest() resets the instance it runs on, so it runs on a clone and this digest keeps
			// its state.
			return ((MessageDigest) digest.clone()).digest();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getHashString() {
		return hexStringFromBytes(getHash());
	}

	/**
	 * @return the bytes as upper-case hex, two digits each
	 */
	public static String hexStringFromBytes(byte[] bytes) {
		char[] c = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The & 0xF drops the sign bits that >> copies from a negative byte: 0xA5 >> 4 is
			// 0xFFFFFFFA, & 0xF gives 10, so "A".
			c[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
			c[2 * i + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(c);
	}

}
