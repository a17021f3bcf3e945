/*
 * Reads arena.json into a fresh list of zones and a two-slot spawn array, and swaps them into the
 * Warfare instance's live state only after the whole file has parsed. A bad file therefore leaves
 * the old arena in place. Loading also pulls the active map's regions and team names from that
 * map's own folder. Saving rebuilds the JSON from the live state and writes it through
 * Battlefields.write. Positions are three-number arrays, and reading rejects non-finite values.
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
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * The live arena of the active battlefield (team spawns and capture zones) in {@code arena.json},
 * in the same shape as the editor drafts: {@code {"zones":[{"name","radius","position":[x,y,z]}],
 * "spawn0":[x,y,z],"spawn1":[x,y,z]}}.
 */
final class Arena {
    /** Replaces the live zones and spawns, and applies the active map's regions and team names. */
    static void load(Warfare warfare, MinecraftServer server) {
        Path root = server.m_129843_(LevelResource.f_78182_);
        Path file = Battlefields.configuration(root, "arena.json");
        List<Warfare.Zone> zones = new ArrayList<>();
        Vec3[] spawns = new Vec3[2];
        try {
            // A missing file is not an error: it yields no zones and two null spawns, which then
            // clear the live arena below.
            if (Files.exists(file)) {
                JsonObject arena = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (arena.has("zones")) for (JsonElement element : arena.getAsJsonArray("zones")) {
                    JsonObject zone = element.getAsJsonObject();
                    Warfare.Zone loaded = new Warfare.Zone(zone.get("name").getAsString(), position(zone.getAsJsonArray("position")));
                    loaded.radius = ZoneSize.read(zone, 12);
                    zones.add(loaded);
                }
                // Only spawn0 and spawn1 are read; an absent key leaves that team's spawn null.
                for (int team = 0; team < 2; team++)
                    if (arena.has("spawn" + team)) spawns[team] = position(arena.getAsJsonArray("spawn" + team));
            }
        } catch (IOException | RuntimeException e) {
            // Malformed JSON, a missing name or a short position array surface as runtime
            // exceptions and are wrapped here along with read failures.
            throw new IllegalStateException("Cannot load battlefield arena", e);
        }
        // The live state changes only after parsing has succeeded, so any exception above leaves
        // the previous zones and spawns untouched.
        warfare.scoringZones().clear();
        warfare.scoringZones().addAll(zones);
        // Copies into the array that arenaSpawns returns, which needs room for both teams.
        System.arraycopy(spawns, 0, warfare.arenaSpawns(), 0, 2);
        String map = Battlefields.activeId(root);
        // Regions and team names come from the active map's folder, not from the live storage
        // root.
        warfare.matchRegions = MapRegions.load(Battlefields.configuration(root, map, "regions.json"));
        warfare.applyTeamNames(TeamNames.read(Battlefields.configuration(root, map, "teams.json")));
    }

    /** Writes the whole live arena; a failure is unchecked so callers can roll back their edit. */
    static void save(Warfare warfare, MinecraftServer server) {
        JsonObject arena = new JsonObject();
        JsonArray zones = new JsonArray();
        for (Warfare.Zone zone : warfare.scoringZones()) {
            JsonObject saved = new JsonObject();
            saved.addProperty("name", zone.name);
            saved.addProperty("radius", zone.radius);
            saved.add("position", array(zone.pos));
            zones.add(saved);
        }
        arena.add("zones", zones);
        Vec3[] spawns = warfare.arenaSpawns();
        // A null spawn is left out rather than written, so the next load reads it back as null.
        for (int team = 0; team < 2; team++) if (spawns[team] != null) arena.add("spawn" + team, array(spawns[team]));
        try {
            Battlefields.write(Battlefields.configuration(server.m_129843_(LevelResource.f_78182_), "arena.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(arena));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save battlefield arena", e);
        }
    }

    private static Vec3 position(JsonArray array) {
        double[] values = {array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
        // For example, [1, NaN, 3] is rejected here instead of becoming a position.
        if (Arrays.stream(values).anyMatch(value -> !Double.isFinite(value))) throw new IllegalArgumentException("Invalid arena position");
        return new Vec3(values[0], values[1], values[2]);
    }

    private static JsonArray array(Vec3 position) {
        JsonArray array = new JsonArray();
        array.add(position.f_82479_);
        array.add(position.f_82480_);
        array.add(position.f_82481_);
        return array;
    }

    private Arena() {
    }
}
