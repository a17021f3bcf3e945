package dev.warfare;

import java.util.List;

/** Splits score rows into bots and team members versus human rows without a team. */
final class ScoreboardCohorts {
    record Member(int team, int status) {}

    static List<Network.ScoreRow> select(List<Network.ScoreRow> rows, boolean match) {
        // Bots and any row with a team go to the first group; human rows without a team go to the
        // second.
        return rows.stream().filter(row -> match ? row.bot() || row.team() >= 0 : !row.bot() && row.team() < 0).toList();
    }

    private ScoreboardCohorts() {}
}
