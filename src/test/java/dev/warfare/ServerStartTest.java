package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in dedicated server with the mod in its own JVM, runs a console command, stops. */
class ServerStartTest {
    @TempDir Path dir;

    @Test
    void consoleCommandReachesTheModAndStopEndsTheServer() throws Exception {
        try (var server = new ServerRun(dir)) {
            server.send("warfare admin bots 2");
            // Setting 2 without a team name applies to both teams.
            server.await("Bot limits: Russia 2, Ukraine 2");
            assertEquals(0, server.stop(), server.output());
            assertTrue(server.output().contains("Server stopped"), server.output());
            // Any "Exception" in the output fails the test, even when the exit code is 0.
            assertFalse(server.output().contains("Exception"), server.output());
        }
        // The log file under the run folder must hold the same line after the server stops.
        assertTrue(Files.readString(dir.resolve("logs/latest.log")).contains("Bot limits: Russia 2, Ukraine 2"));
    }

    @Test
    void adminCommandsOnAnUnreadyWorldAnswerInsteadOfThrowing() throws Exception {
        try (var server = new ServerRun(dir)) {
            // Each await searches only after the previous match, so the replies must arrive in
            // this order.
            server.send("warfare admin maps voting false").await("Unknown map");
            server.send("warfare admin savebackup").await("Regeneration backup saved");
            // The arena file is never written here, so the test-bot command answers with what the
            // arena needs.
            server.send("warfare admin testbots").await("Arena needs two spawns 64 blocks apart and a capture zone.");
            // The lone "@Ann" line is sent before the mortar is set.
            server.send("@Ann", "warfare admin mortar set m1 10 64 10 30 100").await("Saved mortar m1");
            server.send("warfare admin mortar list").await("m1 / mortar");
            server.send("warfare admin mortar remove m1").await("Removed emplacement m1");
            assertEquals(0, server.stop(), server.output());
            assertFalse(server.output().contains("Exception"), server.output());
        }
    }
}
