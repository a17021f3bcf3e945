package dev.warfare;

/** Pure distance rules for battlefield audio. */
public final class BattleAudioRules {
	public static final int SNAP_RANGE = 48;

	private BattleAudioRules() {}

	public static int range(int level, boolean suppressed) {
		// Level times 8, clamped; for example level 100 gives 800 for a normal shot and 192 for a
		// suppressed one.
		return suppressed ? Math.max(128, Math.min(192, level * 8))
			: Math.max(768, Math.min(1024, level * 8));
	}

	/** Gain of a gun sound heard 'distance' blocks away: a power falloff reaching
	 * zero at the sound's range, divided by an inverse-square term in 48-block steps. */
	public static float gunGain(double distance, int soundRange) {
		// Non-finite distance, a non-positive range or a listener at or beyond the range gives
		// silence.
		if (!Double.isFinite(distance) || soundRange <= 0 || distance >= soundRange)
			return 0.0F;
		double d = Math.max(0.0, distance);
		double normalized = d / SNAP_RANGE;
		// For example at 48 blocks with range 768: 0.9375^0.65 is about 0.959, divided by 2 gives
		// about 0.48.
		return (float) (Math.pow(1.0 - d / soundRange, 0.65)
			/ (1.0 + normalized * normalized));
	}

	/** Sound travel time in ticks (blocks / 343 m/s at 20 TPS), capped at 60 ticks. */
	public static int travelTicks(double distance) {
		return Double.isFinite(distance)
			? (int) Math.min(60L, Math.max(0, Math.round(distance / 343.0 * 20.0)))
			: 0;
	}

	/** Report tier for a listener 'distance' blocks away: far from 160 blocks,
	 * mid from 48, otherwise near. */
	public static String reportTier(double distance) {
		return distance >= 160.0 ? "far" : (distance >= 48.0 ? "mid" : "near");
	}

	/** Clamped fraction along the segment (x0,y0,z0)-(x1,y1,z1) of the point nearest (px,py,pz). */
	public static double fraction(double px, double py, double pz, double x0, double y0, double z0,
			double x1, double y1, double z1) {
		double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0,
			length = dx * dx + dy * dy + dz * dz;
		// A segment shorter than about 3e-5 blocks counts as a point and returns 0.
		return length < 1.0e-9 ? 0.0
			: Math.max(0.0, Math.min(1.0,
				((px - x0) * dx + (py - y0) * dy + (pz - z0) * dz) / length));
	}
}
