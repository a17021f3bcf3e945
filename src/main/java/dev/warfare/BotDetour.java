/*
 * Watches progress toward a detour goal. begin starts timing, and sample resets the timer only
 * when distance improves on the best by more than 0.5. stalled reports 160 units without such
 * progress. shift moves the mark forward by positive deltas while active.
 */
package dev.warfare;

final class BotDetour {
    private double best = Double.POSITIVE_INFINITY;
    private long advanced;
    private boolean active;

    void shift(long delta) {
        if (active && delta > 0) advanced += delta;
    }

    void begin(long now) {
        active = true;
        best = Double.POSITIVE_INFINITY;
        advanced = now;
    }

    void sample(double distance, long now) {
        if (active && distance < best - 0.5) {
            best = distance;
            advanced = now;
        }
    }

    boolean stalled(long now) { return active && now - advanced >= 160; }

    boolean active() { return active; }

    void clear() {
        active = false;
        best = Double.POSITIVE_INFINITY;
    }
}
