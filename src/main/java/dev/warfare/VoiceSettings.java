package dev.warfare;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Proximity voice distances in blocks, kept in {@code voice.json}: {@code proximity} on maps and in
 * editors, {@code lobby} in the lobby. Squad radio has no range.
 */
record VoiceSettings(int proximity, int lobby) {
    static final int MAX = 128;
    static final VoiceSettings DEFAULT = new VoiceSettings(48, 24);

    VoiceSettings {
        // The compact constructor checks every instance, so parsed and loaded settings are always
        // 1–128 blocks.
        if (proximity < 1 || proximity > MAX || lobby < 1 || lobby > MAX)
            throw new IllegalArgumentException("Voice distances must be 1–" + MAX + " blocks");
    }

    /** Range for a speaker in or out of the lobby. */
    int range(boolean inLobby) { return inLobby ? lobby : proximity; }

    /** A missing file gives the defaults; a damaged one throws. */
    static VoiceSettings load(Path file) throws IOException {
        // A missing file returns the defaults without creating the file.
        if (!Files.exists(file)) return DEFAULT;
        try {
            // Parse errors, non-object JSON and out-of-range values are all RuntimeExceptions,
            // reported as one IOException.
            return parse(JsonParser.parseString(Files.readString(file)).getAsJsonObject());
        } catch (RuntimeException e) {
            throw new IOException("Damaged voice settings", e);
        }
    }

    /** Reads both distances from an admin edit or the saved file; other fields are ignored. */
    static VoiceSettings parse(JsonObject object) {
        return new VoiceSettings(distance(object, "proximity"), distance(object, "lobby"));
    }

    void save(Path file) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("proximity", proximity);
        json.addProperty("lobby", lobby);
        Files.createDirectories(file.getParent());
        // The JSON is written to a sibling file and then moved over the target. A write that fails
        // partway never replaces the old file.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private static int distance(JsonObject object, String name) {
        try {
            // intValueExact accepts 48.0 but rejects 48.5 and values beyond int. A missing key
            // fails too, all with the same message.
            return object.get(name).getAsBigDecimal().intValueExact();
        } catch (Exception e) {
            throw new IllegalArgumentException(name + " must be a whole number of blocks");
        }
    }
}
