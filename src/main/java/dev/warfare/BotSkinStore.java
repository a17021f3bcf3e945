/*
 * Keeps each map's bot skin lists in memory. They are loaded once from bot-skins.json in the
 * server storage directory, and the whole file is rewritten on each save. A missing file means no
 * lists. An unreadable file or one that is not a JSON object throws, while a single bad map entry
 * is skipped and recorded as a warning. map and snapshot return EMPTY for maps without lists, and
 * warnings() adds saved maps that are missing from the id set given at construction.
 */
package dev.warfare;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bot skin lists per map, in {@code config/warfare/bot-skins.json}. */
final class BotSkinStore {
    private final Path file;
    private final Set<String> mapIds;
    /**
     * Insertion order means saves write maps in the order they were loaded, followed by newly
     * added ones.
     */
    private final Map<String, BotSkinLists> lists = new LinkedHashMap<>();
    private final List<String> warnings = new ArrayList<>();

    /** Invalid entries are dropped with a warning instead of stopping the server. */
    BotSkinStore(Path root, Set<String> mapIds) {
        this.file = ServerStorage.directory(root).resolve("bot-skins.json");
        this.mapIds = mapIds;
        if (!Files.exists(file)) return;
        JsonObject json;
        try {
            json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load bot skin lists", e);
        }
        for (var entry : json.entrySet()) {
            try {
                lists.put(entry.getKey(), BotSkinLists.parse(entry.getValue().getAsJsonArray()));
            } catch (RuntimeException e) {
                warnings.add("Bot skins of map " + entry.getKey() + " ignored: " + e.getMessage());
            }
        }
    }

    BotSkinLists map(String mapId) {
        return lists.getOrDefault(mapId, BotSkinLists.EMPTY);
    }

    void save(String mapId, BotSkinLists skins) throws IOException {
        // Only known maps can be saved, although entries for unknown maps that were read from the
        // file stay in memory and are written again.
        if (!mapIds.contains(mapId)) throw new IllegalArgumentException("Unknown map");
        // The new lists go in before writing so the JSON includes them, and the old value is kept
        // for rollback.
        BotSkinLists previous = lists.put(mapId, skins);
        try {
            JsonObject json = new JsonObject();
            lists.forEach((id, saved) -> json.add(id, new Gson().toJsonTree(saved.teams())));
            Battlefields.write(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (IOException e) {
            // If the write fails, the previous lists are restored, or the entry is removed, so
            // memory matches the file.
            if (previous == null) lists.remove(mapId); else lists.put(mapId, previous);
            throw e;
        }
    }

    Map<String, List<List<String>>> snapshot(Set<String> ids) {
        Map<String, List<List<String>>> snapshot = new LinkedHashMap<>();
        for (String id : ids) snapshot.put(id, map(id).teams());
        return snapshot;
    }

    /** Load problems, plus saved lists of maps that no longer exist. */
    List<String> warnings() {
        List<String> all = new ArrayList<>(warnings);
        for (String id : lists.keySet()) if (!mapIds.contains(id)) all.add("Bot skins saved for unknown map " + id);
        return all;
    }
}
