package dev.warfare;

/** Shared rules for when a bot holds position or clears the lane in combat. */
final class BotCombatPolicy {
    enum Movement { NONE, HOLD, CLEAR_LANE }

    // a bot may hold only while on the point and either attacking it or
    // under immediate threat.
    static boolean mayHold(
        boolean presence, boolean offense, boolean immediate) {
        return presence && (offense || immediate);
    }

    // this overload never holds: the extra flags are ignored.
    static Movement movement(
        boolean target, double distanceSquared, boolean contested,
        boolean secondFlag, boolean thirdFlag) {
        return movement(target, distanceSquared, false);
    }

    // within 40 blocks of a target a bot that should hold holds, others clear the lane.
    static Movement movement(
        boolean target, double distanceSquared, boolean hold) {
        if (!target || distanceSquared > 40.0 * 40.0) return Movement.NONE;
        return hold ? Movement.HOLD : Movement.CLEAR_LANE;
    }

    private BotCombatPolicy() {}
}
