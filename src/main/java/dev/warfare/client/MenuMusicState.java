/*
 * Tracks the fade gain, an active flag and the previous timestamp; update moves the gain, and
 * eligible only combines the gates.
 */
package dev.warfare.client;

/** Fade and eligibility logic for the menu music. */
final class MenuMusicState {
    private float gain;
    private boolean active;
    private long at;
    private boolean clock;

    float update(boolean wanted, boolean blocked, long at) {
        if (blocked) { reset(); return 0F; }
        // The first call after reset counts as 0 s, and later gaps are clamped to 0..0.25 s. A
        // full fade-in takes 0.9 s and a fade-out 0.22 s, so a 0.05 s step adds about 0.056 while
        // wanted.
        double dt = clock ? Math.max(0, Math.min(0.25, (at - this.at) / 1_000_000_000D)) : 0;
        this.at = at; clock = true;
        if (wanted) active = true;
        gain = (float)Math.max(0, Math.min(1, gain + (wanted ? dt / 0.9 : -dt / 0.22)));
        if (!wanted && gain <= 0F) active = false;
        return gain;
    }

    boolean active() { return active; }

    void reset() { gain = 0F; active = false; clock = false; at = 0; }

    static boolean eligible(boolean enabled, boolean hasScreen, boolean noWorld,
        boolean personalMenu, boolean deployed, boolean blocked) {
        return enabled && hasScreen && !deployed && !blocked && (noWorld || personalMenu);
    }
}
