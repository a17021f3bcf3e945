package dev.warfare;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** The stand-in server started as README says, in its own JVM (the host's statics stay apart), fed lines and read as it runs. */
final class ServerRun implements AutoCloseable {
    private final Process process;
    private final OutputStream input;
    /**
     * StringBuffer is synchronized, because the reader thread appends while the test thread
     * searches and copies.
     */
    private final StringBuffer output = new StringBuffer();
    /**
     * This holds the offset just past the last awaited match. Each await searches only after it,
     * so repeated texts are matched in order.
     */
    private int seen;

    /** Starts {@code net.minecraft.server.Main dir args...} with the web panel off. */
    ServerRun(Path dir, String... args) throws IOException {
        this(classPath(), dir, args);
    }

    /** The same on that class path. */
    ServerRun(String classPath, Path dir, String... args) throws IOException {
        Files.createDirectories(dir.resolve("config/warfare"));
        // The file is written only when absent, so a test can supply its own panel settings
        // beforehand.
        if (!Files.exists(dir.resolve("config/warfare/admin-web.properties")))
            Files.writeString(dir.resolve("config/warfare/admin-web.properties"), "enabled=false\n");
        // The child uses the java binary of the running JVM, so both run on the same runtime.
        var command = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "net.minecraft.server.Main", dir.toString()));
        command.addAll(java.util.List.of(args));
        // Stderr is merged into stdout, so one reader sees everything and the child cannot block
        // on an unread stderr pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = process.getOutputStream();
        Thread reader = new Thread(() -> {
            try (var in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The thread is a daemon, so a reader still blocked on the stream never keeps the test JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** The tests' class path. */
    static String classPath() {
        // Surefire sets this property; outside Surefire the JVM's own class path is used.
        return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    }

    /** A live arena for the first match: Russia's base at x -100, Ukraine's at x 100, zone Alpha between. */
    static void arena(Path dir) throws IOException {
        Files.createDirectories(dir.resolve("config/warfare"));
        Files.writeString(dir.resolve("config/warfare/arena.json"), "{\"zones\":[{\"name\":\"Alpha\",\"radius\":8,"
                + "\"position\":[0,64,0]}],\"spawn0\":[-100,64,0],\"spawn1\":[100,64,0]}");
    }

    /** The default battlefield's regions (JSON list of named boxes of type green or red). */
    static void regions(Path dir, String json) throws IOException {
        Files.createDirectories(dir.resolve("config/warfare/battlefields/default"));
        Files.writeString(dir.resolve("config/warfare/battlefields/default/regions.json"), json);
    }

    /** Sends input lines. */
    ServerRun send(String... lines) throws IOException {
        for (String line : lines) input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
        return this;
    }

    /** Waits (30 s at most) until the output after the last awaited text holds this text; returns the output up to and with it. */
    String await(String text) throws InterruptedException {
        // nanoTime is monotonic, so wall-clock changes cannot stretch or cut the 30 s limit.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            int at = output.indexOf(text, seen);
            if (at >= 0) {
                seen = at + text.length();
                // The returned output starts at the beginning, not at the previous match, so
                // callers can match patterns across earlier lines.
                return output.substring(0, seen);
            }
            // Once the process has died without printing the text, the wait fails at once instead
            // of running the full 30 s.
            if (!process.isAlive() && output.indexOf(text, seen) < 0) break;
            Thread.sleep(20);
        }
        throw new AssertionError("No \"" + text + "\" in:\n" + output);
    }

    /** Everything printed so far. */
    String output() {
        return output.toString();
    }

    /** Sends "stop" and waits for the exit; returns the exit code. */
    int stop() throws IOException, InterruptedException {
        if (process.isAlive()) {
            send("stop");
            // Closing stdin after "stop" gives the server end of input.
            input.close();
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) throw new AssertionError("Server did not stop:\n" + output);
        // The pause gives the reader thread time to append the last output before callers inspect
        // it.
        Thread.sleep(100);
        return process.exitValue();
    }

    @Override
    public void close() {
        // Forcibly ends a server that a failed assertion left running.
        process.destroyForcibly();
    }
}
