package dev.warfare;

import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;

/** Shared perception rules for spotting, ranking and scanning enemies. */
final class BotDetection {
    static final double RANGE_SQUARED = 40.0 * 40.0;
    static final double LOCAL_RANGE_SQUARED = 16.0 * 16.0;
    static final int LOCAL_INTERVAL = 2;

    static boolean enemy(
        int self, int team, boolean alive, boolean notarget,
        boolean visible, double distanceSquared) {
        // A negative team is treated as unassigned, never as an enemy; the range is squared, 1600
        // for 40 blocks.
        return alive && !notarget && visible && team >= 0 && team != self
            && distanceSquared <= RANGE_SQUARED;
    }

    static double localScore(double score, double distanceSquared) {
        // Lower scores rank higher, so an enemy within 16 blocks gets a quarter of its score and
        // is more likely to be picked.
        return score * (distanceSquared <= LOCAL_RANGE_SQUARED ? 0.25 : 1.0);
    }

    // refreshes once more than 20 ticks have passed; a clock behind the
    // mark never refreshes.
    static boolean reactionRefresh(long elapsed, long coverAge) {
        return elapsed >= coverAge && elapsed - coverAge > 20L;
    }

    // always scans the first entry, then up to two rotating ones from the rest.
    static int[] localScanIndices(int candidates, int cursor) {
        int count = Math.min(3, candidates);
        int[] indices = new int[count];
        if (count == 0) return indices;
        indices[0] = 0;
        for (int i = 1; i < count; i++) {
            indices[i] = 1 + Math.floorMod(cursor + i - 1, candidates - 1);
        }
        return indices;
    }

    // moves the nearest entry to the front, leaving the rest in place.
    static <T> void nearestFirst(List<T> enemies, ToDoubleFunction<T> distanceSquared) {
        if (enemies.size() < 2) return;
        int nearest = 0;
        double best = distanceSquared.applyAsDouble(enemies.get(0));
        for (int i = 1; i < enemies.size(); i++) {
            double distance = distanceSquared.applyAsDouble(enemies.get(i));
            if (distance < best) {
                nearest = i;
                best = distance;
            }
        }
        if (nearest != 0) Collections.swap(enemies, 0, nearest);
    }

    static int nextLocalCursor(int candidates, int cursor) {
        // The cursor steps by two over candidates - 1 slots; candidates 1 or less resets it to 0
        // and avoids a modulus by zero.
        return candidates > 1
            ? Math.floorMod(cursor + Math.min(LOCAL_INTERVAL, candidates - 1), candidates - 1)
            : 0;
    }

    // an attack counts as recent for up to 100 ticks.
    static boolean recentAttack(int age) { return age >= 0 && age <= 100; }

    static double score(double attention, boolean selfLockout, boolean sameSide) {
        return attention * (selfLockout ? 0.7 : 1.0)
            * (sameSide ? 0.55 : 1.0);
    }

    /**
     * The first three entries are always scanned, then up to three rotating ones. With candidates 8
     * and cursor 0 this gives 0, 1, 2, 3, 4, 5; cursor 3 gives 0, 1, 2, 6, 7, 3.
     */
    static int[] scanIndices(int candidates, int cursor) {
        var indices = new int[Math.min(6, candidates)];
        int near = Math.min(3, indices.length);
        for (int i = 0; i < near; i++) indices[i] = i;
        int rotating = candidates - near;
        for (int i = near; i < indices.length; i++) {
            indices[i] = near
                + Math.floorMod(cursor + i - near, rotating);
        }
        return indices;
    }

    static int nextCursor(int candidates, int cursor) {
        int rotating = candidates - 3;
        // Fewer than four entries leave nothing to rotate, so the cursor stays at 0 and no modulus
        // by zero occurs.
        return candidates > 3
            ? Math.floorMod(cursor + Math.min(3, rotating), rotating)
            : 0;
    }
}
