package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in dedicated server with the mod in its own JVM (the host's statics stay apart), runs a console command, stops. */
class ServerStartTest {
    @TempDir Path dir;

    @Test
    void consoleCommandReachesTheModAndStopEndsTheServer() throws Exception {
        Files.createDirectories(dir.resolve("config/warfare"));
        Files.writeString(dir.resolve("config/warfare/admin-web.properties"), "enabled=false\n");
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "net.minecraft.server.Main", dir.toString()).redirectErrorStream(true).start();
        var read = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        boolean stopped;
        try (var input = server.getOutputStream()) {
            input.write("warfare admin bots 2\nstop\n".getBytes(StandardCharsets.UTF_8));
            input.close();
            stopped = server.waitFor(60, TimeUnit.SECONDS);
        } finally {
            server.destroyForcibly();
        }
        String output = read.get(10, TimeUnit.SECONDS);
        assertTrue(stopped, output);
        assertEquals(0, server.exitValue(), output);
        assertTrue(output.contains("Bot limits: Russia 2, Ukraine 2"), output);
        assertTrue(output.contains("Server stopped"), output);
        assertFalse(output.contains("Exception"), output);
        assertTrue(Files.readString(dir.resolve("logs/latest.log")).contains("Bot limits: Russia 2, Ukraine 2"));
    }
}
