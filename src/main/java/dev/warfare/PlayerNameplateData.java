package dev.warfare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Player levels shown after names, taken from the last scoreboard. */
public final class PlayerNameplateData {
    private PlayerNameplateData() {
    }

    /** Levels of the human rows; bot rows are left out. */
    public static Map<UUID, Integer> levels(List<Network.ScoreRow> rows) {
        Map<UUID, Integer> levels = new HashMap<>();
        // If an id repeats, the last row's level wins.
        for (Network.ScoreRow row : rows) if (!row.bot()) levels.put(row.id(), row.level());
        return Map.copyOf(levels);
    }

    /** 0 (no suffix) when the scoreboard is stale or does not list the player. */
    public static int level(Map<UUID, Integer> levels, UUID player, boolean fresh) {
        return fresh ? levels.getOrDefault(player, 0) : 0;
    }
}
