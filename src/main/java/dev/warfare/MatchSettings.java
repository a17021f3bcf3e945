/*
 * Reads and writes the match length in minutes as a one-field JSON object, and turns it into
 * milliseconds. load, save and millis all run the value through check, so only lengths from 1 to
 * 1440 are written, returned or converted.
 */
package dev.warfare;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The configured match length, kept in {@code config/warfare/match.json}; 60 minutes until saved. */
final class MatchSettings {
    static final int DEFAULT_MINUTES = 60;

    private record Stored(int minutes) {
    }

    static int load(Path root) {
        Path file = file(root);
        int minutes;
        try {
            // An empty or null JSON document makes fromJson return null, so minutes() throws and
            // the failure is wrapped like a read error.
            minutes = Files.exists(file) ? new Gson().fromJson(Files.readString(file), Stored.class).minutes() : DEFAULT_MINUTES;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load match settings", e);
        }
        // Checked outside the try, so a stored length out of range surfaces as
        // IllegalArgumentException rather than the wrapped IllegalStateException.
        check(minutes);
        return minutes;
    }

    /** Throws IllegalArgumentException for a length outside 1..1440 and IllegalStateException when the file cannot be written. */
    static void save(Path root, int minutes) {
        check(minutes);
        try {
            Battlefields.write(file(root), new Gson().toJson(new Stored(minutes)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save match settings", e);
        }
    }

    static long millis(int minutes) {
        check(minutes);
        // The long literal keeps the product 64-bit; 1440 minutes gives 86,400,000.
        return minutes * 60_000L;
    }

    private static void check(int minutes) {
        if (minutes < 1 || minutes > 1440) throw new IllegalArgumentException("Match length must be 1–1440 minutes");
    }

    private static Path file(Path root) {
        return ServerStorage.directory(root).resolve("match.json");
    }

    private MatchSettings() {
    }
}
