package dev.warfare;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class BoundsCountdown {
    private final Map<UUID, Integer> ticks = new HashMap<>();

    /** Returns the whole seconds remaining to start this tick, or -1 when back inside bounds. */
    int tick(UUID player, boolean outside) {
        if (!outside) {
            ticks.remove(player);
            return -1;
        }
        int outsideTicks = ticks.merge(player, 1, Integer::sum);
        // Counts down from 100 ticks rounding up: after 1 tick it gives 5, after 81 it gives 1,
        // after 100 or more 0.
        return Math.max(0, (100 - outsideTicks + 19) / 20);
    }

    boolean contains(UUID player) {
        return ticks.containsKey(player);
    }

    void clear() {
        ticks.clear();
    }
}
