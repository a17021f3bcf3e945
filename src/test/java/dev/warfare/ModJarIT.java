package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs after packaging: the built jar is the one the admin panel offers for download, and carries the SQLite driver; the start
 * runs the mod from it, whose version check asks the configured metadata server.
 */
class ModJarIT {
    @TempDir Path dir;

    @Test
    void builtJarIsAcceptedAsTheModDownload() throws Exception {
        // The jar path comes from the warfare.jar system property, with the usual target output as
        // the fallback.
        var built = Path.of(System.getProperty("warfare.jar", "target/warfare-1.0.0.jar"));
        var jar = Files.copy(built, dir.resolve(built.getFileName()));
        // A decoy whose name carries a higher version but whose content is no zip; the assertions
        // expect resolve to pass over it.
        Files.writeString(dir.resolve("warfare-9.0.0.jar"), "not a jar");

        // The path handed to resolve does not exist in the folder; the test expects the copied
        // 1.0.0 jar back, not this name.
        var artifact = new ModDownloads().resolve(dir.resolve("warfare-0.1.jar"), "1.0");
        assertEquals(jar, artifact.path());
        assertEquals("1.0.0", artifact.version());
        // The inspected artifact must report the same byte count as the jar on disk.
        assertEquals(Files.size(built), ModArtifact.inspect(artifact.path(), artifact.version()).size());
        try (var zip = new ZipFile(built.toFile())) {
            assertNull(zip.getEntry("net/minecraft/server/Main.class"));
            assertNotNull(zip.getEntry("org/sqlite/JDBC.class"), "the SQLite driver a Forge server lacks");
        }
    }

    @Test
    void startOnThePackagedJarRunsTheVersionCheck() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the config file is
        // written.
        var metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        metadata.createContext("/download/version", exchange -> {
            byte[] body = ("{\"version\":\"9.9.9\",\"sha256\":\"" + "0".repeat(64) + "\",\"size\":1}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        metadata.start();
        Files.createDirectories(dir.resolve("config"));
        // The client reads this properties file under the run folder's config directory, so it
        // must exist before the server starts.
        Files.writeString(dir.resolve("config/warfare-client-update.properties"),
                "metadataUrl=http://127.0.0.1:" + metadata.getAddress().getPort() + "/download/version\n");
        String jar = System.getProperty("warfare.jar", "target/warfare-1.0.0.jar");
        try (var run = new ServerRun(jar + File.pathSeparator + "target/classes" + File.pathSeparator + ServerRun.classPath(), dir, "client")) {
            // The toast text pairs the jar's own version with the 9.9.9 the local server answers.
            run.await("client: toast Warfare update available / Installed 1.0.0 \u2022 Latest 9.9.9");
            assertEquals(0, run.stop(), run.output());
        } finally {
            // Stopped in finally so the port is freed even when the await or the stop assertion
            // fails.
            metadata.stop(0);
        }
    }
}
