/*
 * Turns a count into a rounded progress percentage, for example current 1 of total 3 gives 33. A
 * total of 0 divides to NaN, which rounds to 0, or to Infinity, which rounds to Integer.MAX_VALUE.
 */
package de.soltevo.util;

public class MathUtil {

	public static int getProgressPercentage(int total, int current) {
		return Math.round(((float)current / (float)total) * 100.0f);
	}
	
	/**
	 * Scales to maxPercentage instead of 100, so 1 of 4 with a maximum of 80 gives 20.
	 */
	public static int getProgressPercentage(int total, int current, int maxPercentage) {
		return Math.round(((float)current / (float)total) * maxPercentage);
	}
	public static int getProgressPercentage(long total, long current) {
		return Math.round(((float)current / (float)total) * 100.0f);
	}
}
