/*
 * Reads and edits the arena draft of a map series: capture zones and the two team spawn points in
 * arena.json, plus mortar, emplacement and vehicle spawn points held in their own stores. Reads
 * prefer the copy under editor/ and fall back to the published file, while every write goes to
 * editor/, so the first edit creates a draft. edit checks a request by its operation string and
 * either routes unit operations to editUnit or rewrites the arena JSON. snapshot assembles a view
 * of the draft with placeholder capture state for the editor.
 */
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class EditorArena {
    static Path draft(Path directory, String series, String file) {
        Path draft = Battlefields.configuration(directory, series, "editor/" + file);
        // The editor/ copy takes precedence whenever it exists, even if the published file is
        // newer.
        return Files.exists(draft) ? draft : Battlefields.configuration(directory, series, file);
    }

    static JsonObject read(Path directory, String series) {
        try {
            Path file = draft(directory, series, "arena.json");
            // A missing file reads as an arena with an empty zone list. Any parse or IO failure
            // becomes an IllegalArgumentException.
            return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : JsonParser.parseString("{\"zones\":[]}").getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read map arena", e);
        }
    }

    static void edit(Path directory, String series, JsonObject request) {
        String operation = request.get("operation").getAsString();
        // Mortar and emplacement operations share mortars.json; vehicle operations use
        // vehicle-spawns.json. None of these touch arena.json.
        if (operation.startsWith("vehicle-") || operation.startsWith("mortar-") || operation.startsWith("emplacement-")) {
            editUnit(directory, series, request);
            return;
        }
        JsonObject root = read(directory, series);
        JsonArray zones = root.getAsJsonArray("zones");
        if (zones == null) {
            zones = new JsonArray();
            root.add("zones", zones);
        }
        if (operation.equals("zone-delete")) {
            String name = request.get("name").getAsString();
            boolean deleted = false;
            // The loop runs backwards so that removing an entry does not skip the one after it.
            // Every zone with the name is removed, not only the first.
            for (int i = zones.size() - 1; i >= 0; i--) {
                if (zones.get(i).getAsJsonObject().get("name").getAsString().equals(name)) {
                    zones.remove(i);
                    deleted = true;
                }
            }
            if (!deleted) throw new IllegalArgumentException("Unknown zone");
        } else {
            JsonArray position = new JsonArray();
            for (String key : List.of("x", "y", "z")) {
                double value = request.get(key).getAsDouble();
                // All three coordinates must be finite and within 29,999,984 in absolute value; y
                // must also lie in [-64, 320). For example, y = 320 is rejected and y = -64 is
                // accepted.
                if (!Double.isFinite(value) || Math.abs(value) > 29_999_984 || key.equals("y") && (value < -64 || value >= 320)) {
                    throw new IllegalArgumentException("Position outside world bounds");
                }
                position.add(value);
            }
            if (operation.equals("spawn-save")) {
                // intValueExact throws ArithmeticException for values such as 1.5 or values
                // outside the int range, before the team range check runs.
                int team = request.get("team").getAsBigDecimal().intValueExact();
                if (team < 0 || team > 1) throw new IllegalArgumentException("Invalid team");
                // The spawn is stored as spawn0 or spawn1, and saving again overwrites it.
                root.add("spawn" + team, position);
            } else if (operation.equals("zone-save")) {
                String name = request.get("name").getAsString().trim();
                // An absent original means a new zone is being created; the empty string matches
                // no stored zone, because stored names are never blank.
                String original = request.has("original") ? request.get("original").getAsString() : "";
                if (name.isBlank() || name.length() > 64 || name.chars().anyMatch(Character::isISOControl)) {
                    throw new IllegalArgumentException("Zone name must be 1–64 printable characters");
                }
                // The radius defaults to 12. When an existing zone is edited without a radius in
                // the request, the stored radius is kept.
                double size = ZoneSize.read(request, 12);
                for (JsonElement element : zones) {
                    JsonObject existing = element.getAsJsonObject();
                    if (existing.get("name").getAsString().equals(original) && !request.has("radius"))
                        size = ZoneSize.read(existing, 12);
                }
                boolean found = original.isEmpty();
                // The old entry is removed before the duplicate check, so re-saving a zone under
                // its own name is not reported as a duplicate.
                for (int i = zones.size() - 1; i >= 0; i--) {
                    if (zones.get(i).getAsJsonObject().get("name").getAsString().equals(original)) {
                        zones.remove(i);
                        found = true;
                    }
                }
                if (!found) throw new IllegalArgumentException("Zone no longer exists");
                // Because the count is taken after removal, editing a zone is still allowed at 64
                // zones, while adding a 65th is refused.
                if (zones.size() >= 64) throw new IllegalArgumentException("Maximum 64 zones");
                for (JsonElement element : zones) {
                    if (element.getAsJsonObject().get("name").getAsString().equals(name))
                        throw new IllegalArgumentException("Duplicate zone name");
                }
                JsonObject zone = new JsonObject();
                zone.addProperty("name", name);
                zone.addProperty("radius", size);
                zone.add("position", position);
                zones.add(zone);
            } else {
                throw new IllegalArgumentException("Unknown arena operation");
            }
        }
        // Whichever file was read, the result always goes to editor/arena.json.
        try {
            Path file = Battlefields.configuration(directory, series, "editor/arena.json");
            Files.createDirectories(file.getParent());
            // Writing to a sibling temporary file and then moving it over the target means a
            // failed write leaves the previous arena.json in place.
            Path temp = file.resolveSibling("arena.json.tmp");
            Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(root));
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save map arena", e);
        }
    }

    private static int integer(JsonObject request, String key) {
        // Fractional or out-of-range numbers throw ArithmeticException instead of being truncated.
        return request.get(key).getAsBigDecimal().intValueExact();
    }

    private static void editUnit(Path directory, String series, JsonObject request) {
        String operation = request.get("operation").getAsString();
        String name = request.get("name").getAsString();
        // Any operation that does not end in -delete is treated as a save.
        boolean remove = operation.endsWith("-delete");
        try {
            if (operation.startsWith("mortar-") || operation.startsWith("emplacement-")) {
                List<MortarStore.Point> points = MortarStore.load(draft(directory, series, "mortars.json"));
                // The point with the same name is removed first, so a save replaces it rather than
                // duplicating it. A delete only needs this removal.
                boolean deleted = points.removeIf(point -> point.name.equals(name));
                if (remove && !deleted) throw new IllegalArgumentException("Unknown mortar");
                if (!remove) {
                    double y = request.get("y").getAsDouble();
                    // Only y is range-checked here; x and z are taken as given.
                    if (y < -64 || y >= 320) throw new IllegalArgumentException("Position outside world height");
                    // regenSeconds defaults to 120, and the type and radius below default to
                    // mortar and 12. maxHealth and yaw are required.
                    MortarStore.Point point = new MortarStore.Point(name, "minecraft:overworld", request.get("x").getAsDouble(), y, request.get("z").getAsDouble(), request.get("yaw").getAsFloat(), request.has("regenSeconds") ? integer(request, "regenSeconds") : 120, request.get("maxHealth").getAsFloat());
                    point.type = request.has("type") ? request.get("type").getAsString() : "mortar";
                    point.radius = request.has("radius") ? request.get("radius").getAsDouble() : 12.0;
                    if (request.has("capturable")) {
                        // The capturable value must be a JSON boolean; a string such as "true" is
                        // rejected rather than converted.
                        if (!request.get("capturable").isJsonPrimitive() || !request.getAsJsonPrimitive("capturable").isBoolean())
                            throw new IllegalArgumentException("Capturable must be a boolean");
                        point.capturable = request.get("capturable").getAsBoolean();
                    }
                    // The new point is checked against the remaining points, which no longer
                    // include the old version of itself.
                    MortarStore.validatePlacement(point, points);
                    points.add(point);
                }
                MortarStore.save(Battlefields.configuration(directory, series, "editor/mortars.json"), points);
                return;
            }
            List<VehicleSpawnStore.Point> points = VehicleSpawnStore.load(draft(directory, series, "vehicle-spawns.json"));
            boolean deleted = points.removeIf(point -> point.name.equals(name));
            if (remove && !deleted) throw new IllegalArgumentException("Unknown vehicle spawn");
            if (!remove) {
                double y = request.get("y").getAsDouble();
                if (y < -64 || y >= 320) throw new IllegalArgumentException("Position outside world height");
                // Every vehicle field, including team, respawn, score and elapsed-time
                // requirements and requireBoth, is required. A missing field or a non-integer
                // number throws.
                VehicleSpawnStore.Point point = new VehicleSpawnStore.Point(name, request.get("type").getAsString(), "minecraft:overworld", request.get("x").getAsDouble(), y, request.get("z").getAsDouble(), request.get("yaw").getAsFloat(), integer(request, "team"), integer(request, "respawnSeconds"));
                point.requiredScore = integer(request, "requiredScore");
                point.requiredElapsedSeconds = integer(request, "requiredElapsedSeconds");
                point.requireBoth = request.get("requireBoth").getAsBoolean();
                VehicleSpawnStore.validate(point);
                points.add(point);
            }
            VehicleSpawnStore.save(Battlefields.configuration(directory, series, "editor/vehicle-spawns.json"), points);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save map unit definitions", e);
        }
    }

    static Map<String, Object> snapshot(Path directory, String series) {
        TeamNames names = TeamNames.read(Battlefields.configuration(directory, series, "teams.json"));
        JsonObject root = read(directory, series);
        List<Map<String, Object>> zones = new ArrayList<>();
        List<Map<String, Object>> spawns = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("zones")) {
            JsonObject zone = element.getAsJsonObject();
            JsonArray position = zone.getAsJsonArray("position");
            // Zones are shown unowned, with zero progress and not contested, because the editor
            // view carries no live match state.
            zones.add(Map.of("name", zone.get("name").getAsString(), "x", position.get(0).getAsDouble(), "y", position.get(1).getAsDouble(), "z", position.get(2).getAsDouble(), "owner", -1, "progress", 0, "contested", false, "radius", ZoneSize.read(zone, 12)));
        }
        // Only team indices 0 and 1 are looked up, matching the spawn0 and spawn1 keys that
        // spawn-save writes.
        for (int team = 0; team < 2; team++) {
            if (root.has("spawn" + team)) {
                JsonArray position = root.getAsJsonArray("spawn" + team);
                spawns.add(Map.of("name", names.name(team), "team", team, "x", position.get(0).getAsDouble(), "y", position.get(1).getAsDouble(), "z", position.get(2).getAsDouble()));
            }
        }
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("environment", MapEnvironment.load(Battlefields.configuration(directory, series, "environment.json")));
        snapshot.put("regions", MapRegions.load(Battlefields.configuration(directory, series, "regions.json")).regions());
        snapshot.put("teamNames", names.list());
        snapshot.put("teamShortNames", names.shortList());
        snapshot.put("zones", zones);
        snapshot.put("spawns", spawns);
        try {
            // The mortar list is turned into a JSON tree so that preview-only status fields can be
            // added without changing the stored points.
            JsonElement preview = new Gson().toJsonTree(MortarStore.load(draft(directory, series, "mortars.json")));
            for (JsonElement element : preview.getAsJsonArray()) {
                JsonObject mortar = element.getAsJsonObject();
                mortar.addProperty("owner", -1);
                mortar.addProperty("progress", 0);
                mortar.addProperty("contested", false);
                mortar.addProperty("status", "Editor draft / no team score");
            }
            snapshot.put("mortars", preview);
            // The same JSON tree object is stored under both mortars and emplacements, so a change
            // made through one key also shows under the other.
            snapshot.put("emplacements", preview);
            snapshot.put("vehicleSpawns", new Gson().toJsonTree(VehicleSpawnStore.load(draft(directory, series, "vehicle-spawns.json"))));
            return snapshot;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read editor unit definitions", e);
        }
    }

    private EditorArena() {
    }
}
