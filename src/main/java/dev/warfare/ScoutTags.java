package dev.warfare;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Per-scout revealed target sets with an independent 200-tick expiry for each reveal. */
final class ScoutTags {
    private final Map<UUID, Map<UUID, Long>> tags = new HashMap<>();

    void mark(UUID scout, UUID target, long now) {
        // Marking again replaces that target's expiry with now + 200.
        tags.computeIfAbsent(scout, ignored -> new HashMap<>()).put(target, now + 200L);
    }

    /** Removes all of the scout's tags and returns the targets still live. */
    Set<UUID> consume(UUID scout, long now) {
        var revealed = tags.remove(scout);
        if (revealed == null) return Set.of();
        var alive = new HashSet<UUID>();
        // A tag expires exactly at its stored tick.
        revealed.forEach((id, until) -> { if (now < until) alive.add(id); });
        return alive;
    }

    void prune(long now) {
        tags.values().forEach(map -> map.values().removeIf(until -> now >= until));
        // Empty scout entries are removed after their expired tags are dropped.
        tags.values().removeIf(Map::isEmpty);
    }

    void clear() { tags.clear(); }
}
