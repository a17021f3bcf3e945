/*
 * Keeps a bounded, numbered buffer of cleaned console lines, fed both by tailing a log file and by
 * echoing web-submitted commands, and runs those commands one at a time on a caller-supplied
 * executor. tail() refreshes the buffer from the TailSource at most once per 500 ms under
 * readLock, then pages lines by cursor under the object monitor. append() is the one place that
 * cleans and numbers text. submit() deduplicates by command UUID, allows one job in flight with at
 * least a second between starts, and completes a future with the runner's result and echoed lines.
 * close() cancels pending futures and empties both collections, after which tail and submit throw.
 */
package dev.warfare;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

/** Bounded, serialized Minecraft command mailbox and live log tailer. */
final class ServerConsole {
    /**
     * cursor is the sequence number assigned by append, starting at 1; clients pass the last one
     * they saw back to tail.
     */
    record Line(long cursor, String text) {}

    /**
     * The UUID is the idempotency key used by submit; text arrives without a leading slash when
     * built by command().
     */
    record Command(UUID id, String text) {}

    /**
     * Remembers the text submitted under a UUID, so a retry with the same ID and text gets the
     * same future while a different text is rejected.
     */
    private record Job(String text, CompletableFuture<Map<String, Object>> result) {}

    /**
     * Pushes new lines to output; returning false means the log does not exist, which tail reports
     * as available=false.
     */
    interface TailSource { boolean read(Consumer<String> output) throws IOException; }

    /**
     * Incremental reader that keeps a byte offset and an unfinished line across calls and reads at
     * most 64 KiB per call.
     */
    private static final class FileTail implements TailSource {
        private final Path log;
        /**
         * Bytes of the current unterminated line, kept between reads and capped at 4,096.
         */
        private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
        private long offset;
        /**
         * Identity of the file last read; a different key means the path now names another file.
         */
        private Object fileKey;
        private boolean initialized;
        /**
         * True while skipping bytes up to the next newline: the rest of an over-long line, or the
         * first partial line after starting mid-file.
         */
        private boolean discard;

        FileTail(Path log) { this.log = log; }

        @Override
        public boolean read(Consumer<String> output) throws IOException {
            // NOFOLLOW_LINKS makes a symlink count as present, so the next check rejects it
            // instead of reporting the log missing.
            if (!Files.exists(log, LinkOption.NOFOLLOW_LINKS)) return false;
            if (Files.isSymbolicLink(log)) throw new IOException("Console log must be a regular file");
            var attributes = Files.readAttributes(log, BasicFileAttributes.class);
            if (!attributes.isRegularFile()) throw new IOException("Console log unavailable");
            // Restart on first use, on a new file identity or when the file shrank below the
            // offset; starting 64 KiB before the end shows recent history without replaying a
            // large log, e.g. a 200,000-byte log starts at offset 134,464.
            if (!initialized || !Objects.equals(fileKey, attributes.fileKey()) || attributes.size() < offset) {
                if (initialized) output.accept("[Console] Log rotated or truncated");
                fileKey = attributes.fileKey();
                offset = Math.max(0, attributes.size() - 65_536);
                partial.reset();
                // A start past zero may fall mid-line, so bytes up to the first newline are
                // dropped.
                discard = offset > 0;
                initialized = true;
            }
            try (var channel = FileChannel.open(log, StandardOpenOption.READ)) {
                var buffer = ByteBuffer.allocate(65_536);
                // A read of 0 or -1 means nothing new; the offset advances only by bytes actually
                // read.
                int read = channel.read(buffer, offset);
                if (read <= 0) return true;
                offset += read;
                buffer.flip();
                while (buffer.hasRemaining()) {
                    // Lines are split on raw bytes before UTF-8 decoding; a carriage return before
                    // the newline stays in the text until clean() strips it as a control
                    // character.
                    int value = buffer.get() & 255;
                    if (value == '\n') {
                        if (!discard) output.accept(partial.toString(StandardCharsets.UTF_8));
                        partial.reset();
                        discard = false;
                    } else if (!discard) {
                        // When 4,096 bytes are already buffered, the next byte emits that prefix
                        // with a marker and the rest of the line is skipped.
                        if (partial.size() < 4_096) partial.write(value);
                        else {
                            output.accept(partial.toString(StandardCharsets.UTF_8) + "… [line truncated]");
                            partial.reset();
                            discard = true;
                        }
                    }
                }
            }
            return true;
        }
    }

    private final Executor game;
    private final Function<Command, Map<String, Object>> runner;
    private final TailSource tailSource;
    /**
     * At most 512 recent lines, guarded by this.
     */
    private final ArrayDeque<Line> lines = new ArrayDeque<>();
    /**
     * Insertion order lets the oldest UUIDs be evicted first once more than 64 are kept.
     */
    private final LinkedHashMap<UUID, Job> jobs = new LinkedHashMap<>();
    /**
     * Separate from the monitor, so a slow file read blocks neither submit nor appends from the
     * game thread for longer than each single append.
     */
    private final Object readLock = new Object();
    /**
     * sequence is the last cursor handed out; lastRead is the time of the last source read,
     * MIN_VALUE meaning never; nextCommand is the earliest time a new command may start.
     */
    private long sequence, lastRead = Long.MIN_VALUE, nextCommand;
    private boolean busy;
    /**
     * Volatile because tail reads them outside the monitor.
     */
    private volatile boolean available, closed;
    private volatile String secret = "";

    ServerConsole(Path log, Executor game, Function<Command, Map<String, Object>> runner) {
        this(new FileTail(log), game, runner);
    }

    ServerConsole(TailSource tailSource, Executor game, Function<Command, Map<String, Object>> runner) {
        this.tailSource = tailSource;
        this.game = game;
        this.runner = runner;
    }

    /** Remember a secret to redact from console lines and command responses. */
    void secret(String value) { secret = Objects.toString(value, ""); }

    /** Neutralize ANSI/control sequences and redact known or secret-shaped credentials. */
    String clean(String value) {
        // CSI escape sequences are removed before other control characters; stripping ESC first
        // would leave text such as "[31m" behind.
        String result = Objects.toString(value, "")
                .replaceAll("\\x1B\\[[0-?]*[ -/]*[@-~]", "")
                .replaceAll("[\\p{Cntrl}&&[^\\t]]", "");
        // Exact secret replacement runs before the pattern passes, so a secret that matches none
        // of the patterns is still hidden.
        if (!secret.isEmpty()) result = result.replace(secret, "[redacted]");
        // In order: quoted token/password/secret values, header or key=value credentials up to a
        // space, comma or semicolon, hex runs of 24 to 64 characters, and three dot-separated
        // base64url segments.
        result = result
                .replaceAll("(?i)([\"'](?:token|password|secret)[\"']\\s*:\\s*[\"'])[^\"']*", "$1[redacted]")
                .replaceAll("(?i)(authorization\\s*[:=]\\s*|bearer\\s+|(?:token|password|secret)\\s*[:=]\\s*)[^\\s,;]+", "$1[redacted]")
                .replaceAll("(?i)\\b[a-f0-9]{24,64}\\b", "[redacted]")
                .replaceAll("[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{20,}", "[redacted]");
        // Truncation comes after redaction, so a cut cannot leave part of a value the patterns
        // would have matched whole.
        return result.length() > 1_024 ? result.substring(0, 1_024) + "…" : result;
    }

    /** Append an event; bounded memory makes a chatty mod harmless. */
    void append(String text) {
        // Cleaning runs outside the lock because the regex work touches no shared state.
        String clean = clean(text);
        synchronized (this) {
            // After close, lines are dropped silently, including echoes from a command already
            // running.
            if (closed) return;
            // Cursors keep rising while old lines fall off: appending cursor 600 leaves cursors 89
            // to 600.
            lines.addLast(new Line(++sequence, clean));
            while (lines.size() > 512) lines.removeFirst();
        }
    }

    /** Return up to 120 lines after a cursor, re-reading the log at most every 500 ms. */
    Map<String, Object> tail(long after, long now) throws IOException {
        if (closed) throw new IllegalStateException("Console closed");
        if (after < 0) throw new IllegalArgumentException("Invalid console cursor");
        synchronized (readLock) {
            // now is caller-supplied milliseconds; lastRead is set before reading, so a read that
            // throws is not retried for 500 ms and leaves available unchanged.
            if (lastRead == Long.MIN_VALUE || now - lastRead >= 500L) {
                lastRead = now;
                // Source lines go through append, so they are cleaned and numbered like any other
                // line.
                available = tailSource.read(this::append);
            }
        }
        synchronized (this) {
            // first is the oldest kept cursor; with an empty buffer it is one past sequence, so
            // nothing is visible.
            long first = lines.isEmpty() ? sequence + 1 : lines.peekFirst().cursor();
            boolean reset = after > sequence || after < first - 1;
            long base = reset ? first - 1 : after;
            var visible = new ArrayList<Line>();
            for (var line : lines) if (line.cursor() > base && visible.size() < 120) visible.add(line);
            // The returned cursor is the last line sent, or sequence when none were, so passing it
            // back pages forward.
            return Map.of(
                    "cursor", visible.isEmpty() ? sequence : visible.get(visible.size() - 1).cursor(),
                    "reset", reset, "lines", visible, "available", available);
        }
    }

    static Command command(String id, String rawText) {
        final UUID uuid;
        try { uuid = UUID.fromString(id); } catch (Exception e) { throw new IllegalArgumentException("Valid command ID required"); }
        // Any ISO control character, newline included, is rejected, so one request carries one
        // command; the 512 limit applies to the untrimmed text.
        if (rawText == null || rawText.isBlank() || rawText.length() > 512 ||
                rawText.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Enter one Minecraft command, at most 512 characters");
        String text = rawText.trim();
        if (text.startsWith("/")) text = text.substring(1);
        if (text.isBlank()) throw new IllegalArgumentException("Empty Minecraft command");
        return new Command(uuid, text);
    }

    /** Submit a command to the game thread exactly once per UUID. */
    synchronized CompletableFuture<Map<String, Object>> submit(Command command, long now) {
        if (closed) throw new IllegalStateException("Console closed");
        // A retry with the same UUID and text returns the existing future, even when already
        // completed, until the entry is evicted or the console closed.
        var previous = jobs.get(command.id());
        if (previous != null) {
            if (!previous.text().equals(command.text())) throw new IllegalArgumentException("Command ID already used");
            return previous.result();
        }
        // Retries are answered above, before this throttle; a new command needs no job in flight
        // and now at or past nextCommand, e.g. a submit at 5,000 blocks others until 6,000.
        if (busy || now < nextCommand) throw new IllegalStateException("Console busy; wait before submitting another command");
        if (game == null || runner == null) throw new IllegalStateException("Minecraft console unavailable");
        // Set only after every check passes, so a rejected submit changes nothing.
        busy = true;
        nextCommand = now + 1_000L;
        var result = new CompletableFuture<Map<String, Object>>();
        jobs.put(command.id(), new Job(command.text(), result));
        while (jobs.size() > 64) jobs.remove(jobs.keySet().iterator().next());
        try {
            game.execute(() -> {
                try {
                    // A job cancelled by close before it ran does nothing, though finally still
                    // clears busy.
                    if (result.isCancelled()) return;
                    append("[Web console] > " + command.text());
                    var disposition = runner.apply(command);
                    var echoed = new ArrayList<String>();
                    // Only an Iterable under "lines" is echoed, at most 64 entries, each cleaned
                    // and both returned and appended.
                    if (disposition.get("lines") instanceof Iterable<?> values) for (var value : values) {
                        if (echoed.size() >= 64) break;
                        var text = clean(String.valueOf(value));
                        echoed.add(text);
                        append(text);
                    }
                    // result defaults to 0 when the runner omits it; a null value or null
                    // disposition throws here and fails the future through the catch.
                    result.complete(Map.of("id", command.id().toString(),
                            "result", disposition.getOrDefault("result", 0), "lines", echoed));
                } catch (Exception e) {
                    result.completeExceptionally(e);
                } finally {
                    // Taken under the monitor because submit reads busy while synchronized;
                    // running in finally means a failing command does not block later ones.
                    synchronized (this) { busy = false; }
                }
            });
        } catch (RuntimeException e) {
            // A rejected task resets busy, but nextCommand and the job entry stay, so a retry with
            // the same UUID receives this failed future.
            busy = false;
            result.completeExceptionally(e);
        }
        return result;
    }

    /**
     * cancel(false) does not interrupt a running command; its later complete has no effect on the
     * cancelled future and its echoes are dropped by append.
     */
    synchronized void close() {
        closed = true;
        for (var job : jobs.values()) job.result().cancel(false);
        jobs.clear();
        lines.clear();
    }
}
