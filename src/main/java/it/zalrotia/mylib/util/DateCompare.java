/*
 * Compares two instants by their millisecond difference, first minus second, with an optional
 * minimum gap called step that falls back to 1 ms when null. The Calendar overloads and the
 * two-argument overloads all pass through to the Date versions that take a step. The constants
 * give common spans in milliseconds, ready to be used as steps.
 */
package it.zalrotia.mylib.util;

import java.util.Calendar;
import java.util.Date;

public class DateCompare {
	
	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	public static final long WEEK = 7 * DAY;
	
	public static boolean isAfter(Calendar c1, Calendar c2){
		return isAfter(c1.getTime(), c2.getTime(), null);
	}
	
	public static boolean isAfter(Calendar c1, Calendar c2, Long step){
		return isAfter(c1.getTime(), c2.getTime(), step);
	}
	
	public static boolean isAfter(Date d1, Date d2){
		return isAfter(d1, d2, null);
	}

	public static boolean isAfter(Date d1, Date d2, Long step){
		long dif = compare(d1, d2);
		// With step HOUR, d1 ninety minutes after d2 gives dif 5,400,000, which is at least
		// 3,600,000, so the result is true; thirty minutes after gives false.
		return dif > 0 && dif >= step(step);
	}
	
	public static boolean isBefore(Calendar c1, Calendar c2){
		return isBefore(c1.getTime(), c2.getTime(), null);
	}
	
	public static boolean isBefore(Calendar c1, Calendar c2, Long step){
		return isBefore(c1.getTime(), c2.getTime(), step);
	}
	
	public static boolean isBefore(Date d1, Date d2){
		return isBefore(d1, d2, null);
	}
	
	public static boolean isBefore(Date d1, Date d2, Long step){
		long dif = compare(d1, d2);
		// Mirrors isAfter: d1 must come before d2 by at least the step.
		return dif < 0 && Math.abs(dif) >= step(step);
	}
	
	public static boolean equals(Calendar c1, Calendar c2){
		return equals(c1.getTime(), c2.getTime(), null);
	}
	
	public static boolean equals(Calendar c1, Calendar c2, Long step){
		return equals(c1.getTime(), c2.getTime(), step);
	}
	
	public static boolean equals(Date d1, Date d2){
		return equals(d1, d2, null);
	}
	
	public static boolean equals(Date d1, Date d2, Long step){
		long dif = compare(d1, d2);
		// Both bounds are strict, so with the default step of 1 only a difference of exactly zero
		// counts as equal; with step MINUTE any difference from -59,999 to 59,999 ms counts.
		return dif < step(step) && dif > -step(step);
	}
	
	public static long compare(Date d1, Date d2){
		// Positive when d1 is later. A null date throws NullPointerException.
		return d1.getTime() - d2.getTime();
	}
	
	private static long step(Long step){
		return (step != null ? step : 1);
	}
}
