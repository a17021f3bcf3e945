/*
 * Loads and saves the configured bot count for each of the two teams as JSON in the server storage
 * directory that ServerStorage derives from the given root. A missing file gives the 32/32
 * default, and any read, parse or write error becomes an IllegalStateException.
 */
package dev.warfare;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Configured bot count per team, kept in {@code config/warfare/bot-counts.json}. */
final class BotSettings {
    record Counts(int russia, int ukraine) {
        /** The quota Bots starts with before any count is saved. */
        static final Counts DEFAULT = new Counts(32, 32);

        Counts {
            // Each count must be from 0 to MatchPopulation.TEAM inclusive, so a saved or loaded
            // value outside that range fails here.
            if (russia < 0 || russia > MatchPopulation.TEAM || ukraine < 0 || ukraine > MatchPopulation.TEAM) throw new IllegalArgumentException("Bot counts must be 0–64 per team");
        }
    }

    static Counts loadCounts(Path root) {
        Path file = file(root);
        try {
            return Files.exists(file) ? new Gson().fromJson(Files.readString(file), Counts.class) : Counts.DEFAULT;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load bot counts", e);
        }
    }

    static void save(Path root, Counts counts) {
        try {
            // Only the IOException thrown by Battlefields.write is wrapped here.
            Battlefields.write(file(root), new Gson().toJson(counts));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save bot counts", e);
        }
    }

    private static Path file(Path root) {
        return ServerStorage.directory(root).resolve("bot-counts.json");
    }

    private BotSettings() {
    }
}
