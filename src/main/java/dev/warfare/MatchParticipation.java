package dev.warfare;

/** Who belongs to the live match. */
final class MatchParticipation {
    /**
     * A connected player enrolled on a team while the match is live and not editing a map.
     * Spectator mode only counts while waiting to respawn (dead players wait as spectators).
     */
    static boolean participant(boolean matchLive, boolean connected, boolean playing, int team,
            boolean editing, boolean spectator, boolean waitingRespawn) {
        // Only teams 0 and 1 count; any other value, such as -1, means not enrolled.
        return matchLive && connected && playing && team >= 0 && team < 2 && !editing
                && (!spectator || waitingRespawn);
    }

    private MatchParticipation() {
    }
}
