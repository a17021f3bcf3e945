package dev.warfare;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Per-target scout sets with an independent 200-tick expiry for each reveal. */
final class ScoutTags {
    private final Map<UUID, Map<UUID, Long>> tags = new HashMap<>();

    void mark(UUID target, UUID scout, long now) {
        // Marking again replaces that scout's expiry with now + 200.
        tags.computeIfAbsent(target, ignored -> new HashMap<>()).put(scout, now + ClassRules.TAG_TICKS);
    }

    /** Removes all of the target's tags and returns the scouts whose tags are still live. */
    Set<UUID> consume(UUID target, long now) {
        var scouts = tags.remove(target);
        if (scouts == null) return Set.of();
        var alive = new HashSet<UUID>();
        // A tag expires exactly at its stored tick.
        scouts.forEach((id, until) -> { if (now < until) alive.add(id); });
        return alive;
    }

    void prune(long now) {
        tags.values().forEach(map -> map.values().removeIf(until -> now >= until));
        // Empty target entries are removed after their expired tags are dropped.
        tags.values().removeIf(Map::isEmpty);
    }

    void clear() { tags.clear(); }
}
