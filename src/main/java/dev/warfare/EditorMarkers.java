/*
 * Builds the point lists used to draw editor markers: a flat ring 0.15 above the given position
 * and, for points that are not zones, a vertical post as well.
 */
package dev.warfare;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class EditorMarkers {
    static List<Vec3> outline(double x, double y, double z, double radius, boolean zone) {
        ArrayList<Vec3> points = new ArrayList<>();
        // Zone rings use ceil(π × radius) segments, clamped to 24–64, so a radius of 12 gives 38;
        // other rings use 16, followed by nine post points 0.4 apart.
        int segments = zone ? Math.min(64, Math.max(24, (int) Math.ceil(Math.PI * 2 * radius / 2))) : 16;
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2 * i / segments;
            points.add(new Vec3(x + Math.cos(angle) * radius, y + 0.15, z + Math.sin(angle) * radius));
        }
        if (!zone) {
            for (int i = 0; i <= 8; i++) points.add(new Vec3(x, y + 0.15 + i * 0.4, z));
        }
        return List.copyOf(points);
    }

    private EditorMarkers() {
    }
}
