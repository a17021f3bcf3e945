/*
 * Times the death interlude in nanoseconds. begin starts the clock only once until reset, and
 * active stays true for three seconds after the start.
 */
package dev.warfare.client;

final class DeathInterludeClock {
    static final long DURATION = 3_000_000_000L;
    private long start;
    private boolean running;

    boolean begin(long now) {
        if (running) return false;
        running = true;
        start = now;
        return true;
    }

    boolean active(long now) {
        // Subtracting before comparing keeps the check correct across nanoTime wrap-around.
        return running && now - start < DURATION;
    }

    void reset() {
        running = false;
    }
}
