// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape made of at most one box (block-local for a block's shape, world coordinates from a level's collisions); empty when box is null. */
public class VoxelShape {
    private final AABB box;

    public VoxelShape(AABB box) { this.box = box; }

    public boolean m_83281_() { return box == null; }
    public double m_83297_(Direction.Axis axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) { case X -> box.maxX; case Y -> box.maxY; case Z -> box.maxZ; };
    }

    /** collide: how far of the desired distance along the axis the box can move before it meets this shape. */
    public double collide(Direction.Axis axis, AABB moving, double desired) {
        // A distance under 1.0E-7 comes back unchanged here; Minecraft returns 0 for it.
        if (box == null || Math.abs(desired) < 1.0E-7) return desired;
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        double[] low = {moving.minX, moving.minY, moving.minZ}, high = {moving.maxX, moving.maxY, moving.maxZ};
        int a = axis.ordinal();
        for (int i = 0; i < 3; i++)
            if (i != a && (high[i] <= lo[i] + 1.0E-7 || low[i] >= hi[i] - 1.0E-7)) return desired;
        if (desired > 0 && high[a] <= lo[a] + 1.0E-7) return Math.min(desired, lo[a] - high[a]);
        if (desired < 0 && low[a] >= hi[a] - 1.0E-7) return Math.max(desired, hi[a] - low[a]);
        return desired;
    }
}
