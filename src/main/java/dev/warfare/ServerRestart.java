/*
 * Arranges a graceful relaunch of a Minecraft server running in a GNU screen session: a detached
 * shell helper waits for this JVM's process to exit, then types the launch command into window 0
 * of that session. Settings come from server-restart.properties, written with defaults on first
 * use, and are validated at construction and again in prepare(), both on one daemon worker thread.
 * The requested flag allows one queued restart at a time; a failed prepare or cancel() clears it.
 * available() is true only after validation succeeded and while nothing is queued and the object
 * is open.
 */
package dev.warfare;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Privileged-free relauncher: waits for Minecraft to exit, then enters an existing GNU screen. */
final class ServerRestart implements AutoCloseable {
    /** Persisted explicit relaunch policy; no crash or unexpected-exit restart exists. */
    record Settings(boolean enabled, String screen, String script) {
        /**
         * Both names must start with a letter or digit and contain only letters, digits, '_', '.'
         * and '-', so neither can begin with '-' or contain a slash; the script must end in .sh.
         */
        Settings {
            if (screen == null || !screen.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}") ||
                    script == null || !script.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,79}\\.sh"))
                throw new IllegalArgumentException("Invalid server restart screen or script");
        }
    }
    private final Path root, config;
    /**
     * A single thread runs tasks in submission order, so prepare never overlaps the initial
     * validation.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        var thread = new Thread(r, "warfare-server-restart"); thread.setDaemon(true); return thread;
    });
    private final AtomicBoolean requested = new AtomicBoolean();
    private volatile boolean available, closed;
    private volatile String status = "Checking restart support";
    private volatile Process helper;

    ServerRestart(Path root, Path configurationDirectory) {
        this.root = root.toAbsolutePath().normalize();
        this.config = configurationDirectory;
        // Validation can wait up to 2 s on screen, so it runs on the worker; until it succeeds
        // available() stays false and status keeps its initial text.
        worker.execute(() -> {
            try { validate(settings()); available = true; status = "Ready"; }
            catch (Exception e) { status = e.getMessage() == null ? "Server restart unavailable" : e.getMessage(); }
        });
    }

    boolean available() { return available && !requested.get() && !closed; }
    String status() { return status; }

    /** Start the helper that relaunches the server once this process has exited. */
    CompletableFuture<Void> prepare() {
        // compareAndSet lets only one caller claim the restart; a losing or post-close call gets a
        // failed future without changing state.
        if (closed || !requested.compareAndSet(false, true))
            return CompletableFuture.failedFuture(new IllegalArgumentException("A server restart is already queued"));
        return CompletableFuture.runAsync(() -> {
            try {
                var settings = settings(); validate(settings);
                var input = command(root, settings);
                var script = helperScript();
                // The script is the -c text and the values are positional parameters ($0 label, $1
                // this JVM's pid, $2 screen name, $3 text to type), so none is parsed as code by
                // the outer shell.
                helper = new ProcessBuilder("/bin/sh", "-c", script, "warfare-server-restart",
                        Long.toString(ProcessHandle.current().pid()), settings.screen(), input)
                        .redirectInput(ProcessBuilder.Redirect.from(Path.of("/dev/null").toFile()))
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(config.resolve("server-restart.log").toFile()))
                        .redirectErrorStream(true).start();
                // A helper that exits right away cannot be waiting for the server to stop.
                if (helper.waitFor(200, TimeUnit.MILLISECONDS))
                    throw new IllegalArgumentException("Restart helper failed to start");
                status = "Restart queued";
            } catch (Exception e) {
                // Clearing requested allows another attempt; status shows only the exception's
                // class name.
                requested.set(false); status = "Restart failed: " + e.getClass().getSimpleName();
                throw new CompletionException(e);
            }
        }, worker);
    }

    /**
     * Reads the properties file, or on first run writes defaults and uses them.
     */
    private Settings settings() throws Exception {
        Files.createDirectories(config);
        var path = config.resolve("server-restart.properties");
        var properties = new Properties();
        if (Files.exists(path)) try (InputStream input = Files.newInputStream(path)) { properties.load(input); }
        else {
            var sty = System.getenv("STY");
            // Defaults to enabled only on Linux inside screen; STY "1234.mc" becomes screen "mc".
            // CREATE_NEW fails rather than overwrite a file another writer just created.
            properties.setProperty("enabled", Boolean.toString(sty != null && System.getProperty("os.name")
                    .toLowerCase(Locale.ROOT).contains("linux")));
            properties.setProperty("screen", sty == null ? "server" : sty.replaceFirst("^[0-9]+\\.", ""));
            properties.setProperty("script", "run.sh");
            try (OutputStream output = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW)) {
                properties.store(output,
                    "Graceful Minecraft restart in an existing GNU screen. Script receives --nogui. No automatic crash restart.");
            }
        }
        // Missing keys fall back to disabled, "server" and "run.sh"; values are trimmed before the
        // Settings constructor checks them.
        return new Settings(Boolean.parseBoolean(properties.getProperty("enabled", "false")),
                properties.getProperty("screen", "server").trim(), properties.getProperty("script", "run.sh").trim());
    }

    private void validate(Settings settings) throws Exception {
        if (!settings.enabled()) throw new IllegalArgumentException("Server restart disabled in server-restart.properties");
        if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("linux"))
            throw new IllegalArgumentException("Server restart requires Linux and GNU screen");
        // The JVM must be running inside the configured session, so the helper types into the
        // session that hosted this server.
        if (!belongsToScreen(System.getenv("STY"), settings.screen()))
            throw new IllegalArgumentException("Minecraft must run inside the configured screen session");
        var script = root.resolve(settings.script());
        if (!Files.isRegularFile(script) || !Files.isExecutable(script))
            throw new IllegalArgumentException("Restart script is missing or not executable");
        var process = new ProcessBuilder("screen", "-S", settings.screen(), "-p", "0", "-Q", "windows")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // A screen query that hangs past 2 s is killed so the worker thread is freed.
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalArgumentException("Screen session check timed out");
        }
        // A non-zero exit from the query is treated as the session being unavailable.
        if (process.exitValue() != 0) throw new IllegalArgumentException("Configured screen session is unavailable");
    }

    static boolean belongsToScreen(String sty, String screen) {
        // Matches STY exactly or as "<pid>.<name>": "1234.mc" matches "mc", while "1234.xmc" does
        // not because the dot is required.
        return sty != null && (sty.equals(screen) || sty.endsWith("." + screen));
    }

    /**
     * POSIX single quoting: each ' becomes '"'"', so it's becomes 'it'"'"'s'.
     */
    static String quote(String value) { return "'" + value.replace("'", "'\"'\"'") + "'"; }

    static String command(Path root, Settings settings) {
        // The trailing carriage return acts as Enter once the text is typed into the screen
        // window.
        return "cd " + quote(root.toString()) + " && " + quote("./" + settings.script()) + " --nogui\r";
    }

    static String helperScript() {
        // Ignores SIGHUP so it survives the server's terminal, polls kill -0 once a second, gives
        // up after 300 polls (about five minutes), then stuffs $3 into window 0 of session $2.
        return "trap '' HUP; attempts=0; while kill -0 \"$1\" 2>/dev/null; do attempts=$((attempts+1)); if [ \"$attempts\" -ge 300 ]; then echo 'Minecraft did not exit; restart cancelled'; exit 1; fi; sleep 1; done; screen -S \"$2\" -p 0 -X stuff \"$3\"";
    }

    void cancel() {
        // The volatile is read once so the alive check and destroy act on the same process.
        var process = helper;
        if (process != null && process.isAlive()) process.destroy();
        helper = null;
        requested.set(false);
    }

    /**
     * shutdownNow interrupts the worker but leaves a helper already started, which keeps waiting
     * for this process to exit.
     */
    @Override public void close() { closed = true; worker.shutdownNow(); }
}
