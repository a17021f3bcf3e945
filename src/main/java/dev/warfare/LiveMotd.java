package dev.warfare;

/**
 * The server-list text: a title line with the map, then one line for the phase. Times are shown
 * in whole minutes so the text (also the Discord status) changes at most once a minute, apart
 * from the live score.
 */
final class LiveMotd {
    static String format(String map, String phase, int remainingSeconds, int score0, int score1,
            int players, int bots, TeamNames teams) {
        String title = "\u00a76\u00a7lWARFARE\u00a7r \u00a77| \u00a7f" + (map == null || map.isBlank() ? "No battlefield" : map);
        // Team 0 reads name then score and team 1 score then name, so the two scores meet at the
        // colon.
        String score = "\u00a7c" + teams.shortName(0) + " " + score0 + " \u00a77: \u00a79" + score1 + " " + teams.shortName(1);
        String line = switch (phase) {
            case "VOTING" -> "\u00a7eMap vote open \u00a77- join to vote";
            case "FAILED" -> "\u00a7cBattlefield failed to load \u00a77- waiting for an admin";
            case "RELOADING" -> "\u00a7eBattlefield reloading";
            case "PAUSED" -> "\u00a76PAUSED \u00a77| " + score;
            case "LIVE" -> "\u00a7aLIVE \u00a7f" + minutes(remainingSeconds) + " min left \u00a77| " + score
                    + " \u00a77| \u00a7f" + players + " players, " + bots + " bots";
            case "LOBBY" -> "\u00a77Lobby \u00a77| \u00a7f" + players + " online \u00a77- deploy to start a match";
            // Only the six listed phases are shown. Any other phase throws, and a null phase fails
            // the string switch.
            default -> throw new IllegalArgumentException("Unknown match phase");
        };
        return title + "\n" + line;
    }

    /** Rounded up, so the last seconds still read "1 min". */
    private static int minutes(int seconds) {
        // For example, 61 s reads 2 min, 60 s reads 1 min, and 0 or negative reads 0.
        return (Math.max(0, seconds) + 59) / 60;
    }

    private LiveMotd() {
    }
}
