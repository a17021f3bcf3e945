package dev.warfare;

/**
 * Skill curves for bot gunfights. Bot level runs 1 to 99; a higher level reacts sooner, turns
 * faster and shoots tighter. Angles are in degrees, times in ticks.
 */
final class BotTactics {
    private BotTactics() {
    }

    /** 0 at level 1, 1 at level 99. */
    static double skill(int level) {
        // Levels outside 1–99 are clamped. Example: level 50 gives 49 / 98 = 0.5.
        return (Math.max(1, Math.min(99, level)) - 1) / 98.0;
    }

    /** Delay before a bot may fire at a newly seen enemy: 16 ticks at level 1, 5 at level 99, give or take a quarter. */
    static long reactionTicks(int level, double random) {
        double base = 16.0 - 11.0 * skill(level);
        // A random value in 0–1 scales the base by 0.75–1.25. Example: level 1 with random 0 gives
        // 12 ticks. The result is never below 2.
        return Math.max(2L, Math.round(base * (0.75 + 0.5 * random)));
    }

    /** Largest yaw change per tick; close enemies cross the view faster, so the limit doubles inside 8 blocks. */
    static float yawStep(int level, double distance) {
        double step = 8.0 + 22.0 * skill(level);
        // Example: level 1 gives 8° per tick, or 16° inside 8 blocks. Level 99 gives 30°, or 60°
        // inside 8 blocks.
        return (float) (distance < 8.0 ? step * 2.0 : step);
    }

    static float pitchStep(int level, double distance) {
        return yawStep(level, distance) * 0.6F;
    }

    /** How close the aim must be before firing: half a body width as seen from this distance, at least 1.5°. */
    static double alignment(double distance) {
        // Example: at 10 blocks, atan(0.06) ≈ 3.4°. Beyond about 23 blocks the 1.5° floor applies.
        // The 0.1 floor keeps distance 0 defined.
        return Math.max(1.5, Math.toDegrees(Math.atan2(0.6, Math.max(0.1, distance))));
    }

    /** Random spread of a shot: 3° at level 1 down to 0.6° at level 99, widened while the aim is still swinging. */
    static double spread(int level, double distance, double aimSpeed) {
        double base = 3.0 - 2.4 * skill(level);
        // Aim speed can at most quadruple the base. Example: level 1, still aim, 4 blocks: 3 × 1 +
        // 1 = 4°.
        return base * (1.0 + Math.min(3.0, Math.max(0.0, aimSpeed) / 10.0)) + Math.min(1.0, 4.0 / Math.max(1.0, distance));
    }

    /** Spread of a bot firing its own gun from a vehicle seat at a target moving this fast (blocks per tick). */
    static double spread(double distance, double targetSpeed) {
        // Example: target at 0.25 blocks per tick, 20 blocks away: 1.5 + 2 + 0.2 = 3.7°.
        return 1.5 + 8.0 * Math.max(0.0, targetSpeed) + Math.min(1.0, 4.0 / Math.max(1.0, distance));
    }
}
