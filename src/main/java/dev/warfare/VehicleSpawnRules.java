package dev.warfare;

/**
 * Unlock rules of vehicle spawn points. A point with a required team score or required match
 * time is gated: it spawns only during a match, once its requirements are met. Other points
 * always spawn.
 */
final class VehicleSpawnRules {
    static boolean gated(VehicleSpawnStore.Point point) {
        return point.requiredScore > 0 || point.requiredElapsedSeconds > 0;
    }

    /**
     * The score is the point's own team score; a neutral point takes the higher of the two. When
     * both requirements are set, requireBoth decides between AND and OR; a single requirement
     * must simply be met.
     */
    static boolean eligible(VehicleSpawnStore.Point point, boolean active, int score0, int score1,
                            int elapsedSeconds) {
        if (!gated(point)) {
            return true;
        }
        if (!active) {
            return false;
        }
        // Teams 0 and 1 read their own score; any other team, such as neutral -1, takes the higher
        // one. Scores 120 and 300 give a neutral point 300.
        int score = point.team == 0 ? score0 : point.team == 1 ? score1 : Math.max(score0, score1);
        boolean scored = point.requiredScore > 0 && score >= point.requiredScore;
        boolean timed = point.requiredElapsedSeconds > 0 && elapsedSeconds >= point.requiredElapsedSeconds;
        // requireBoth counts only when both limits are set. An unset limit's flag is always false,
        // so OR leaves it out.
        if (point.requiredScore > 0 && point.requiredElapsedSeconds > 0 && point.requireBoth) {
            return scored && timed;
        }
        return scored || timed;
    }

    private VehicleSpawnRules() {}
}
