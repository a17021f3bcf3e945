package dev.warfare;

/** The match clock's pause: while paused the clock stands still at the moment of pausing. */
final class MatchPause {
    private boolean paused;
    /**
     * This is meaningful only while paused, and reset sets it back to 0.
     */
    private long since;

    void reset() {
        paused = false;
        since = 0;
    }

    boolean paused() {
        return paused;
    }

    /** A second pause keeps the first pause time. */
    void pause(long now) {
        if (paused) return;
        paused = true;
        since = now;
    }

    /** Returns the milliseconds spent paused, which the caller adds to the match end; 0 when not paused. */
    long resume(long now) {
        if (!paused) return 0;
        paused = false;
        // The result is never negative if the clock went back: paused at 5000 and resumed at 4000
        // returns 0.
        return Math.max(0, now - since);
    }

    /** The time the match clock reads: frozen at the pause time while paused. */
    long clock(long now) {
        return paused ? since : now;
    }
}
