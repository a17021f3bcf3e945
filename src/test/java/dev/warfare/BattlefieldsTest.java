/*
 * Drives the map catalogue kept under a temporary world folder: creating void maps, editing them,
 * capturing editor terrain as a template, publishing and configuring them, choosing the live map,
 * saving regions, importing uploads, and refusing bad ids, busy deletion and a 33rd map. A second
 * Battlefields over the same folder often re-reads the state to show it reached disk.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BattlefieldsTest {
    @TempDir Path folder;

    private Path world() {
        return folder.resolve("world");
    }

    /** A void map built in the editor: draft arena, captured editor terrain, published drafts. */
    private void buildReadyMap(Battlefields battlefields, String id) throws IOException {
        // The map must exist before the editor saves into it, the empty region file is in the
        // editor folder before captureEditorTemplate runs, and publishing comes after both spawns
        // and the zone are saved.
        battlefields.createVoid(id, "Map " + id);
        // Team 0 spawns at x 0, team 1 at x 100 and the Bridge zone sits at x 50, all at y 64, z
        // 0.
        EditorArena.edit(world(), id, request("spawn-save", "team", 0, 0));
        EditorArena.edit(world(), id, request("spawn-save", "team", 1, 100));
        EditorArena.edit(world(), id, request("zone-save", "name", "Bridge", 50));
        Path editor = BattlefieldEditor.folder(world(), id);
        Files.createDirectories(editor.resolve("region"));
        Files.write(editor.resolve("region/r.0.0.mca"), new byte[0]);
        WorldCycleStore.captureEditorTemplate(world(), editor, id);
        Battlefields.publishEditorSettings(world(), id);
    }

    /**
     * Number values are stored as numbers and anything else is cast to String; y and z are always
     * 64 and 0.
     */
    private static JsonObject request(String operation, String key, Object value, double x) {
        var request = new JsonObject();
        request.addProperty("operation", operation);
        if (value instanceof Number number) request.addProperty(key, number); else request.addProperty(key, (String) value);
        request.addProperty("x", x);
        request.addProperty("y", 64);
        request.addProperty("z", 0);
        return request;
    }

    @Test
    void createdMapBecomesEligibleOnceConfigured() throws IOException {
        var battlefields = new Battlefields(world());
        buildReadyMap(battlefields, "alpha");
        assertTrue(battlefields.ready("alpha"));
        assertTrue(battlefields.eligible().isEmpty(), "a new void map starts disabled");

        // The fresh instance below lists alpha with its new name and flag true, so configure
        // persisted it; voting stays false.
        battlefields.configure("alpha", "Alpha Valley", true, false);

        var reloaded = new Battlefields(world());
        assertEquals(List.of(new Battlefields.MapInfo("alpha", "Alpha Valley", true)), reloaded.eligible());
        assertFalse(reloaded.voting);
    }

    @Test
    void selectedWinnerBecomesTheActiveMapAndItsSettingsGoLive() throws IOException {
        var battlefields = new Battlefields(world());
        buildReadyMap(battlefields, "alpha");
        buildReadyMap(battlefields, "bravo");
        battlefields.configure("bravo", "Bravo", true, true);
        // The ballot offers the eligible maps; its winner is selected.
        String winner = battlefields.eligible().get(0).id();

        // Only bravo was configured, so it is the sole eligible map and the winner; after
        // applyPublished it is the active id, the live template lies in its template store and the
        // live arena.json is ready.
        battlefields.select(winner);
        Battlefields.applyPublished(world());

        assertEquals("bravo", Battlefields.activeId(world()));
        assertEquals(Battlefields.templateStore(world(), "bravo").resolve("battlefield-template"), Battlefields.template(world()));
        assertTrue(Battlefields.arenaReady(Battlefields.configuration(world(), "arena.json")));
    }

    @Test
    void regionsSaveAndLoadWithTheMap() throws IOException {
        var battlefields = new Battlefields(world());
        battlefields.createVoid("alpha", "Alpha");
        Path file = Battlefields.configuration(world(), "alpha", "regions.json");
        // put returns the set with River added, and that set is saved; River spans x and z 0 to 10
        // and y 0 to 100 for red, so (5, 64, 5) counts for red but not green.
        var regions = MapRegions.load(file).put(new MapRegions.Region("River", "red", 0, 0, 0, 10, 100, 10));

        MapRegions.save(file, regions);

        var loaded = MapRegions.load(file);
        assertEquals(regions, loaded);
        assertTrue(loaded.contains("red", 5, 64, 5));
        assertFalse(loaded.contains("green", 5, 64, 5));
    }

    @Test
    void uploadedWorldImportsAsDisabledMapWithItsTerrain() throws IOException {
        Path terrain = folder.resolve("upload/terrain");
        Files.createDirectories(terrain.resolve("region"));
        Files.write(terrain.resolve("region/r.0.0.mca"), new byte[0]);
        var battlefields = new Battlefields(world());

        // The import reports the map disabled, copies its region file into its template store, and
        // a reloaded catalogue knows the id.
        var imported = battlefields.importWorld(new WorldUploads.Prepared("canyon", "Canyon", terrain, 0, 64, 0, 0));

        assertEquals(new Battlefields.MapInfo("canyon", "Canyon", false), imported);
        assertTrue(Files.exists(Battlefields.templateStore(world(), "canyon").resolve("battlefield-template/region/r.0.0.mca")));
        assertTrue(new Battlefields(world()).maps.containsKey("canyon"));
    }

    @Test
    void invalidMapIdIsRefused() {
        // '../Bad' mixes dots, a slash and capitals, and is refused.
        assertThrows(IllegalArgumentException.class, () -> new Battlefields(world()).createVoid("../Bad", "Bad"));
    }

    @Test
    void deletingWhileMapWorkIsBusyIsRefused() {
        // One busy flag, the first of six, is enough to refuse deletion.
        assertThrows(IllegalArgumentException.class,
                () -> Battlefields.requireDeleteIdle(true, false, false, false, false, false));
    }

    @Test
    void the33rdMapIsRefused() throws IOException {
        var battlefields = new Battlefields(world());
        // Thirty-two maps fill the catalogue; the 33rd throws with that exact message.
        for (int i = 0; i < 32; i++) battlefields.createVoid("map" + i, "Map " + i);
        var error = assertThrows(IllegalArgumentException.class, () -> battlefields.createVoid("map32", "Map 32"));
        assertEquals("Maximum 32 maps", error.getMessage());
    }
}
