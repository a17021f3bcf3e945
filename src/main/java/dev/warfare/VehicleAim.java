/*
 * Computes a firing-spread cone in degrees from distance and speeds, and turns a direction into a
 * random direction inside such a cone using two random inputs.
 */
package dev.warfare;

import net.minecraft.world.phys.Vec3;

public final class VehicleAim {
    public static double cone(double distance, double vehicleSpeed, double targetSpeed) {
        // Base spread is 3 degrees; each term is capped, so the cone never exceeds 10.5. Example:
        // distance 40, vehicle speed 0.5, target speed 0.1 gives 3 + 1 + 1.5 + 0.5 = 6.
        return 3.0 + Math.min(2.5, Math.max(0, distance) * 0.025)
                + Math.min(3.0, Math.max(0, vehicleSpeed) * 3.0)
                + Math.min(2.0, Math.max(0, targetSpeed) * 5.0);
    }

    public static Vec3 scatter(Vec3 direction, double degrees, double random, double angleRandom) {
        var axis = direction.m_82541_();
        if (axis.m_82556_() < 0.5) return direction;
        var side = axis.m_82537_(Math.abs(axis.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        var up = side.m_82537_(axis).m_82541_();
        // Taking the square root of the random input spreads samples evenly over the disk's area;
        // with degrees 6 and random 1 the radius is tan 6° ≈ 0.105, and random 0.25 halves it.
        var radius = Math.tan(Math.toRadians(degrees)) * Math.sqrt(random);
        var angle = angleRandom * Math.PI * 2;
        return axis.m_82549_(side.m_82490_(Math.cos(angle) * radius)).m_82549_(up.m_82490_(Math.sin(angle) * radius)).m_82541_();
    }

    private VehicleAim() {}
}
