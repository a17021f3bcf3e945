/*
 * Bounds a value to min and max by raising it to min, then lowering it to max; when min exceeds
 * max, the result is max.
 */
package dev.warfare.drone;

/** Java 21's Math.clamp overloads for the Java 17 this mod runs on. */
public final class CompatMath {
	private CompatMath() {}

	public static int clamp(long value, int min, int max) {
		// The result lies between two ints before the cast, so the cast cannot overflow; for
		// example, 5,000,000,000 with max 100 gives 100.
		return (int) Math.min(max, Math.max(min, value));
	}

	public static long clamp(long value, long min, long max) {
		return Math.min(max, Math.max(min, value));
	}

	public static double clamp(double value, double min, double max) {
		// A NaN value passes through both calls and NaN is returned.
		return Math.min(max, Math.max(min, value));
	}

	public static float clamp(float value, float min, float max) {
		return Math.min(max, Math.max(min, value));
	}
}
