package dev.warfare;

import net.minecraft.world.phys.Vec3;

/**
 * Geometry and colours for the editor outline overlay.
 */
public final class EditorOutlineGeometry {
    public static final int FRAME_SEGMENTS = 4_096;

    public static Vec3[] ring(EditorOutlineSnapshot.Marker marker) {
        // Kind 0 and kinds 3 and above get smooth 64-segment rings; kinds 1 and 2 get 24.
        int segments = marker.kind() == 0 || marker.kind() >= 3 ? 64 : 24;
        Vec3[] points = new Vec3[segments];
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2 * i / segments;
            // Lifted 0.08 above the marker so the ring sits just over the ground.
            points[i] = new Vec3(marker.x() + Math.cos(angle) * marker.radius(), marker.y() + 0.08, marker.z() + Math.sin(angle) * marker.radius());
        }
        return points;
    }

    /** Opaque ARGB colour per marker kind. */
    public static int color(EditorOutlineSnapshot.Marker marker) {
        return switch (marker.kind()) {
            case 0 -> 0xFFD7AE66;
            case 1 -> marker.team() == 0 ? 0xFFE68178 : 0xFF62BDCE;
            case 2 -> 0xFF9ED0A3;
            case 3 -> 0xFFF1AA72;
            default -> 0xFFBD99DA;
        };
    }

    public static boolean visible(String dimension, String currentDimension, long receivedMillis, long nowMillis) {
        // Shown only while the player is in the snapshot's dimension, for 15 s after it was received.
        return dimension != null && !dimension.isEmpty() && dimension.equals(currentDimension) && nowMillis >= receivedMillis && (nowMillis - receivedMillis) < 15000L;
    }

    private EditorOutlineGeometry() {}
}
