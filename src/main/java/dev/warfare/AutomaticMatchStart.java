package dev.warfare;

import java.util.List;
import java.util.random.RandomGenerator;

/** Starts one random eligible battlefield once the freshly started server is idle; armed by reset(). */
final class AutomaticMatchStart {
    /**
     * False until reset(), so a new instance never picks a map on its own.
     */
    private boolean waiting;

    void reset() {
        waiting = true;
    }

    boolean waiting() {
        return waiting;
    }

    void cancel() {
        waiting = false;
    }

    /**
     * The map to start, or null. A running or queued match makes the automatic start unnecessary
     * and disarms it; busy world work or no eligible map keeps it waiting. A choice disarms it.
     */
    String choose(boolean active, boolean busy, boolean queued, List<String> eligible, RandomGenerator random) {
        if (!waiting) return null;
        if (active || queued) {
            waiting = false;
            return null;
        }
        // Busy work or no eligible map leaves it armed, so a later call tries again.
        if (busy || eligible.isEmpty()) return null;
        waiting = false;
        return eligible.get(random.nextInt(eligible.size()));
    }
}
