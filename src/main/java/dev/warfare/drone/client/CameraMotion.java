/*
 * Smooths camera yaw, pitch, bank and lean toward per-frame targets. The first update snaps every
 * value to its target; each later one turns the nanosecond gap since the previous frame into an
 * exponential step, and the getters read the smoothed values.
 */
package dev.warfare.drone.client;

/** Exponentially smoothed camera yaw, pitch, bank and lean. */
public final class CameraMotion {
    private double yaw;
    private double pitch;
    private double bank;
    private double lean;
    private long lastFrame;
    private boolean initialized;

    public void update(float targetYaw, float targetPitch, float throttle, float strafe, long now) {
        if (!initialized) {
            yaw = targetYaw;
            pitch = targetPitch;
            bank = -throttle * 1.25;
            lean = -strafe * 0.75;
            lastFrame = now;
            initialized = true;
            return;
        }
        // Nanoseconds become seconds, capped at 0.1 s so a long stall does not jump all the way,
        // and clamped at zero if time goes backwards.
        double dt = Math.min(0.1, Math.max(0.0, (now - lastFrame) * 0.000000001));
        lastFrame = now;
        // View follows within 45 ms and attitude within 160 ms; at a 16 ms frame view covers about
        // 30 percent of the gap and attitude about 10 percent.
        double view = -Math.expm1(-dt / 0.045);
        double attitude = -Math.expm1(-dt / 0.160);
        // Wrapping the difference makes a move from 170 to -170 turn 20 degrees instead of 340.
        yaw = wrap(yaw + wrap(targetYaw - yaw) * view);
        pitch += (targetPitch - pitch) * view;
        bank += (-throttle * 1.25 - bank) * attitude;
        lean += (-strafe * 0.75 - lean) * attitude;
    }

    /** Wraps an angle into [-180, 180). */
    private static double wrap(double degrees) {
        // For example 190 gives floor(370 / 360) = 1, so 190 - 360 = -170.
        return degrees - Math.floor((degrees + 180.0) / 360.0) * 360.0;
    }

    public float yaw() {
        return (float)yaw;
    }

    public float pitch() {
        return (float)Math.max(-90.0, Math.min(90.0, pitch + lean));
    }

    public float bank() {
        return (float)bank;
    }
}
