package dev.warfare;

/** Bearings and screen projection for HUD markers, in Minecraft's yaw/pitch convention. */
public final class Navigation {
    /** A projected point: x/y in GUI pixels, visible when in front of the camera and on screen. */
    public record Marker(boolean visible, double x, double y) {}

    /**
     * Projects world offsets from the camera onto a width×height GUI with a vertical field of view.
     * Yaw 0 looks toward +Z and 90 toward -X; positive pitch looks down.
     */
    public static final class Projector {
        private final double forwardX, forwardY, forwardZ, rightX, rightZ, upX, upY, upZ;
        private final double tan, aspect;
        private final int width, height;

        public Projector(float yaw, float pitch, double fovDegrees, int width, int height) {
            double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
            // Forward at yaw 0, pitch 0 is (0, 0, 1); at yaw 90 it is (-1, 0, 0).
            forwardX = -Math.sin(y) * Math.cos(p);
            forwardY = -Math.sin(p);
            forwardZ = Math.cos(y) * Math.cos(p);
            // Right stays horizontal; at yaw 0 it is (-1, 0, 0).
            rightX = -Math.cos(y);
            rightZ = -Math.sin(y);
            upX = -Math.sin(y) * Math.sin(p);
            upY = Math.cos(p);
            upZ = Math.cos(y) * Math.sin(p);
            tan = Math.tan(Math.toRadians(fovDegrees) / 2.0);
            // The height is floored at 1 so a zero-height screen does not divide by zero.
            aspect = width / (double) Math.max(1, height);
            this.width = width;
            this.height = height;
        }

        public Marker project(double dx, double dy, double dz) {
            double depth = dx * forwardX + dy * forwardY + dz * forwardZ;
            // Points at or behind the camera plane have no screen position.
            if (!(depth > 0.01)) return new Marker(false, 0, 0);
            // Clip space spans -1 to 1 across the view, and the horizontal span is widened by the
            // aspect ratio.
            double clipX = (dx * rightX + dz * rightZ) / (depth * tan * aspect);
            double clipY = (dx * upX + dy * upY + dz * upZ) / (depth * tan);
            // Screen y grows downward, so clip y is subtracted.
            double x = width / 2.0 * (1.0 + clipX), y = height / 2.0 * (1.0 - clipY);
            // x and y are returned even when the point is off screen.
            return new Marker(Math.abs(clipX) <= 1.0 && Math.abs(clipY) <= 1.0, x, y);
        }
    }

    /** Degrees wrapped into -180 (inclusive) to 180 (exclusive). */
    public static double wrap(double degrees) {
        // For example, 190 gives -170, 180 gives -180, and -180 stays -180.
        return degrees - Math.floor((degrees + 180.0) / 360.0) * 360.0;
    }

    /** The yaw that faces a horizontal offset: +Z is 0, -X is 90, -Z is ±180, +X is -90. */
    public static double bearing(double dx, double dz) {
        // For example, dx = 1, dz = 0 gives -90.
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    private Navigation() {
    }
}
