package dev.warfare;

/**
 * Notices a bot that should be moving but is not getting anywhere, so it can be redeployed: no
 * 3-block move in 30 seconds while travelling, or a route that stays stalled for 15 seconds.
 */
final class BotStallTracker {
    /**
     * 600 ticks is 30 seconds, 300 ticks 15 seconds, at 20 ticks per second.
     */
    private static final long STILL_TICKS = 600;
    private static final long ROUTE_TICKS = 300;
    private static final double MOVE = 3.0;

    private double anchorX, anchorZ;
    /**
     * Long.MIN_VALUE marks "no anchor" or "not stalled".
     */
    private long anchorTick = Long.MIN_VALUE;
    private long stalledSince = Long.MIN_VALUE;

    /** A bot travels while it is not holding a spot and is more than 2 blocks (or 2 blocks of height) from its goal. */
    static boolean travelling(boolean holding, double horizontalDistanceSquared, double heightDifference) {
        return !holding && (horizontalDistanceSquared >= 2.0 * 2.0 || Math.abs(heightDifference) > 2.0);
    }

    /** True once a travelling bot has stood within 3 blocks of one spot for 30 seconds. */
    boolean sample(long tick, double x, double z, boolean travelling) {
        // Restarts the anchor when not travelling, with no anchor yet, when the tick went
        // backwards, or after a move of 3 blocks or more. The squared distance avoids a square
        // root.
        if (!travelling || anchorTick == Long.MIN_VALUE || tick < anchorTick
                || (x - anchorX) * (x - anchorX) + (z - anchorZ) * (z - anchorZ) >= MOVE * MOVE) {
            anchor(tick, x, z);
            return false;
        }
        if (tick - anchorTick < STILL_TICKS) return false;
        // Re-anchoring after a report means the next report needs another full 600 ticks.
        anchor(tick, x, z);
        return true;
    }

    private void anchor(long tick, double x, double z) {
        anchorX = x;
        anchorZ = z;
        anchorTick = tick;
    }

    /** True once the route has been reported stalled for 15 seconds in a row. */
    boolean route(long tick, boolean stalled) {
        if (!stalled || stalledSince == Long.MIN_VALUE || tick < stalledSince) {
            // A single report that is not stalled clears the streak. A backward tick restarts it.
            stalledSince = stalled ? tick : Long.MIN_VALUE;
            return false;
        }
        if (tick - stalledSince < ROUTE_TICKS) return false;
        // Cleared so the next report needs another 300 stalled ticks.
        stalledSince = Long.MIN_VALUE;
        return true;
    }

    /** A match pause does not count as standing still. */
    void shift(long ticks) {
        if (ticks <= 0) return;
        // Moves both start ticks forward by the pause, so waiting while paused does not count
        // toward a stall.
        if (anchorTick != Long.MIN_VALUE) anchorTick += ticks;
        if (stalledSince != Long.MIN_VALUE) stalledSince += ticks;
    }
}
