/*
 * Keeps named helmet/vest presets and, per map, a preset id for each team and class, read from
 * JSON once at construction and written back whole after each change. Armour lookups go through
 * assigned, which prefers a saved preset, then an armor-<n> id, and otherwise falls back to
 * MapClassGear.DEFAULT. Each changing method edits memory, saves, and on an IOException puts the
 * previous entry back before rethrowing, so memory keeps matching the file. Built-in presets are
 * never stored; they are made on demand from the set number.
 */
package dev.warfare;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

/**
 * Named helmet/vest combinations and which preset each team's classes wear on each map, in
 * {@code config/warfare/gear-presets.json}. Every armour set is also a built-in preset
 * {@code armor-<set>}, so plain per-class armour assignments are preset assignments too.
 */
final class GearPresets {
    /**
     * Counts saved presets only; built-in ones are not held in the map and never reach the limit.
     */
    static final int LIMIT = 64;
    private static final String BUILT_IN = "armor-";

    record Preset(String name, int helmetSet, int vestSet) {
    }

    private final Path file;
    private final Set<String> mapIds;
    /**
     * Linked maps keep insertion order, so listings and the saved file show presets in the order
     * they were added; replacing a key keeps its place.
     */
    private final Map<String, Preset> presets = new LinkedHashMap<>();
    private final Map<String, MapTeamGear> assignments = new LinkedHashMap<>();

    /**
     * A missing file leaves both maps empty. Any read or parse failure, including a preset with a
     * bad id, name or set, becomes IllegalStateException, so construction fails rather than
     * loading part of the file.
     */
    GearPresets(Path root, Set<String> mapIds) {
        this.file = ServerStorage.directory(root).resolve("gear-presets.json");
        this.mapIds = mapIds;
        try {
            if (!Files.exists(file)) return;
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (json.has("presets")) for (JsonElement element : json.getAsJsonArray("presets"))
                presets.put(element.getAsJsonObject().get("id").getAsString(), parsePreset(element.getAsJsonObject(), true));
            // Map keys from the file are not checked against mapIds, so assignments for unknown
            // maps are kept and saved again.
            if (json.has("maps")) for (var entry : json.getAsJsonObject("maps").entrySet())
                assignments.put(entry.getKey(), MapTeamGear.parse(entry.getValue().getAsJsonArray()));
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load gear presets", e);
        }
    }

    static String builtIn(int armorSet) {
        return BUILT_IN + armorSet;
    }

    /** Vest set issued on this map to a team's class; maps without an assignment use the default armour. */
    int armor(String mapId, int team, int classId) {
        Preset preset = assigned(mapId, team, classId);
        // Without a usable preset both armor and helmet return DEFAULT.armor(classId), so helmet
        // and vest then come from the same set.
        return preset == null ? MapClassGear.DEFAULT.armor(classId) : preset.vestSet();
    }

    int helmet(String mapId, int team, int classId) {
        Preset preset = assigned(mapId, team, classId);
        return preset == null ? MapClassGear.DEFAULT.armor(classId) : preset.helmetSet();
    }

    /**
     * The limit is checked only when creating, so an existing preset can still be edited when 64
     * are stored.
     */
    void savePreset(String id, String name, int helmetSet, int vestSet, boolean creating) throws IOException {
        if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,31}")) throw new IllegalArgumentException("Preset ID must be 1–32 characters: a-z, 0-9, _ or -");
        if (id.startsWith(BUILT_IN)) throw new IllegalArgumentException("Built-in armour presets cannot be changed");
        if (creating && presets.containsKey(id)) throw new IllegalArgumentException("Gear preset ID already exists");
        if (!creating && !presets.containsKey(id)) throw new IllegalArgumentException("Unknown gear preset");
        if (creating && presets.size() >= LIMIT) throw new IllegalArgumentException("Maximum " + LIMIT + " gear presets");
        checkName(name);
        // put returns the replaced preset, or null when creating, which tells the rollback whether
        // to restore or remove.
        Preset previous = presets.put(id, new Preset(name, helmetSet, vestSet));
        try {
            save();
        } catch (IOException e) {
            if (previous == null) presets.remove(id); else presets.put(id, previous);
            throw e;
        }
    }

    void deletePreset(String id) throws IOException {
        if (id.startsWith(BUILT_IN)) throw new IllegalArgumentException("Built-in armour presets cannot be deleted");
        if (!presets.containsKey(id)) throw new IllegalArgumentException("Unknown gear preset");
        // Only assignments for maps in mapIds block deletion; an assignment on any other map keeps
        // the deleted id, which assigned then resolves to null and so to the default armour.
        for (var entry : assignments.entrySet())
            if (mapIds.contains(entry.getKey()) && entry.getValue().presetIds().stream().anyMatch(team -> team.contains(id)))
                throw new IllegalArgumentException("Gear preset is assigned to map " + entry.getKey());
        Preset previous = presets.remove(id);
        try {
            save();
        } catch (IOException e) {
            presets.put(id, previous);
            throw e;
        }
    }

    /** Reads a preset from an admin request, or with {@code requireId} from the presets file. */
    static Preset parsePreset(JsonObject object, boolean requireId) {
        // For example "heavy-1" passes and "Heavy_1" fails on the capital letter. Request ids are
        // not checked here; savePreset checks them instead.
        if (requireId && !object.get("id").getAsString().matches("[a-z0-9][a-z0-9_-]{0,31}")) throw new IllegalArgumentException("Invalid preset ID");
        String name = object.get("name").getAsString();
        checkName(name);
        // intValueExact throws ArithmeticException on a fraction such as 2.5 or a value beyond int
        // range; only negatives are refused below, with no upper bound.
        int helmetSet = object.get("helmetSet").getAsBigDecimal().intValueExact();
        int vestSet = object.get("vestSet").getAsBigDecimal().intValueExact();
        if (helmetSet < 0 || vestSet < 0) throw new IllegalArgumentException("Unknown armour set");
        return new Preset(name, helmetSet, vestSet);
    }

    /** Saved presets followed by the built-in one per armour set. */
    List<Map<String, Object>> presets() {
        List<Map<String, Object>> list = new ArrayList<>();
        presets.forEach((id, preset) -> list.add(row(id, preset, false)));
        // One built-in row per set from 0 to sets() - 1, each with helmet and vest on the same
        // set.
        for (int set = 0; set < MapClassGear.sets(); set++) list.add(row(builtIn(set), builtInPreset(set), true));
        return list;
    }

    void assign(String mapId, MapTeamGear gear) throws IOException {
        MapTeamGear previous = assignments.put(mapId, gear);
        try {
            save();
        } catch (IOException e) {
            if (previous == null) assignments.remove(mapId); else assignments.put(mapId, previous);
            throw e;
        }
    }

    /** Preset ids per team and class for each map; unassigned maps show the default armour. */
    Map<String, List<List<String>>> maps(Set<String> ids) {
        Map<String, List<List<String>>> maps = new LinkedHashMap<>();
        // Unassigned maps are shown through the legacy form of the default gear rather than as
        // empty lists.
        for (String id : ids) maps.put(id, assignments.getOrDefault(id, MapTeamGear.legacy(MapClassGear.DEFAULT)).presetIds());
        return maps;
    }

    private Preset assigned(String mapId, int team, int classId) {
        MapTeamGear gear = assignments.get(mapId);
        // A team outside 0–1 or an invalid class id gives null, which the callers turn into
        // default armour.
        if (gear == null || team < 0 || team > 1 || !ClassRules.valid(classId)) return null;
        String id = gear.presetIds().get(team).get(classId);
        if (presets.containsKey(id)) return presets.get(id);
        if (id.startsWith(BUILT_IN)) {
            try {
                // For example "armor-3" yields set 3 when fewer than four sets do not exist;
                // "armor-x" throws and is ignored, and "armor--1" parses to -1 and is refused by
                // the range test.
                int set = Integer.parseInt(id.substring(BUILT_IN.length()));
                if (set >= 0 && set < MapClassGear.sets()) return builtInPreset(set);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    private static Preset builtInPreset(int set) {
        return new Preset("Armour set " + set, set, set);
    }

    private static Map<String, Object> row(String id, Preset preset, boolean builtIn) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("name", preset.name());
        row.put("helmetSet", preset.helmetSet());
        row.put("vestSet", preset.vestSet());
        row.put("builtIn", builtIn);
        return row;
    }

    private static void checkName(String name) {
        // The 48 limit counts UTF-16 chars, so a name with characters outside the BMP reaches it
        // sooner.
        if (name == null || name.isBlank() || name.length() > 48 || name.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Preset name must be 1–48 printable characters");
    }

    /**
     * Writes every saved preset and every assignment, including those for maps outside mapIds;
     * built-ins are left out and rebuilt on read.
     */
    private void save() throws IOException {
        JsonObject json = new JsonObject();
        JsonArray list = new JsonArray();
        presets.forEach((id, preset) -> {
            JsonObject saved = new JsonObject();
            saved.addProperty("id", id);
            saved.addProperty("name", preset.name());
            saved.addProperty("helmetSet", preset.helmetSet());
            saved.addProperty("vestSet", preset.vestSet());
            list.add(saved);
        });
        json.add("presets", list);
        JsonObject maps = new JsonObject();
        assignments.forEach((id, gear) -> {
            JsonArray teams = new JsonArray();
            for (List<String> team : gear.presetIds()) {
                JsonArray ids = new JsonArray();
                team.forEach(ids::add);
                teams.add(ids);
            }
            maps.add(id, teams);
        });
        json.add("maps", maps);
        Battlefields.write(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
    }
}
