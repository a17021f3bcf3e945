/*
 * Static vector math for attack drones, working on three-element double arrays: an aim check, a
 * capped velocity step and a block-impact test. No state is kept, and only indices 0 to 2 of each
 * array are read.
 */
package dev.warfare.drone;

/** Attack-drone thresholds and flight math. */
public final class AttackMath {
	public static final double MAX_SPEED = 1.2;
	public static final double MAX_ACCELERATION = 0.1;
	public static final int TARGET_RANGE = 128;

	private AttackMath() {
	}

	public static boolean validAim(double[] target, double[] eye, double[] view) {
		double distanceSquared = 0;
		double viewLengthSquared = 0;
		for (int i = 0; i < 3; i++) {
			if (!Double.isFinite(target[i]) || !Double.isFinite(eye[i]) || !Double.isFinite(view[i])) return false;
			distanceSquared += (target[i] - eye[i]) * (target[i] - eye[i]);
			viewLengthSquared += view[i] * view[i];
		}
		// The target must lie within distance 8 of the eye (64 is 8 squared), and the view vector
		// must be unit length to within about one percent. Any non-finite component has already
		// returned false.
		return distanceSquared <= 64 && viewLengthSquared >= 0.99 && viewLengthSquared <= 1.01;
	}

	public static double[] step(double[] velocity, double[] desired) {
		double length = Math.sqrt(desired[0] * desired[0] + desired[1] * desired[1] + desired[2] * desired[2]);
		// The target speed is capped at 0.22 per unit of desired length or at MAX_SPEED. For
		// example, length 10 gives min(0.22, 0.12) = 0.12, a target speed of 1.2. A zero desired
		// vector aims at rest.
		double scale = length == 0 ? 0 : Math.min(0.22, MAX_SPEED / length);
		double[] delta = new double[3];
		double change = 0;
		for (int i = 0; i < 3; i++) {
			delta[i] = desired[i] * scale - velocity[i];
			change += delta[i] * delta[i];
		}
		// The change toward the target velocity is limited to MAX_ACCELERATION in length. A change
		// of 0.5 is scaled by 0.2, and a change under 0.1 is applied whole.
		double limit = change == 0 ? 0 : Math.min(1, MAX_ACCELERATION / Math.sqrt(change));
		return new double[] { velocity[0] + delta[0] * limit, velocity[1] + delta[1] * limit,
				velocity[2] + delta[2] * limit };
	}

	public static boolean blockImpact(double[] before, double[] after, double[] current) {
		for (int i = 0; i < 3; i++) if (Math.abs(before[i] - after[i]) > 1.0E-6 && Math.abs(current[i] - after[i]) <= 1.0E-6) return true;
		return false;
	}
}
