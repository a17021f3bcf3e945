/*
 * Pure rules for emplacements: how damage and repair change health, when a player's team may use
 * or repair one, and what a capture scores. Each method works only from its arguments and keeps no
 * state.
 */
package dev.warfare;

final class EmplacementPolicy {
    static float damage(float health, double amount) {
        // Non-finite or non-positive damage leaves health unchanged; otherwise health drops to no
        // lower than 0, so health 30 hit for 45 becomes 0.
        return !Double.isFinite(amount) || amount <= 0 ? health
                : (float) Math.max(0, health - amount);
    }

    static float repair(float current, float max) {
        // Each repair adds 10 and stops at max: 95 of 100 becomes 100.
        return Math.min(max, current + 10.0F);
    }

    static boolean usable(boolean capturable, int assignedTeam, int playerTeam, float health,
            boolean enemyPresent, boolean active, boolean paused) {
        // A point that is not capturable counts the user's own team as owner, and an enemy in the
        // zone disables only a capturable one.
        int owner = capturable ? assignedTeam : playerTeam;
        return usable(owner, playerTeam, health, capturable && enemyPresent, active, paused);
    }

    static boolean usable(int owner, int playerTeam, float health, boolean disabled,
            boolean active, boolean paused) {
        // Only teams 0 and 1 can use a point, and only when it is live, unpaused, owned by that
        // team, above 0 health and not disabled.
        return active && !paused && playerTeam >= 0 && playerTeam < 2 && owner == playerTeam
                && health > 0 && !disabled;
    }

    static boolean repairable(int owner, int playerTeam, boolean blocked, boolean active,
            boolean paused) {
        // An owner of -1 lets either team repair; otherwise only the owning team can.
        return active && !paused && !blocked && playerTeam >= 0 && playerTeam < 2
                && (owner == -1 || owner == playerTeam);
    }

    static int teamScore(boolean captured, int owningTeam) {
        // Scores 1 only for a captured point owned by team 0 or 1.
        return captured && owningTeam >= 0 && owningTeam < 2 ? 1 : 0;
    }

    static int teamScore(int owningTeam) {
        // Passes false for captured, so this returns 0 for any team.
        return teamScore(false, owningTeam);
    }

    private EmplacementPolicy() {
    }
}
