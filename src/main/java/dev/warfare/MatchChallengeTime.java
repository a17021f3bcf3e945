package dev.warfare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Time in combat for the "seconds" challenge. A sampled stretch counts while the player is
 * eligible (deployed, alive, live unpaused match) at both ends and active: in combat within the
 * last 15 seconds or moved since the previous sample. Counted time is handed out a minute at a time;
 * the rest is drained when the player leaves or the match ends.
 */
final class MatchChallengeTime {
    /**
     * This is 15 seconds at 20 ticks a second.
     */
    static final long COMBAT_TICKS = 15 * 20;
    static final int BATCH_SECONDS = 60;

    private static final class Track {
        /**
         * MIN_VALUE means "never", for both the last combat action and the last sample.
         */
        long activity = Long.MIN_VALUE;
        long sampled = Long.MIN_VALUE;
        boolean eligible;
        Vec3 position;
        long ticks;
    }

    private final Map<UUID, Track> players = new HashMap<>();

    /** Records a combat action (damage dealt, kill) at this server tick. */
    void activity(UUID player, long tick) {
        // This creates the track if needed, so a combat action before the first sample still
        // counts.
        players.computeIfAbsent(player, id -> new Track()).activity = tick;
    }

    /** Called about once a second; returns whole seconds to credit now (0 until a full batch). */
    int sample(UUID player, boolean eligible, Vec3 position, long tick) {
        Track track = players.computeIfAbsent(player, id -> new Track());
        long previous = track.sampled;
        Vec3 last = track.position;
        boolean wasEligible = track.eligible;
        // State is stored before any early return, so the next sample always measures from this
        // one.
        track.sampled = tick;
        track.position = position;
        track.eligible = eligible;
        // Only a stretch that was eligible at both ends counts.
        if (!eligible || !wasEligible || previous == Long.MIN_VALUE || tick <= previous) return 0;
        boolean moved = last != null && last.m_82557_(position) >= 0.25;
        // The bound is inclusive, so an action exactly 300 ticks ago still counts.
        boolean fighting = track.activity != Long.MIN_VALUE && tick - track.activity <= COMBAT_TICKS;
        if (!moved && !fighting) return 0;
        // A gap longer than two seconds (a skipped sample) counts as one sample, not the gap.
        track.ticks += Math.min(tick - previous, 40);
        // 1200 ticks make a batch and the rest carries over; for example, 1230 ticks credit 60
        // seconds and keep 30 ticks.
        if (track.ticks < BATCH_SECONDS * 20L) return 0;
        track.ticks -= BATCH_SECONDS * 20L;
        return BATCH_SECONDS;
    }

    /** Returns the uncredited whole seconds and forgets the player. */
    int drain(UUID player) {
        Track track = players.remove(player);
        // Whole seconds, capped at an hour; for example, 830 leftover ticks drain as 41 seconds.
        return track == null ? 0 : (int) Math.min(3600, track.ticks / 20);
    }

    /** A copy, so callers may drain while iterating. */
    List<UUID> ids() {
        return List.copyOf(players.keySet());
    }
}
