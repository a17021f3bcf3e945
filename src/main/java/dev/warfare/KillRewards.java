package dev.warfare;

/** XP and credits for a kill; a headshot pays more. Assists (40) and captures (150) are paid by Warfare. */
final class KillRewards {
    record Reward(int xp, int currency) {
    }

    static final Reward KILL = new Reward(100, 100);
    static final Reward HEADSHOT = new Reward(125, 125);

    static Reward forKill(boolean headshot) {
        // A headshot replaces the kill reward rather than adding to it: 125 XP, not 225.
        return headshot ? HEADSHOT : KILL;
    }

    private KillRewards() {
    }
}
