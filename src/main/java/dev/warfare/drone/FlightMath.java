/*
 * Turns pilot input into drone velocity. velocity builds the target from clamped axes, pitch and
 * yaw. step moves the current velocity toward that target on each call, with a cap on the change
 * and a cap on speed. approach smooths values, and motorLoad gives a 0 to 1 motor effort.
 */
package dev.warfare.drone;

public final class FlightMath {

    public static final double CRUISE_SPEED = 0.4d;
    public static final double BOOST_SPEED = 0.8d;

    private FlightMath() {}

    public static boolean finite(float... values) {
        for (float value : values) {
            if (!Float.isFinite(value)) {
                return false;
            }
        }

        return true;
    }

    public static float axis(float value) {
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    /**
     * Pitch splits forward input into horizontal and vertical parts, then yaw rotates the
     * horizontal part together with strafe. With fwd 1, pitch 0 and yaw 0 at cruise the result is
     * (0, 0, 0.4). Positive pitch gives a negative vertical part.
     */
    public static double[] velocity(float fwd, float strafe, float pitch, float yaw, boolean boost) {
        if (!finite(fwd, strafe, pitch, yaw)) {
            return new double[3];
        }

        double f = axis(fwd);
        double s = axis(strafe);
        double pr = Math.toRadians(Math.max(-90.0f, Math.min(90.0f, pitch)));
        double horizontal = f * Math.cos(pr);
        double vertical = -f * Math.sin(pr);
        // Dividing by at least 1 keeps diagonal input from going faster than straight input: fwd 1
        // with strafe 1 divides by about 1.414.
        double inputLength = Math.max(1.0d, Math.sqrt(f * f + s * s));
        double speed = boost ? BOOST_SPEED : CRUISE_SPEED;
        double yr = Math.toRadians(yaw);

        return new double[] {
                ((-Math.sin(yr) * horizontal) - (Math.cos(yr) * s)) * speed / inputLength,
                vertical * speed / inputLength,
                ((Math.cos(yr) * horizontal) - (Math.sin(yr) * s)) * speed / inputLength
        };
    }

    /**
     * The p values are the current velocity, not a position. From rest toward (0, 0, 0.4), dz is
     * 0.4 × 0.22 = 0.088, which the 0.034 cap cuts down.
     */
    public static double[] step(double px, double py, double pz, float fwd, float strafe, float pitch, float yaw, boolean boost, boolean recover) {
        if (!Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz) || !finite(fwd, strafe, pitch, yaw)) {
            return new double[3];
        }

        double[] target = recover ? new double[3] : velocity(fwd, strafe, pitch, yaw, boost);
        double response = recover ? 0.48d : (fwd == 0.0f && strafe == 0.0f ? 0.16d : 0.22d);
        double dx = (target[0] - px) * response;
        double dy = (target[1] - py) * (recover ? 0.48d : (Math.abs(target[1]) < 0.00000001d ? 0.32d : 0.26d));
        double dz = (target[2] - pz) * response;
        double magnitude = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double maxStep = recover ? 0.1d : (boost ? 0.048d : 0.034d);
        if (magnitude > maxStep) {
            double scale = maxStep / magnitude;
            dx *= scale;
            dy *= scale;
            dz *= scale;
        }

        double[] result = { px + dx, py + dy, pz + dz };
        double speed = Math.sqrt(result[0] * result[0] + result[1] * result[1] + result[2] * result[2]);
        if (speed > BOOST_SPEED) {
            for (int index = 0; index < 3; index++) {
                result[index] *= BOOST_SPEED / speed;
            }
        }

        // With no input target and almost no speed, the velocity snaps to exactly zero so the
        // drone does not creep.
        if (target[0] == 0.0d && target[1] == 0.0d && target[2] == 0.0d && speed < 0.002d) {
            return new double[3];
        }

        return result;
    }

    public static float approach(float current, float target, float rate) {
        return current + (target - current) * rate;
    }

    /**
     * At speed 0.4, with no strafe, no boost and ascending: 0.4 / 0.8 × 0.65 + 0.12 = 0.445, then
     * clamped to 0..1.
     */
    public static float motorLoad(double speed, float strafe, boolean boost, boolean ascending) {
        return (float) Math.min(1.0d, Math.max(0.0d,
                (speed / BOOST_SPEED * 0.65d) + (Math.abs(axis(strafe)) * 0.2d)
                        + (boost ? 0.15d : 0.0d) + (ascending ? 0.12d : 0.0d)));
    }
}
