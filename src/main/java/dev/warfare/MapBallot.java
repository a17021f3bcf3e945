package dev.warfare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.random.RandomGenerator;

/** The 60-second vote for the next battlefield: one vote per player, ties broken at random. */
final class MapBallot {
    static final long MILLIS = 60_000;

    private final List<String> options;
    private final long end;
    private final Map<UUID, String> votes = new HashMap<>();

    MapBallot(List<String> options, long start) {
        // Duplicate options are rejected, since a map listed twice would count as its own tied
        // rival.
        if (options.isEmpty() || new LinkedHashSet<>(options).size() != options.size())
            throw new IllegalArgumentException("A ballot needs distinct map options");
        this.options = List.copyOf(options);
        // The vote closes 60,000 ms after start.
        this.end = start + MILLIS;
    }

    List<String> options() {
        return options;
    }

    /** False when the vote is over or the map is not on the ballot; a second vote replaces the first. */
    boolean vote(UUID player, String map, long now) {
        // A vote arriving once remaining reaches 0 is refused.
        if (remaining(now) <= 0 || !options.contains(map)) return false;
        votes.put(player, map);
        return true;
    }

    int count(String map) {
        return (int) votes.values().stream().filter(map::equals).count();
    }

    /** Whole seconds left, rounded up, so 0 only once the minute is over. */
    int remaining(long now) {
        // For example, 1 ms left reads 1 and 1,001 ms reads 2. At end or past it the value is 0.
        return (int) Math.max(0, (end - now + 999) / 1000);
    }

    /** The map this player voted for, or "". */
    String selected(UUID player) {
        return votes.getOrDefault(player, "");
    }

    void leave(UUID player) {
        // The leaving player's vote no longer counts toward any option.
        votes.remove(player);
    }

    /** The option with the most votes; a tie (also no votes at all) picks one of the tied at random. */
    String winner(RandomGenerator random) {
        // With no votes, best is 0 and every option ties.
        int best = options.stream().mapToInt(this::count).max().orElse(0);
        List<String> tied = new ArrayList<>();
        for (String option : options) if (count(option) == best) tied.add(option);
        // tied is never empty, because best is the maximum over the non-empty options.
        return tied.get(random.nextInt(tied.size()));
    }
}
