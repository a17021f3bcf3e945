package dev.warfare;

import com.tacz.guns.util.HitboxHelper;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Fires test rays at live soldiers and players through the same per-part trace the TacZ bullet
 * hook uses: one at the chest and one at the head, from 8, 128 and 384 blocks in front of each.
 */
final class HitboxDiagnostics {
    private static final double[] DISTANCES = {8.0, 128.0, 384.0};

    private HitboxDiagnostics() {
    }

    /** Returns the number of rays checked; throws IllegalStateException on the first miss or wrong part. */
    static int validate(List<LivingEntity> entities) {
        int checks = 0;
        for (LivingEntity entity : entities) {
            // Dead entities are skipped and add no checks.
            if (!entity.m_6084_()) continue;
            boolean player = entity instanceof Player;
            AABB box = HitboxHelper.getFixedBoundingBox(entity, null);
            // Same box as the bullet hook: low player boxes keep the default test, standing ones
            // lose 1/16 of a block at the top.
            if (player && box.m_82376_() < 1.0) continue;
            if (player && !entity.m_6047_())
                box = new AABB(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_ - 9.0 / 144.0, box.f_82293_);
            float yaw = entity.m_6080_(), pitch = entity.m_146909_();
            Vec3 head = headCentre(box, player, yaw, pitch);
            double centreX = (box.f_82288_ + box.f_82291_) * 0.5, centreZ = (box.f_82290_ + box.f_82293_) * 0.5;
            double headBottom = headPivotY(box, player);
            // The chest target sits halfway between the box bottom and the head's bottom. Example:
            // a 1.6-high non-player box gives a head bottom of 1.2 and a chest at 0.6.
            Vec3 chest = new Vec3(centreX, box.f_82289_ + (headBottom - box.f_82289_) * 0.5, centreZ);
            double bodyYaw = Math.toRadians(entity.m_146908_());
            // Yaw 0 gives front (0, 0, 1); each ray starts that far ahead of its target.
            Vec3 front = new Vec3(-Math.sin(bodyYaw), 0.0, Math.cos(bodyYaw));
            for (double distance : DISTANCES) {
                for (boolean aimHead : new boolean[]{false, true}) {
                    Vec3 target = aimHead ? head : chest;
                    Vec3 start = target.m_82549_(front.m_82490_(distance));
                    // The ray ends 2 blocks past the target along its own line, so a ray that
                    // reaches the target always crosses it.
                    Vec3 end = target.m_82549_(target.m_82546_(start).m_82541_().m_82490_(2.0));
                    CombatHitboxes.Hit hit = CombatHitboxes.trace(box, player, yaw, pitch, start, end);
                    // The first miss or wrong part stops the whole run.
                    if (hit == null || hit.head() != aimHead)
                        throw new IllegalStateException("Hitbox check failed for " + entity.m_7755_().getString() + " at "
                                + (int) distance + " blocks: " + (aimHead ? "head" : "chest") + " shot "
                                + (hit == null ? "missed" : "hit the " + (hit.head() ? "head" : "chest")) + ".");
                    checks++;
                }
            }
        }
        // A list with nothing checkable counts as a failure, not as a pass.
        if (checks == 0) throw new IllegalStateException("No live soldiers or deployed players to check.");
        return checks;
    }

    /** Bottom centre height of the head cube, as CombatHitboxes places it. */
    private static double headPivotY(AABB box, boolean crouching) {
        // Here the flag is the player test from the caller. A player box under 1.65 high keeps its
        // own top; a taller one uses the bottom plus 1.875.
        boolean vanillaCrouch = crouching && box.m_82376_() < 1.65;
        // Example: a player box 1.7375 high gives a pivot 1.40625 above its bottom. A 2.0-high
        // non-player box gives its top minus 0.5.
        double depth = crouching ? 0.46875 : box.m_82376_() * 0.25;
        double top = crouching ? (vanillaCrouch ? box.f_82292_ : box.f_82289_ + 1.875) : box.f_82292_;
        return top - depth;
    }

    /** Middle of the head cube, turned with the look rotation the way CombatHitboxes turns it. */
    private static Vec3 headCentre(AABB box, boolean crouching, float yaw, float pitch) {
        double half = (crouching ? 0.46875 : box.m_82376_() * 0.25) * 0.5;
        double yawRadians = Math.toRadians(yaw), pitchRadians = Math.toRadians(pitch);
        // Pitch 0 puts the centre half a head straight above the pivot. Pitch 90 moves it half a
        // head forward along the yaw.
        double up = half * Math.cos(pitchRadians), forward = half * Math.sin(pitchRadians);
        return new Vec3((box.f_82288_ + box.f_82291_) * 0.5 - forward * Math.sin(yawRadians), headPivotY(box, crouching) + up,
                (box.f_82290_ + box.f_82293_) * 0.5 + forward * Math.cos(yawRadians));
    }
}
