/*
 * Tracks one bomb run per instance, with advance called once per tick. It reports FLY until the
 * drone settles, DROP once, then RETURN on every later call. Tick 401 also forces RETURN.
 */
package dev.warfare.drone;

/** Automatic descent for a static bomb-run hover. */
public final class BombRun {
	public static final double HOVER_HEIGHT = 20;
	public static final int MAX_TICKS = 400;

	private int ticks;
	private boolean finished;

	public enum Action { FLY, DROP, RETURN }

	public Action advance(double[] offset, double[] velocity) {
		if (finished) return Action.RETURN;
		if (++ticks > MAX_TICKS) {
			finished = true;
			return Action.RETURN;
		}
		double positionError = 0;
		double speed = 0;
		for (int i = 0; i < 3; i++) {
			positionError += offset[i] * offset[i];
			speed += velocity[i] * velocity[i];
		}
		// Settling needs an offset within 0.75 and a speed under 0.08, both compared as squares so
		// no square root is needed.
		if (positionError <= 0.75 * 0.75 && speed <= 0.08 * 0.08) {
			finished = true;
			return Action.DROP;
		}
		return Action.FLY;
	}

	public static double[] steer(double[] position, double[] velocity) {
		return SwarmMath.step(position, velocity, new double[3], new double[3], new double[3]);
	}
}
