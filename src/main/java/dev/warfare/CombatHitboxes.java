/*
 * Decides whether a shot ray first hits a head cube that turns with the target's yaw and pitch, or
 * the body below it. trace places the head from the target's box, moves the ray into the cube's
 * frame through local, and tests both boxes with entry. It returns the nearer hit from start, or
 * null when neither box is crossed.
 */
package dev.warfare;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CombatHitboxes
{
    public record Hit(Vec3 position, boolean head)
    {}

    private CombatHitboxes()
    {
    }

    public static Hit trace(AABB vanilla, boolean crouching, float yaw, float pitch, Vec3 start, Vec3 end)
    {
        // Crouching with m_82376_ under 1.65 keeps the head top at f_82292_; a taller crouching
        // box puts it at f_82289_ plus 1.875. Standing depth is a quarter of m_82376_, so 1.8
        // gives 0.45.
        boolean vanillaCrouch = crouching && vanilla.m_82376_() < 1.65;
        double headDepth = crouching ? 0.46875 : vanilla.m_82376_() * 0.25;
        double headTop = crouching
                ? (vanillaCrouch ? vanilla.f_82292_ : vanilla.f_82289_ + 1.875)
                : vanilla.f_82292_;
        Vec3 center = new Vec3((vanilla.f_82288_ + vanilla.f_82291_) * 0.5, headTop - headDepth,
                (vanilla.f_82290_ + vanilla.f_82293_) * 0.5);
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        // The head cube is tested in its own rotated frame, then mapped back onto the world ray
        Vec3 localStart = local(start.m_82546_(center), yawRadians, pitchRadians);
        Vec3 localEnd = local(end.m_82546_(center), yawRadians, pitchRadians);
        // The cube's base sits at center: it spans 0 to headDepth upward and half a depth to each
        // side in x and z.
        Vec3 headEntry = entry(new AABB(-headDepth * 0.5, 0.0, -headDepth * 0.5,
                headDepth * 0.5, headDepth, headDepth * 0.5), localStart, localEnd);
        // Rotation keeps lengths, so the entry's share of the local ray length is the same
        // fraction along the world ray. A near-zero ray uses fraction 0 to avoid dividing by zero.
        Vec3 head = headEntry == null ? null : start.m_165921_(end,
                localStart.m_82554_(localEnd) < 1.0E-9 ? 0.0 : localStart.m_82554_(headEntry)
                        / localStart.m_82554_(localEnd));
        // The body stops where the head cube begins. Math.max keeps the box valid if center lies
        // below f_82289_.
        AABB body = new AABB(vanilla.f_82288_, vanilla.f_82289_, vanilla.f_82290_, vanilla.f_82291_,
                Math.max(vanilla.f_82289_, center.f_82480_), vanilla.f_82293_);
        Vec3 torso = entry(body, start, end);
        // The head wins only when nearer than the torso by more than 1.0E-10 in m_82557_ terms;
        // ties go to the body.
        if (head != null && (torso == null || start.m_82557_(head) + 1.0E-10 < start.m_82557_(torso)))
        {
            return new Hit(head, true);
        }
        return torso == null ? null : new Hit(torso, false);
    }

    private static Vec3 entry(AABB box, Vec3 start, Vec3 end)
    {
        // A ray that starts inside the box enters at start itself; otherwise the m_82371_ result
        // is used, or null.
        return box.m_82390_(start) ? start : box.m_82371_(start, end).orElse(null);
    }

    // Rotates a point by yaw around Y, then by pitch around the resulting X axis
    private static Vec3 local(Vec3 position, double yaw, double pitch)
    {
        double yawX = position.f_82479_ * Math.cos(yaw) + position.f_82481_ * Math.sin(yaw);
        double yawZ = -position.f_82479_ * Math.sin(yaw) + position.f_82481_ * Math.cos(yaw);
        return new Vec3(yawX, position.f_82480_ * Math.cos(pitch) + yawZ * Math.sin(pitch),
                -position.f_82480_ * Math.sin(pitch) + yawZ * Math.cos(pitch));
    }
}
