package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs after packaging: the built jar is the one the admin panel offers for download, and carries the SQLite driver. */
class ModJarIT {
    @TempDir Path dir;

    @Test
    void builtJarIsAcceptedAsTheModDownload() throws Exception {
        var built = Path.of(System.getProperty("warfare.jar", "target/warfare-1.0.0.jar"));
        var jar = Files.copy(built, dir.resolve(built.getFileName()));
        Files.writeString(dir.resolve("warfare-9.0.0.jar"), "not a jar");

        var artifact = new ModDownloads().resolve(dir.resolve("warfare-0.1.jar"), "1.0");
        assertEquals(jar, artifact.path());
        assertEquals("1.0.0", artifact.version());
        assertEquals(Files.size(built), ModArtifact.inspect(artifact.path(), artifact.version()).size());
        try (var zip = new ZipFile(built.toFile())) {
            assertNull(zip.getEntry("net/minecraft/server/Main.class"));
            assertNotNull(zip.getEntry("org/sqlite/JDBC.class"), "the SQLite driver a Forge server lacks");
        }
    }
}
