package dev.warfare;

/** Team sizes: at most 64 per team and 128 humans in a match; humans take the place of bots. */
final class MatchPopulation {
    static final int TEAM = 64;
    static final int MATCH = 128;

    /**
     * The team a deploying player joins, or -1 when there is no room. A squad member stays on the
     * assigned (squad) team and is refused when it is full; a solo player keeps the assigned team
     * unless the other team has fewer humans, and is refused only when the match is full.
     */
    static int joinTeam(Integer assignedTeam, int humans0, int humans1, boolean inSquad) {
        int assigned = assignedTeam == null || assignedTeam < 0 || assignedTeam > 1
                ? Rules.balancedTeam(humans0, humans1) : assignedTeam;
        int[] humans = {humans0, humans1};
        // A squad member is refused rather than moved away from the squad's team.
        if (inSquad) return humans[assigned] < TEAM ? assigned : -1;
        if (humans0 + humans1 >= MATCH) return -1;
        // The smaller team is below 64 whenever the match is below 128.
        return humans[assigned] <= humans[1 - assigned] ? assigned : 1 - assigned;
    }

    /** Bots fielded for a team: the configured count less the humans on it, never negative. */
    static int bots(int humans, int configured) {
        // The configured count is capped at 64; for example, 20 configured with 5 humans gives 15,
        // and 64 with 70 humans gives 0.
        return Math.max(0, Math.min(configured, TEAM) - Math.max(0, humans));
    }

    private MatchPopulation() {
    }
}
