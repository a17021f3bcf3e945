package dev.warfare;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Per-map settings for the admin panel (zones, spawns, units, regions, team names, environment,
 * as {@link EditorArena#snapshot} reads them), rebuilt on a background thread after an
 * invalidation so publishing the admin state never reads map files on the server thread.
 */
final class MapAdminMetadata {
    record Snapshot(Map<String, Object> configurations) {
        static final Snapshot EMPTY = new Snapshot(Map.of());
    }

    /**
     * One daemon thread runs refreshes one at a time and does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "warfare-map-metadata");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The field is volatile so the server thread sees a snapshot published by the worker.
     */
    private volatile Snapshot snapshot = Snapshot.EMPTY;
    /** Bumped by every invalidation; a refresh is current when it was started at the latest value. */
    private volatile long generation;
    /**
     * -1 never equals the starting generation of 0, so the first request always builds.
     */
    private volatile long built = -1;
    private volatile boolean running;
    /**
     * -2^62 lets the first call pass the one-second gate. nowMillis - startedAt also cannot
     * overflow for any nowMillis at or above -2^62.
     */
    private long startedAt = -4611686018427387904L;

    Snapshot snapshot() {
        return snapshot;
    }

    void invalidate() {
        generation++;
    }

    boolean refreshing() {
        // This is true while a build runs or while the last built generation is older than the
        // latest invalidation.
        return running || built != generation;
    }

    /** Starts a refresh when the data is stale and none is running, at most once a second. */
    void request(Path root, List<Battlefields.MapInfo> maps, long nowMillis) {
        if (running || built == generation || nowMillis - startedAt < 1000) return;
        // The target generation is captured before building. An invalidation during the build
        // leaves built behind generation, so a later request rebuilds.
        long target = generation;
        // The worker gets its own copy, so later changes to the caller's list do not reach it.
        List<Battlefields.MapInfo> list = List.copyOf(maps);
        // running is set before submitting, so a second request in the same tick cannot start a
        // parallel build.
        running = true;
        startedAt = nowMillis;
        try {
            worker.execute(() -> {
                try {
                    Map<String, Object> configurations = new LinkedHashMap<>();
                    for (Battlefields.MapInfo map : list) {
                        try {
                            configurations.put(map.id(), EditorArena.snapshot(root, map.id()));
                        } catch (RuntimeException e) {
                            System.getLogger("Warfare").log(System.Logger.Level.WARNING, "Cannot read settings of map " + map.id(), e);
                        }
                    }
                    snapshot = new Snapshot(Collections.unmodifiableMap(configurations));
                    // The snapshot is written before built. A reader that sees built as current
                    // therefore also sees the new snapshot.
                    built = target;
                } finally {
                    // running is cleared even if the build throws an Error; the previous snapshot
                    // stays in place.
                    running = false;
                }
            });
        } catch (RejectedExecutionException e) {
            // After close() the executor rejects new tasks. Resetting running keeps the state from
            // sticking as busy.
            running = false;
        }
    }

    /** The map list for the admin panel. */
    List<Map<String, Object>> maps(List<Battlefields.MapInfo> maps, String active) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Battlefields.MapInfo map : maps) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", map.id());
            row.put("name", map.name());
            row.put("enabled", map.enabled());
            row.put("active", map.id().equals(active));
            rows.add(row);
        }
        return rows;
    }

    void close() {
        // This interrupts a running build and drops any queued one.
        worker.shutdownNow();
    }
}
