package dev.warfare;

import java.util.function.IntPredicate;

/**
 * Scans a lane every two steps, up to 192, for the first step matching
 * {@code walkable} followed later by a step matching {@code blocked}.
 */
final class BotBridgeSpan {
    record Span(int entry, int exit) {}

    static Span find(
        double length, IntPredicate blocked, IntPredicate walkable) {
        int entry = -1;
        for (int step = 4; step <= Math.min(192.0, length); step += 2) {
            if (blocked.test(step)) {
                if (entry >= 0) return new Span(entry, step);
            } else if (walkable.test(step) && entry < 0) {
                entry = step;
            }
        }
        return null;
    }

    private BotBridgeSpan() {}
}
