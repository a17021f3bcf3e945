package dev.warfare;

/**
 * A Support's supply timers, in wall-clock milliseconds so they survive restarts: when equipment
 * may be refilled again, and when each of the two placed ammo piles grows back (0 = no timer).
 */
public record SupplyCooldowns(long equipmentReady, long firstPile, long secondPile) {
    public static final SupplyCooldowns EMPTY = new SupplyCooldowns(0, 0, 0);
    /** Equipment refills are five minutes apart. */
    static final long EQUIPMENT_MILLIS = 5 * 60_000L;
    /** A placed ammo pile grows back two minutes later. */
    static final long PILE_MILLIS = 2 * 60_000L;

    public SupplyCooldowns {
        // Zero is the "no timer" value, so negative values are the only ones refused.
        if (equipmentReady < 0 || firstPile < 0 || secondPile < 0) throw new IllegalArgumentException("Invalid supply cooldowns");
    }

    /** A new deployment hands out fresh piles, so pile timers stop; the equipment cooldown stays. */
    public SupplyCooldowns freshDeployment() {
        return new SupplyCooldowns(equipmentReady, 0, 0);
    }

    public boolean equipmentAvailable(long now) {
        return now >= equipmentReady;
    }

    public SupplyCooldowns equipmentRefilled(long now) {
        // Example: refilled at 1,000,000, next refill allowed from 1,300,000.
        return new SupplyCooldowns(now + EQUIPMENT_MILLIS, firstPile, secondPile);
    }

    /** A placed pile starts a free timer; with both running the placement is not timed again. */
    public SupplyCooldowns placed(long now) {
        if (firstPile == 0) return new SupplyCooldowns(equipmentReady, now + PILE_MILLIS, secondPile);
        if (secondPile == 0) return new SupplyCooldowns(equipmentReady, firstPile, now + PILE_MILLIS);
        return this;
    }

    /** Piles whose timer has run out and that may be handed back. */
    public int readyPiles(long now) {
        return (ready(firstPile, now) ? 1 : 0) + (ready(secondPile, now) ? 1 : 0);
    }

    /** Clears the earliest finished timer once its pile was handed back. */
    public SupplyCooldowns redeemPile(long now) {
        boolean first = ready(firstPile, now), second = ready(secondPile, now);
        // With both ready, the earlier timer is cleared; a tie clears the first. Example: first
        // 500, second 400, now 600 clears the second.
        if (first && (!second || firstPile <= secondPile)) return new SupplyCooldowns(equipmentReady, 0, secondPile);
        if (second) return new SupplyCooldowns(equipmentReady, firstPile, 0);
        return this;
    }

    private static boolean ready(long timer, long now) {
        // A zero timer is never ready, however large now is.
        return timer != 0 && now >= timer;
    }

    /** How many items are missing to reach the maximum, never negative. */
    public static int deficit(int have, int maximum) {
        // Example: deficit(-3, 10) = 10, deficit(12, 10) = 0.
        return Math.max(0, maximum - Math.max(0, have));
    }
}
