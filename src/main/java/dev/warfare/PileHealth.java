package dev.warfare;

/** Ammo pile health in percent (0 to 100) after a hit of the given damage. */
final class PileHealth {
    private PileHealth() {
    }

    /** Damage is rounded to whole percent, so a hit that rounds to 0 leaves the health unchanged. */
    static int remaining(int current, double damage) {
        if (!(damage > 0)) return current;
        // Damage above 100 counts as 100; for example, 49 health hit for 12.5 leaves 36.
        long lost = Math.round(Math.min(damage, 100.0));
        return (int) Math.max(0, Math.min(100, current) - lost);
    }
}
