/*
 * Checks the move of old per-world storage into the config folder next to the world. Migration
 * copies world/warfare and the course file into config/warfare, removes the originals and archives
 * them in config/warfare-legacy. A config/warfare folder that already exists beside legacy storage
 * makes migration fail and keep the legacy folder.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStorageTest {
    @TempDir Path root;

    @Test
    void migrationMovesLegacyStorageAndCoursesIntoConfig() throws IOException {
        var world = root.resolve("world");
        // Legacy layout: map files under world/warfare and courses under world/dronecraft.
        Files.createDirectories(world.resolve("warfare/maps"));
        Files.writeString(world.resolve("warfare/maps/alpha.json"), "{}");
        Files.createDirectories(world.resolve("dronecraft"));
        Files.writeString(world.resolve("dronecraft/courses.json"), "[1]");

        ServerStorage.migrate(world);

        var config = root.resolve("config/warfare");
        // The storage directory is resolved relative to the world's parent folder, not inside the
        // world.
        assertEquals(config, ServerStorage.directory(world));
        assertEquals("{}", Files.readString(config.resolve("maps/alpha.json")));
        assertEquals("[1]", Files.readString(config.resolve("courses.json")));
        assertFalse(Files.exists(world.resolve("warfare")));
        assertFalse(Files.exists(world.resolve("dronecraft/courses.json")));
        try (var archived = Files.list(root.resolve("config/warfare-legacy"))) {
            // Two archived entries, one for the warfare folder and one for the courses file.
            assertEquals(2, archived.count());
        }
    }

    @Test
    void legacyStorageBesideAnUnrelatedConfigIsRefused() throws IOException {
        var world = root.resolve("world");
        Files.createDirectories(world.resolve("warfare"));
        Files.createDirectories(root.resolve("config/warfare"));
        // An existing config/warfare beside legacy storage is refused rather than merged.
        assertThrows(IOException.class, () -> ServerStorage.migrate(world));
        assertTrue(Files.exists(world.resolve("warfare")));
    }
}
