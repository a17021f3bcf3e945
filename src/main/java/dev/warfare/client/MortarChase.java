/*
 * Smooths the camera toward a point FOLLOW_DISTANCE behind the shell along its yaw and pitch. The
 * shell position is pushed ahead by its velocity for up to 75 ms of sample age. The first call
 * snaps straight to the target.
 */
package dev.warfare.client;

/** Client-side smoothing of the mortar camera toward shell flight samples. */
public final class MortarChase {
    public static final double FOLLOW_DISTANCE = 8;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private boolean initialized;

    public record Pose(double x, double y, double z, float yaw, float pitch) {}

    public MortarChase(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; }

    public Pose update(double sx, double sy, double sz, double vx, double vy, double vz,
                       float tyaw, float tpitch, double sampleAge, double dt) {
        // A frame-rate independent blend factor: dt of 0.016 s gives k of about 0.175, and dt is
        // capped at 0.1 s.
        double k = 1 - Math.exp(-12 * Math.max(0, Math.min(dt, 0.1)));
        // Wraps the turn the short way round: tyaw 350 and yaw 10 give -20.
        double yawDelta = ((tyaw - yaw + 540) % 360) - 180;
        if (!initialized) { yaw = tyaw; pitch = tpitch; }
        else { yaw += (float)(yawDelta * k); pitch += (float)((tpitch - pitch) * k); }

        double trail = FOLLOW_DISTANCE;
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        double age = Math.max(0, Math.min(0.075, sampleAge));
        double gx = sx + vx * age + trail * Math.sin(yr) * Math.cos(pr);
        double gy = sy + vy * age + trail * Math.sin(pr);
        double gz = sz + vz * age - trail * Math.cos(yr) * Math.cos(pr);
        if (!initialized) { x = gx; y = gy; z = gz; initialized = true; }
        else { x += (gx - x) * k; y += (gy - y) * k; z += (gz - z) * k; }

        double fx = -Math.sin(yr) * Math.cos(pr);
        double fy = -Math.sin(pr);
        double fz = Math.cos(yr) * Math.cos(pr);
        double along = (sx - x) * fx + (sy - y) * fy + (sz - z) * fz;
        // Pushes the camera back along the view direction so it stays at least FOLLOW_DISTANCE
        // behind the shell.
        if (along < FOLLOW_DISTANCE) {
            double push = FOLLOW_DISTANCE - along;
            x -= fx * push; y -= fy * push; z -= fz * push;
        }
        return new Pose(x, y, z, yaw, pitch);
    }
}
