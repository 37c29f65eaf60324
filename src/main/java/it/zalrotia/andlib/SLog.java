/*
 * Sends log messages to android.util.Log under one fixed tag, each prefixed with the calling
 * class's simple name, method and line read from the current stack trace. Each level (e, w, i, d,
 * v) has three overloads: a message, a throwable whose message stands in for the text (or empty
 * when null), or both.
 */
package it.zalrotia.andlib;

import android.util.Log;

/**
 * Gestisce il logging, utilizzando un tag comune
 * 
 */
public class SLog {

	public static void e(String msg) {
		Log.e(TAG, getPrefix() + msg);
	}

	public static void e(Throwable e) {
		Log.e(TAG, getPrefix() + (e.getMessage() != null ? e.getMessage() : ""), e);
	}

	public static void e(String msg, Throwable e) {
		Log.e(TAG, getPrefix() + msg, e);
	}

	public static void w(String msg) {
		Log.w(TAG, getPrefix() + msg);
	}

	public static void w(Throwable e) {
		Log.w(TAG, getPrefix() + (e.getMessage() != null ? e.getMessage() : ""), e);
	}

	public static void w(String msg, Throwable e) {
		Log.w(TAG, getPrefix() + msg, e);
	}

	public static void i(String msg) {
		Log.i(TAG, getPrefix() + msg);
	}

	public static void i(Throwable e) {
		Log.i(TAG, getPrefix() + (e.getMessage() != null ? e.getMessage() : ""), e);
	}

	public static void i(String msg, Throwable e) {
		Log.i(TAG, getPrefix() + msg, e);
	}

	public static void d(String msg) {
		Log.d(TAG, getPrefix() + msg);
	}

	public static void d(Throwable e) {
		Log.d(TAG, getPrefix() + (e.getMessage() != null ? e.getMessage() : ""), e);
	}

	public static void d(String msg, Throwable e) {
		Log.d(TAG, getPrefix() + msg, e);
	}

	public static void v(String msg) {
		Log.v(TAG, getPrefix() + msg);
	}

	public static void v(Throwable e) {
		Log.v(TAG, getPrefix() + (e.getMessage() != null ? e.getMessage() : ""), e);
	}

	public static void v(String msg, Throwable e) {
		Log.v(TAG, getPrefix() + msg, e);
	}

	
	/**
	 * @return <NomeClasse>::<metodoChiamato>[linea]
	 */
	private static String getPrefix(){
		String s = "";
		try {
			// Index 2 skips getPrefix itself and the public SLog method, reaching the caller;
			// calling getPrefix through an extra helper method would shift this index.
			StackTraceElement t = new Throwable().getStackTrace()[2];
			String className = t.getClassName();
			// With "a.b.Foo", lastIndexOf gives 3, so "Foo" remains; a name with no dot gives -1 +
			// 1 = 0 and stays whole.
			className = className.substring(className.lastIndexOf(".") + 1);
			s = className + "::" + t.getMethodName() + '[' + t.getLineNumber() + "] ";
		} catch (Exception e) {}
		return s;
	}
	
	
	private static final String TAG = "ZalrotiaMS";
}
