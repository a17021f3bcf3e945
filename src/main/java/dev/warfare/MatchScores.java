package dev.warfare;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Kills, deaths, assists and captures per player or bot score id for the running match. */
final class MatchScores {
    /**
     * Stats values are immutable, so add stores a new value each time.
     */
    record Stats(int kills, int deaths, int assists, int captures) {
        static final Stats NONE = new Stats(0, 0, 0, 0);
    }

    private final Map<UUID, Stats> stats = new HashMap<>();

    void add(UUID id, String stat) {
        // An unseen id starts from NONE, so the first add creates its entry.
        Stats old = get(id);
        stats.put(id, switch (stat) {
            case "kills" -> new Stats(old.kills() + 1, old.deaths(), old.assists(), old.captures());
            case "deaths" -> new Stats(old.kills(), old.deaths() + 1, old.assists(), old.captures());
            case "assists" -> new Stats(old.kills(), old.deaths(), old.assists() + 1, old.captures());
            case "captures" -> new Stats(old.kills(), old.deaths(), old.assists(), old.captures() + 1);
            // An unknown stat throws before the map is touched.
            default -> throw new IllegalArgumentException("Unknown match stat");
        });
    }

    /** Never null: an id with no score reads as all zeros. */
    Stats get(UUID id) {
        return stats.getOrDefault(id, Stats.NONE);
    }

    void clear() {
        stats.clear();
    }
}
