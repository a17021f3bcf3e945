/*
 * Tests battlefield regeneration, map-editor drafts and the search for a safe return position.
 * Regeneration runs on a temp world whose region files are plain text: captureTemplate copies the
 * terrain aside, schedule leaves a request, and prepare on the next launch puts the template back.
 * stage followed by replaceClosed performs the swap and must roll back on failure. recoverTemplate
 * settles a template save cut off half way through its journal. Editor tests send JSON operations
 * to EditorArena and read back the draft, while the return-position tests build small block worlds
 * in memory.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldStoresTest {
    @TempDir Path dir;

    /**
     * The world sits one level below the temp dir, so sibling paths like outside and elsewhere lie
     * outside the world.
     */
    private Path world() {
        return dir.resolve("world");
    }

    private void write(String file, String text) throws IOException {
        Files.createDirectories(world().resolve(file).getParent());
        Files.writeString(world().resolve(file), text);
    }

    private String read(String file) throws IOException {
        return Files.readString(world().resolve(file));
    }

    /**
     * A missing folder yields an empty list rather than an error; names are sorted so the list
     * comparisons hold regardless of directory order.
     */
    private static List<String> names(Path folder) throws IOException {
        if (!Files.exists(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) { return files.map(path -> path.getFileName().toString()).sorted().toList(); }
    }

    @Test
    void capturedTemplateIsRestoredOnTheNextLaunch() throws IOException {
        write("region/r.0.0.mca", "saved terrain");
        write("entities/r.0.0.mca", "mobs");
        // A nested entities folder inside region checks that entity data is skipped even there.
        write("region/entities/r.0.0.mca", "nested mobs");
        Path template = WorldCycleStore.captureTemplate(world());
        assertEquals(Battlefields.template(world()), template);
        assertEquals(List.of("r.0.0.mca"), names(template.resolve("region")), "entity data is not part of a template");

        // Mimics play after the capture: one chunk is altered and one new chunk appears.
        write("region/r.0.0.mca", "battle damage");
        write("region/r.1.0.mca", "new chunk");
        var overworld = new MortarStore.Point("m1", "minecraft:overworld", 0, 64, 0, 0, 60, 100);
        var nether = new MortarStore.Point("m2", "minecraft:the_nether", 0, 64, 0, 0, 60, 100);
        // Both mortars share one entity id; the damaged one is in the regenerated dimension and
        // the other is not.
        overworld.entity = nether.entity = UUID.randomUUID();
        overworld.health = 5;
        MortarStore.save(Battlefields.configuration(world(), "mortars.json"), List.of(overworld, nether));
        WorldCycleStore.schedule(world());

        // prepare puts back the captured chunk, drops the new one and the entities folder, and
        // clears the request.
        WorldCycleStore.prepare(world());
        assertEquals("saved terrain", read("region/r.0.0.mca"));
        assertEquals(List.of("r.0.0.mca"), names(world().resolve("region")));
        assertFalse(Files.exists(world().resolve("entities")) || Files.exists(WorldCycleStore.request(world())));
        assertEquals(List.of(), names(WorldCycleStore.storage(world())), "no stage or transaction is left");
        var mortars = MortarStore.load(Battlefields.configuration(world(), "mortars.json"));
        // The regenerated mortar gets full health of 100 and forgets its entity, since the terrain
        // it stood on was reset.
        assertEquals(List.of(100f, true), List.of(mortars.get(0).health, mortars.get(0).entity == null));
        assertNotNull(mortars.get(1).entity, "other dimensions are not regenerated");

        WorldCycleStore.captureTemplate(world());
        // A second capture keeps exactly one backup, the template it replaced.
        assertEquals(1, names(template.resolveSibling("backups")).size(), "the previous template is kept as a backup");
    }

    @Test
    void missingOrUnusableTemplatesLeaveTheLiveWorldAlone() throws IOException {
        write("region/r.0.0.mca", "live");
        WorldCycleStore.schedule(world());
        // With no template, prepare fails with this message prefix and leaves the live file as it
        // was.
        assertTrue(assertThrows(IOException.class, () -> WorldCycleStore.prepare(world())).getMessage().startsWith("Battlefield template is missing"));
        assertEquals("live", read("region/r.0.0.mca"));
        assertTrue(Files.exists(WorldCycleStore.request(world())), "the regeneration is retried on the next launch");

        Path template = WorldCycleStore.captureTemplate(world());
        Files.delete(world().resolve("region/r.0.0.mca"));
        // With the region folder gone there is nothing to capture, so the next capture fails and
        // the earlier template must survive it.
        Files.delete(world().resolve("region"));
        assertThrows(IOException.class, () -> WorldCycleStore.captureTemplate(world()));
        assertEquals("live", Files.readString(template.resolve("region/r.0.0.mca")));

        // The link points outside the world and its target need not exist; staging refuses it and
        // leaves storage empty.
        Files.createSymbolicLink(template.resolve("region/r.9.9.mca"), dir.resolve("outside"));
        assertThrows(IOException.class, () -> WorldCycleStore.stage(world()));
        assertEquals(List.of(), names(WorldCycleStore.storage(world())));
    }

    @Test
    void interruptedTemplateSavesAreSettled() throws IOException {
        write("region/r.0.0.mca", "old");
        Path template = WorldCycleStore.captureTemplate(world()), store = template.getParent();
        write("region/r.0.0.mca", "new");
        // The hook receives the name of each capture step; failing at publish checks that the old
        // template stays and no stage folder is left.
        assertThrows(IOException.class, () -> WorldCycleStore.captureTemplate(world(), step -> {
            if (step.equals("publish")) throw new IOException("disk full");
        }));
        assertEquals("old", Files.readString(template.resolve("region/r.0.0.mca")));
        assertEquals(List.of("backups", "battlefield-template"), names(store));

        // A crash after the old template went to backups and before the new one was published.
        String stage = "template-capture-" + UUID.randomUUID(), previous = "template-" + UUID.randomUUID();
        // The journal names the stage and the backup; recovery brings the backup back as the
        // template and leaves only backups and the template.
        Files.move(template, store.resolve("backups").resolve(previous));
        Files.createDirectories(store.resolve(stage));
        var journal = new JsonObject();
        journal.addProperty("stage", stage);
        journal.addProperty("previous", previous);
        Files.writeString(store.resolve("template-replacement.json"), journal.toString());
        WorldCycleStore.recoverTemplate(world());
        assertEquals("old", Files.readString(template.resolve("region/r.0.0.mca")));
        assertEquals(List.of("backups", "battlefield-template"), names(store));

        // A stage path that climbs out of the store is refused, and the journal is kept.
        journal.addProperty("stage", "../../../outside");
        Files.writeString(store.resolve("template-replacement.json"), journal.toString());
        assertThrows(IOException.class, () -> WorldCycleStore.recoverTemplate(world()));
        assertTrue(Files.exists(store.resolve("template-replacement.json")));
    }

    @Test
    void failedSwapRollsBackAndItsStageIsNotUsedAgain() throws IOException {
        write("region/r.0.0.mca", "template");
        write("poi/r.0.0.mca", "template poi");
        WorldCycleStore.captureTemplate(world());
        write("region/r.0.0.mca", "live");
        Path stage = WorldCycleStore.stage(world());

        // Failing at the poi step must roll back the region file already swapped, so the live
        // world keeps its own region and poi content.
        assertThrows(IOException.class, () -> WorldCycleStore.replaceClosed(world(), stage, step -> {
            if (step.equals("poi")) throw new IOException("locked");
        }));
        assertEquals(List.of("live", "template poi"), List.of(read("region/r.0.0.mca"), read("poi/r.0.0.mca")));
        // A stage that was used once is refused, even though its swap rolled back.
        assertThrows(IOException.class, () -> WorldCycleStore.replaceClosed(world(), stage));
        assertEquals("live", read("region/r.0.0.mca"));
        Path stray = Files.createDirectories(dir.resolve("elsewhere"));
        Files.writeString(stray.resolve("ready"), "");
        // A folder outside storage is refused even when it holds a ready file.
        assertThrows(IOException.class, () -> WorldCycleStore.replaceClosed(world(), stray));
    }

    /**
     * Wraps the fields in an operation object and applies it to the map named canyon.
     */
    private void edit(String json) {
        EditorArena.edit(world(), "canyon", JsonParser.parseString("{\"operation\":" + json + "}").getAsJsonObject());
    }

    @Test
    void arenaEditsGoToTheMapsDraft() throws IOException {
        Path published = Battlefields.configuration(world(), "canyon", "arena.json");
        Files.createDirectories(published.getParent());
        String original = "{\"zones\":[{\"name\":\"A\",\"radius\":20,\"position\":[0,64,0]}]}";
        Files.writeString(published, original);

        // The padded name is trimmed, so the later delete of B finds it.
        edit("\"zone-save\",\"name\":\" B \",\"radius\":15,\"x\":10,\"y\":70,\"z\":-4");
        // The rename gives no radius, and the snapshot shows the old radius of 20 kept.
        edit("\"zone-save\",\"original\":\"A\",\"name\":\"Alpha\",\"x\":1,\"y\":65,\"z\":2");
        edit("\"spawn-save\",\"team\":1,\"x\":100,\"y\":70,\"z\":-5");
        edit("\"zone-delete\",\"name\":\"B\"");
        String mortar = "\"mortar-save\",\"name\":\"m1\",\"x\":%d,\"y\":64,\"z\":0,\"yaw\":90,\"maxHealth\":100";
        // Saving m1 twice moves it from x 10 to x 30, leaving one mortar; regenSeconds reads back
        // as 120 though no edit gave it.
        edit(mortar.formatted(10));
        edit(mortar.formatted(30));

        assertEquals(original, Files.readString(published), "the published arena changes only when the map is saved");
        var snapshot = EditorArena.snapshot(world(), "canyon");
        // A new zone snapshot has owner -1, progress 0 and is not contested.
        assertEquals(List.of(Map.of("name", "Alpha", "x", 1.0, "y", 65.0, "z", 2.0, "owner", -1, "progress", 0,
                "contested", false, "radius", 20.0)), snapshot.get("zones"), "a renamed zone keeps its radius");
        assertEquals(List.of(Map.of("name", TeamNames.DEFAULT.name(1), "team", 1, "x", 100.0, "y", 70.0, "z", -5.0)), snapshot.get("spawns"));
        var mortars = MortarStore.load(Battlefields.configuration(world(), "canyon", "editor/mortars.json"));
        assertEquals(List.of(1, 30.0, 120), List.of(mortars.size(), mortars.get(0).x, mortars.get(0).regenSeconds), "saving a name again moves it");
        // m2 at x 31 is 1 block from m1 at x 30, too close to be placed.
        assertThrows(IllegalArgumentException.class, () -> edit(mortar.formatted(31).replace("m1", "m2")), "4 blocks apart");
        // Deleting m2 fails, which shows the refused save stored nothing.
        assertThrows(IllegalArgumentException.class, () -> edit("\"mortar-delete\",\"name\":\"m2\""));
    }

    @Test
    void badArenaEditsAreRefusedWithoutWriting() throws IOException {
        var zones = new StringBuilder("{\"zones\":[");
        // Z0 to Z63 fill the draft to the 64 zone limit, so any new zone is refused.
        for (int i = 0; i < 64; i++) zones.append(i == 0 ? "" : ",").append("{\"name\":\"Z").append(i).append("\",\"position\":[0,64,0]}");
        Path draft = Battlefields.configuration(world(), "canyon", "editor/arena.json");
        Files.createDirectories(draft.getParent());
        Files.writeString(draft, zones + "]}");
        String before = Files.readString(draft), at = ",\"x\":0,\"y\":64,\"z\":0";
        // Each operation maps to its exact error: a rename onto Z2, a rename of a zone that is
        // absent, height 320, team 2, and deleting an unknown zone.
        var refused = Map.of(
                "\"zone-save\",\"name\":\"New\"" + at, "Maximum 64 zones",
                "\"zone-save\",\"original\":\"Z1\",\"name\":\"Z2\"" + at, "Duplicate zone name",
                "\"zone-save\",\"original\":\"Gone\",\"name\":\"Z\"" + at, "Zone no longer exists",
                "\"spawn-save\",\"team\":0,\"x\":0,\"y\":320,\"z\":0", "Position outside world bounds",
                "\"spawn-save\",\"team\":2" + at, "Invalid team",
                "\"zone-delete\",\"name\":\"Nope\"", "Unknown zone");
        for (var entry : refused.entrySet())
            assertEquals(entry.getValue(), assertThrows(IllegalArgumentException.class, () -> edit(entry.getKey())).getMessage(), entry.getKey());
        // All six refusals leave the draft byte for byte unchanged.
        assertEquals(before, Files.readString(draft));
    }

    /**
     * Lays a 7 by 7 floor at y 63 from -3 to 3, then places the given block at each listed
     * position.
     */
    private static ServerLevel level(int[][] blocks, Block block) {
        var level = new ServerLevel(new MinecraftServer(), Level.f_46428_);
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        for (int[] pos : blocks) level.m_7731_(new BlockPos(pos[0], pos[1], pos[2]), block.m_49966_(), 3);
        return level;
    }

    /**
     * Each call uses a new player in the given level.
     */
    private static Vec3 find(ServerLevel level, double x, double y, double z, boolean water) {
        return WorldReturnPosition.find(level, new ServerPlayer(level.m_7654_(), level, UUID.randomUUID(), "Alex"), new Vec3(x, y, z), water);
    }

    @Test
    void returnPositionIsTheNearestSafeStandingSpot() {
        var flat = level(new int[0][], Blocks.f_50069_);
        // A spot over solid floor snaps to the block centre, 0.3 and 0.7 becoming 0.5.
        assertEquals(new Vec3(0.5, 64, 0.5), find(flat, 0.3, 64, 0.7, false));
        // From y 66 the search finds the standing height 64 just above the floor at 63.
        assertEquals(new Vec3(0.5, 64, 0.5), find(flat, 0.5, 66, 0.5, false), "the nearest height with ground below");
        var pillar = new int[40][];
        for (int y = 0; y < 40; y++) pillar[y] = new int[]{0, 64 + y, 0};
        // The pillar fills column 0 from y 64 up to 103, so the result moves to the neighbouring
        // column at -0.5.
        assertEquals(new Vec3(-0.5, 64, -0.5), find(level(pillar, Blocks.f_50069_), 0.5, 64, 0.5, false), "inside a tall pillar");
        assertEquals(new Vec3(-0.5, 64, -0.5), find(level(new int[][]{{0, 63, 0}}, Blocks.f_50450_), 0.5, 64, 0.5, false), "never onto magma");

        // x 500 is far beyond the 7 by 7 floor; with the last flag false no spot is found, and
        // with it true the requested centre is returned.
        assertNull(find(flat, 500.5, 64, 500.5, false), "no ground within reach");
        assertEquals(new Vec3(500.5, 64, 500.5), find(flat, 500.5, 64, 500.5, true));
        // NaN and a coordinate of 30 million give null even with the flag set.
        assertNull(find(flat, Double.NaN, 64, 0, true));
        assertNull(find(flat, 30_000_000, 64, 0, true));
    }
}
