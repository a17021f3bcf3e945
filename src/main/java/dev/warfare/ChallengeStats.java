/*
 * Immutable per-player challenge totals with a shared all-zero instance; the compact constructor
 * rejects any negative field.
 */
package dev.warfare;

/** Per-player challenge totals; all values must be non-negative. */
public record ChallengeStats(int kills, int headshots, int vehicles, int seconds) {
    public static final ChallengeStats ZERO = new ChallengeStats(0, 0, 0, 0);

    public ChallengeStats {
        if (kills < 0 || headshots < 0 || vehicles < 0 || seconds < 0) {
            throw new IllegalArgumentException("Invalid challenge stats");
        }
    }
}
