package dev.warfare;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * Vehicle hulls near a mob as boxes its routes must not pass through. The hulls are looked up
 * once per game tick and kept, since a path search asks about many cells in one tick.
 */
final class VehicleObstacles {
    /** Horizontal margin kept around the mob's body when clearance is asked for. */
    private static final double CLEARANCE = 0.3;

    /** Oriented hull boxes may reach this far beyond a vehicle's bounding box. */
    private static final double REACH = 24.0;

    private final double radius;
    private final boolean clearance;
    private Mob cachedMob;
    /**
     * No real tick equals this, so the first call always fills the cache.
     */
    private long cachedTick = Long.MIN_VALUE;
    private List<AABB> cached = List.of();

    VehicleObstacles(double radius, boolean clearance) {
        this.radius = radius;
        this.clearance = clearance;
    }

    /** Vehicles within 32 blocks, with no margin: the mob's own body must stay clear of every hull. */
    VehicleObstacles() {
        this(32.0, false);
    }

    /** Whether the mob, standing with its feet centred at x, y, z, would overlap a vehicle hull. */
    boolean blocked(Mob mob, double x, double y, double z) {
        long tick = mob.m_9236_().m_46467_();
        // The cache is keyed by mob and tick. Two mobs alternating within one tick refill it on
        // every call.
        if (mob != cachedMob || tick != cachedTick) {
            var hulls = new ArrayList<AABB>();
            for (Entity entity : mob.m_9236_().m_6249_(mob, mob.m_20191_().m_82400_(radius),
                    candidate -> VehicleCatalog.supportedEntity(candidate) && !candidate.m_213877_()
                            && candidate != mob.m_20202_())) {
                // Supported entities that are not VehicleEntity block with their plain bounding
                // box.
                hulls.addAll(entity instanceof VehicleEntity vehicle ? hulls(vehicle) : List.of(entity.m_20191_()));
            }
            cachedMob = mob;
            cachedTick = tick;
            cached = hulls;
        }
        // Example: width 0.6 with clearance gives half = 0.6, a body 1.2 wide; without clearance,
        // 0.3.
        double half = mob.m_20205_() / 2.0 + (clearance ? CLEARANCE : 0.0);
        // The body spans from the feet at y up to y plus the mob's height.
        var body = new AABB(x - half, y, z - half, x + half, y + mob.m_20206_(), z + half);
        for (AABB hull : cached) {
            if (hull.m_82381_(body)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One axis-aligned box around each oriented hull box of the vehicle, or its bounding box when
     * it has none. The bounds are found by probing with OBB.isColliding, so rotated boxes are
     * enclosed too.
     */
    static List<AABB> hulls(VehicleEntity vehicle) {
        // Grown 24 blocks each way, so the probes can reach hull boxes that stick out of the
        // bounding box.
        var search = vehicle.m_20191_().m_82400_(REACH);
        var result = new ArrayList<AABB>();
        for (OBB obb : vehicle.getOBBs()) {
            // Boxes that do not touch the search box would give meaningless bisection results, so
            // they are skipped.
            if (OBB.isColliding(obb, search)) {
                result.add(new AABB(edge(obb, search, 0, false), edge(obb, search, 1, false), edge(obb, search, 2, false),
                        edge(obb, search, 0, true), edge(obb, search, 1, true), edge(obb, search, 2, true)));
            }
        }
        return result.isEmpty() ? List.of(vehicle.m_20191_()) : result;
    }

    /**
     * Bisects a slab of the search box along one axis (0 x, 1 y, 2 z) for the hull's low or high
     * edge. Twelve halvings give about 1/64 block on a tank; the result errs outward.
     */
    private static double edge(OBB obb, AABB search, int axis, boolean high) {
        double[] min = {search.f_82288_, search.f_82289_, search.f_82290_};
        double[] max = {search.f_82291_, search.f_82292_, search.f_82293_};
        double low = min[axis];
        double top = max[axis];
        // Example: a 60-block span over 2^12 halvings is about 0.015 block per step.
        for (int step = 0; step < 12; step++) {
            double middle = (low + top) / 2.0;
            double[] from = min.clone();
            double[] to = max.clone();
            if (high) {
                from[axis] = middle;
            } else {
                to[axis] = middle;
            }
            boolean touches = OBB.isColliding(obb, new AABB(from[0], from[1], from[2], to[0], to[1], to[2]));
            // A slab reaching below the middle touches the hull once the low edge lies below it;
            // one starting at the middle touches while the high edge lies above it.
            if (touches != high) {
                top = middle;
            } else {
                low = middle;
            }
        }
        // The edge always lies between low and top. Returning the outer bound keeps the box
        // enclosing the hull.
        return high ? top : low;
    }
}
