package dev.warfare;

/** Small pure match rules. */
public final class Rules {
    public static final long MATCH_MILLIS = 60L * 60L * 1_000L;
    public static final int CAPTURE_SECONDS = 30;

    /** Moves the score one step toward the side present alone, clamped to the capture range; unchanged otherwise. */
    public static int captureStep(int score, int attackers, int defenders) {
        // No change when both sides are present or neither is.
        if (attackers > 0 == defenders > 0) return score;
        // The score stays in -30..30; e.g. 30 with attackers alone stays 30.
        return Math.max(-CAPTURE_SECONDS, Math.min(CAPTURE_SECONDS, score + (attackers > 0 ? 1 : -1)));
    }

    /** Picks the side with fewer humans; team 0 wins ties. */
    public static int balancedTeam(int blueHumans, int redHumans) {
        // Equal counts, including 0 and 0, choose team 0.
        return blueHumans <= redHumans ? 0 : 1;
    }
}
