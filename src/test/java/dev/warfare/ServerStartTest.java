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
            server.await("Bot limits: Russia 2, Ukraine 2");
            assertEquals(0, server.stop(), server.output());
            assertTrue(server.output().contains("Server stopped"), server.output());
            assertFalse(server.output().contains("Exception"), server.output());
        }
        assertTrue(Files.readString(dir.resolve("logs/latest.log")).contains("Bot limits: Russia 2, Ukraine 2"));
    }
}
