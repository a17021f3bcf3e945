package dev.warfare;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Registry of saved battlefields under {@code config/warfare}: {@code battlefields.json} lists the
 * maps, the active one and the voting switch; each map keeps its files and terrain template in
 * {@code battlefields/<id>/}. The live copy of the active map's settings sits in the storage root.
 */
final class Battlefields {
    static final int LIMIT = 32;
    /** Active id of a world that has never saved or selected a map. */
    static final String DEFAULT = "default";
    /** Settings edited on the live battlefield and copied between it and the saved maps. */
    private static final List<String> ARENA_FILES = List.of("arena.json", "mortars.json", "vehicle-spawns.json");
    /** Published map settings that become the live ones when the map loads. */
    private static final List<String> PUBLISHED = List.of("arena.json", "mortars.json", "vehicle-spawns.json", "environment.json");

    record MapInfo(String id, String name, boolean enabled) {
        MapInfo {
            validId(id);
            // Length is counted in UTF-16 units, and control characters are refused.
            if (name == null || name.isBlank() || name.length() > 48 || name.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("Map name must be 1–48 printable characters");
        }
    }

    final Map<String, MapInfo> maps = new LinkedHashMap<>();
    String active = DEFAULT;
    boolean voting = true;
    GearPresets gear;
    BotSkinStore skins;
    private final Path root;

    Battlefields(Path root) {
        this.root = root;
        JsonObject registry = registry(root);
        // Missing keys keep the defaults: active map "default" and voting on.
        if (registry.has("active")) active = registry.get("active").getAsString();
        if (registry.has("voting")) voting = registry.get("voting").getAsBoolean();
        if (registry.has("maps")) for (JsonElement element : registry.getAsJsonArray("maps")) {
            // A repeated id keeps its first position in the order but takes the later entry.
            MapInfo map = new Gson().fromJson(element, MapInfo.class);
            maps.put(map.id(), map);
        }
    }

    List<MapInfo> eligible() {
        return maps.values().stream().filter(map -> map.enabled() && ready(map.id())).toList();
    }

    /** A map can load once it has a terrain template and a complete published arena. */
    boolean ready(String id) {
        return maps.containsKey(id) && Files.isDirectory(templateStore(root, id).resolve("battlefield-template"))
                && arenaReady(configuration(root, id, "arena.json"));
    }

    /** Registers an uploaded world as a new, disabled map whose template is the uploaded terrain. */
    MapInfo importWorld(WorldUploads.Prepared upload) throws IOException {
        MapInfo map = new MapInfo(upload.id(), upload.name(), false);
        // This is checked before any file is touched, so a clash leaves nothing behind.
        requireNew(map.id());
        Path store = templateStore(root, map.id());
        if (Files.exists(store)) throw new IllegalArgumentException("Map files already exist for this ID");
        // Terrain is copied into a uniquely named folder and then moved, so battlefield-template
        // only appears once complete.
        Path staged = store.resolve("template-capture-" + UUID.randomUUID());
        try {
            Files.createDirectories(staged);
            WorldCycleStore.copyEditorTerrain(upload.terrain(), staged);
            Files.move(staged, store.resolve("battlefield-template"), StandardCopyOption.ATOMIC_MOVE);
            register(map);
        } catch (IOException | RuntimeException failure) {
            // On any failure, the registry entry and the whole map folder are undone together.
            maps.remove(map.id());
            discard(store, failure);
            throw failure;
        }
        return map;
    }

    TeamNames teamNames(String id) {
        known(id);
        return TeamNames.read(configuration(root, id, "teams.json"));
    }

    void teamNames(String id, TeamNames names) throws IOException {
        known(id);
        write(configuration(root, id, "teams.json"), new Gson().toJson(names));
    }

    /** Moves the map's files and editor world into a quarantine folder instead of deleting them. */
    void deleteMap(String id) throws IOException {
        known(id);
        if (id.equals(active)) throw new IllegalArgumentException("Load another map before deleting the active one");
        // The random suffix keeps repeated deletes of the same id apart.
        Path quarantine = ServerStorage.directory(root).resolve("battlefields-deleted/" + id + "-" + UUID.randomUUID());
        Files.createDirectories(quarantine);
        Path store = templateStore(root, id), editor = BattlefieldEditor.folder(root, id);
        boolean storeMoved = false, editorMoved = false;
        // The entry is removed before save(), so the saved registry no longer lists it.
        MapInfo removed = maps.remove(id);
        try {
            if (Files.exists(store)) { Files.move(store, quarantine.resolve("map"), StandardCopyOption.ATOMIC_MOVE); storeMoved = true; }
            if (Files.exists(editor)) { Files.move(editor, quarantine.resolve("editor"), StandardCopyOption.ATOMIC_MOVE); editorMoved = true; }
            save();
        } catch (IOException failure) {
            // The entry is restored first, then the folders are moved back in reverse order. A
            // failed move back is attached to the original error.
            maps.put(id, removed);
            try {
                if (editorMoved) Files.move(quarantine.resolve("editor"), editor, StandardCopyOption.ATOMIC_MOVE);
                if (storeMoved) Files.move(quarantine.resolve("map"), store, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException rollback) { failure.addSuppressed(rollback); }
            throw failure;
        }
    }

    /** A new empty map built in the editor from nothing; it stays disabled until it is ready. */
    void createVoid(String id, String name) throws IOException {
        MapInfo map = new MapInfo(id, name, false);
        requireNew(id);
        Path store = templateStore(root, id);
        if (Files.exists(store)) throw new IllegalArgumentException("Map files already exist for this ID");
        try {
            Files.createDirectories(store);
            // This marker file is what isVoid() looks for.
            Files.writeString(store.resolve("void"), "Void battlefield built in the map editor.\n");
            register(map);
        } catch (IOException | RuntimeException failure) {
            maps.remove(id);
            discard(store, failure);
            throw failure;
        }
    }

    void configure(String id, String name, boolean enabled, boolean voting) {
        known(id);
        MapInfo previous = maps.get(id);
        boolean previousVoting = this.voting;
        maps.put(id, new MapInfo(id, name, enabled));
        this.voting = voting;
        try {
            // Both the map and the voting switch are restored if the save fails.
            save();
        } catch (IOException e) {
            maps.put(id, previous);
            this.voting = previousVoting;
            throw new IllegalStateException("Cannot save battlefield settings", e);
        }
    }

    void select(String id) {
        if (!ready(id)) throw new IllegalArgumentException("Map is not ready; save its template and configure the arena first");
        String previous = active;
        active = id;
        try {
            save();
        } catch (IOException e) {
            active = previous;
            throw new IllegalStateException("Cannot save the active battlefield", e);
        }
    }

    /**
     * Saves the live world as map {@code id}: its terrain becomes the map's template and the live
     * arena, mortars and vehicle spawns its published settings. The map becomes the active one.
     */
    void saveCurrent(String id, String name) throws IOException {
        MapInfo previous = maps.get(id);
        // A new map starts enabled; overwriting keeps the existing enabled flag.
        MapInfo map = new MapInfo(id, name, previous == null || previous.enabled());
        if (previous == null && maps.size() >= LIMIT) throw new IllegalArgumentException("Maximum " + LIMIT + " maps");
        // Only the active map may be overwritten, since the live world is what gets captured.
        if (previous != null && !id.equals(active)) throw new IllegalArgumentException("Load that map before overwriting it; use a new ID");
        // Files are captured before the registry changes. A failed save rolls back only the
        // registry, not the copied files.
        WorldCycleStore.captureTemplateForMap(root, id);
        // A live file that does not exist deletes the map's copy, so the map matches the live
        // state.
        for (String file : ARENA_FILES) copy(configuration(root, file), configuration(root, id, file));
        String previousActive = active;
        maps.put(id, map);
        active = id;
        try {
            save();
        } catch (IOException failure) {
            if (previous == null) maps.remove(id); else maps.put(id, previous);
            active = previousActive;
            throw failure;
        }
    }

    static String activeId(Path root) {
        JsonObject registry = registry(root);
        return registry.has("active") ? registry.get("active").getAsString() : DEFAULT;
    }

    static boolean isVoid(Path root, String id) {
        return Files.exists(templateStore(root, id).resolve("void"));
    }

    /** Live settings of the active battlefield, e.g. {@code config/warfare/mortars.json}. */
    static Path configuration(Path root, String file) {
        return ServerStorage.directory(root).resolve(file);
    }

    /** A map's own file, e.g. {@code battlefields/<id>/regions.json} or its {@code editor/} draft. */
    static Path configuration(Path root, String id, String file) {
        Path store = templateStore(root, id), path = store.resolve(file).normalize();
        // normalize() plus startsWith refuses names such as "../x" that leave the map folder, and
        // also the folder itself.
        if (!path.startsWith(store) || path.equals(store)) throw new IllegalArgumentException("Invalid map file");
        return path;
    }

    /** True when the arena file holds two spawns at least 64 blocks apart and a capture zone. */
    static boolean arenaReady(Path arena) {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(arena)).getAsJsonObject();
            double[] a = position(root.getAsJsonArray("spawn0")), b = position(root.getAsJsonArray("spawn1"));
            double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
            // Squared distances are compared, so no root is taken. Spawns 60 apart in x and 30 in
            // z give 4500 ≥ 4096 and pass.
            return root.getAsJsonArray("zones").size() > 0 && dx * dx + dy * dy + dz * dz >= 64 * 64;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    static void validId(String id) {
        // The first character is a-z or 0-9, followed by up to 31 more, so no dots, slashes or
        // capitals.
        if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,31}"))
            throw new IllegalArgumentException("Map ID must be 1–32 characters: a-z, 0-9, _ or -");
    }

    static void requireDeleteIdle(boolean busy, boolean voting, boolean backup, boolean importBusy,
            boolean editorLoaded, boolean editorStateRefs) {
        // The first failing check decides the message the caller sees.
        if (busy || voting) throw new IllegalArgumentException("Wait for map voting or battlefield reload to finish");
        if (backup) throw new IllegalArgumentException("Wait for the backup to finish");
        if (importBusy) throw new IllegalArgumentException("Wait for the world upload to finish");
        if (editorLoaded) throw new IllegalArgumentException("This map's editor world is loaded; restart the server before deleting it");
        if (editorStateRefs) throw new IllegalArgumentException("An online player's editor session still uses this map");
    }

    /** The active map's terrain template. */
    static Path template(Path root) {
        return templateStore(root, activeId(root)).resolve("battlefield-template");
    }

    static Path templateStore(Path root, String id) {
        // The id is checked before it is joined into a path.
        validId(id);
        return ServerStorage.directory(root).resolve("battlefields").resolve(id);
    }

    /** Makes the active map's published settings the live ones; a world with no saved map keeps its live settings. */
    static void applyPublished(Path root) throws IOException {
        String id = activeId(root);
        JsonObject registry = registry(root);
        boolean saved = false;
        if (registry.has("maps")) for (JsonElement map : registry.getAsJsonArray("maps"))
            saved |= map.getAsJsonObject().get("id").getAsString().equals(id);
        // Only an id listed in the registry's maps array counts, so an unsaved active id leaves
        // the live files alone.
        if (!saved) return;
        // A file the map lacks deletes the live one; this includes environment.json, which
        // saveCurrent never copies.
        for (String file : PUBLISHED) copy(configuration(root, id, file), configuration(root, file));
    }

    /** Editor drafts replace the map's published settings once its template is saved. */
    static void publishEditorSettings(Path root, String id) throws IOException {
        for (String file : ARENA_FILES) {
            Path draft = configuration(root, id, "editor/" + file);
            if (Files.exists(draft)) Files.move(draft, configuration(root, id, file), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** Writes through a temporary file and a move, so a failed write leaves the old file intact. */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits beside the target, so the final move stays within one directory.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, text);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void known(String id) {
        validId(id);
        if (!maps.containsKey(id)) throw new IllegalArgumentException("Unknown map");
    }

    private void requireNew(String id) {
        if (maps.containsKey(id)) throw new IllegalArgumentException("Map ID already exists");
        if (maps.size() >= LIMIT) throw new IllegalArgumentException("Maximum " + LIMIT + " maps");
    }

    private void register(MapInfo map) throws IOException {
        maps.put(map.id(), map);
        save();
    }

    private void save() throws IOException {
        JsonObject registry = new JsonObject();
        registry.addProperty("active", active);
        registry.addProperty("voting", voting);
        JsonArray list = new JsonArray();
        for (MapInfo map : maps.values()) list.add(new Gson().toJsonTree(map));
        registry.add("maps", list);
        write(ServerStorage.directory(root).resolve("battlefields.json"), new GsonBuilder().setPrettyPrinting().create().toJson(registry));
    }

    private static JsonObject registry(Path root) {
        Path file = ServerStorage.directory(root).resolve("battlefields.json");
        try {
            return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read battlefield registry", e);
        }
    }

    private static double[] position(JsonArray array) {
        double[] position = {array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
        for (double value : position) if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid position");
        return position;
    }

    /** Copies a settings file, or removes the target when the source does not exist. */
    private static void copy(Path source, Path target) throws IOException {
        if (!Files.exists(source)) { Files.deleteIfExists(target); return; }
        Files.createDirectories(target.getParent());
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Removes a half-created map folder after a failed create or import. */
    private static void discard(Path directory, Exception failure) {
        if (!Files.exists(directory)) return;
        try (var walk = Files.walk(directory)) {
            // Reverse order deletes files before the folders holding them.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        } catch (IOException cleanup) {
            failure.addSuppressed(cleanup);
        }
    }
}
