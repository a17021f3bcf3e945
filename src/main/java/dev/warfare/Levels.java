package dev.warfare;

/**
 * Player levels 1 to 99 from total XP. Going from level L to L + 1 takes 200 + 50 * L XP, so
 * level 2 needs 250 XP in total and level 99 needs 262,150.
 */
public final class Levels {
    public static final int MAX = 99;

    private Levels() {
    }

    /** Total XP at which a level starts. */
    public static int threshold(int level) {
        if (level < 1 || level > MAX) throw new IllegalArgumentException("Level must be 1.." + MAX);
        int steps = level - 1;
        // This is the sum of the steps below level L, 200(L-1) + 25(L-1)L. Level 2 gives 200 + 50
        // = 250. Level 99 gives 19,600 + 242,550 = 262,150.
        return 200 * steps + 25 * steps * level;
    }

    public static int forXp(int xp) {
        // Negative XP stays at level 1. The scan checks at most 98 thresholds.
        int level = 1;
        while (level < MAX && xp >= threshold(level + 1)) level++;
        return level;
    }

    /** XP gained inside the current level. */
    public static int earned(int xp) {
        // The clamp keeps negative XP, which sits below threshold(1) = 0, from reporting negative
        // progress.
        return Math.max(0, xp - threshold(forXp(xp)));
    }

    /** XP the current level spans; 0 at the top level. */
    public static int needed(int xp) {
        int level = forXp(xp);
        return level == MAX ? 0 : threshold(level + 1) - threshold(level);
    }

    /** 0 to 1 through the current level; full at the top level. */
    public static float progress(int xp) {
        int needed = needed(xp);
        return needed == 0 ? 1F : Math.min(1F, earned(xp) / (float) needed);
    }
}
