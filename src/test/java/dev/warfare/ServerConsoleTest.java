package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConsoleTest {
    @TempDir Path dir;
    private final ArrayDeque<Runnable> gameThread = new ArrayDeque<>();
    private final AtomicInteger runs = new AtomicInteger();

    private ServerConsole console() {
        return new ServerConsole(output -> true, gameThread::add, command -> {
            runs.incrementAndGet();
            return Map.of("result", 3, "lines", List.of("Said " + command.text(), "key password=hunter2"));
        });
    }

    private static List<String> texts(Map<String, Object> tail) {
        return ((List<?>) tail.get("lines")).stream().map(line -> ((ServerConsole.Line) line).text()).toList();
    }

    private static ServerConsole.Command command(String text) {
        return ServerConsole.command(UUID.randomUUID().toString(), text);
    }

    @Test
    void commandRunsOnceOnTheGameThreadAndItsOutputIsEchoed() throws Exception {
        var console = console();
        var command = command("  /say hi ");
        var result = console.submit(command, 10_000);
        assertFalse(result.isDone(), "the command waits for the game thread");
        gameThread.poll().run();

        assertEquals(Map.of("id", command.id().toString(), "result", 3, "lines", List.of("Said say hi", "key password=[redacted]")),
                result.get());
        assertEquals(List.of("[Web console] > say hi", "Said say hi", "key password=[redacted]"), texts(console.tail(0, 0)));
        assertSame(result, console.submit(command, 20_000), "a retried request gets the first answer");
        assertEquals(1, runs.get());
        assertThrows(IllegalArgumentException.class, () -> console.submit(new ServerConsole.Command(command.id(), "stop"), 20_000));
        assertThrows(IllegalStateException.class, () -> console.submit(command("list"), 10_999), "commands are a second apart");
        console.submit(command("list"), 11_000);
        assertThrows(IllegalStateException.class, () -> console.submit(command("list"), 30_000), "one command at a time");
    }

    @Test
    void tailFollowsAGrowingLogLineByLine() throws IOException {
        var log = dir.resolve("latest.log");
        var console = new ServerConsole(log, Runnable::run, command -> Map.of());
        assertEquals(false, console.tail(0, 0).get("available"));

        Files.writeString(log, "first\nsecond\nhalf");
        var start = console.tail(0, 1_000);
        assertEquals(true, start.get("available"));
        assertEquals(List.of("first", "second"), texts(start));
        long cursor = (Long) start.get("cursor");

        Files.writeString(log, " done\n\u001B[31mred\u001B[0m ünïcode\n", StandardOpenOption.APPEND);
        assertEquals(List.of(), texts(console.tail(cursor, 1_499)), "the log is read at most every 500 ms");
        var next = console.tail(cursor, 1_500);
        assertEquals(List.of("half done", "red ünïcode"), texts(next));

        Files.writeString(log, "new file\n");
        assertEquals(List.of("[Console] Log rotated or truncated", "new file"), texts(console.tail((Long) next.get("cursor"), 2_000)));
    }

    @Test
    void staleCursorsResetAndLongBacklogsArriveInPages() throws IOException {
        var console = console();
        for (int i = 1; i <= 600; i++) console.append("event " + i);

        var page = console.tail(0, 0);
        assertEquals(List.of(true, "event 89", 120, 208L), List.of(page.get("reset"), texts(page).get(0), texts(page).size(), page.get("cursor")),
                "only the newest 512 lines are kept");
        var next = console.tail(208, 0);
        assertEquals(List.of(false, "event 209"), List.of(next.get("reset"), texts(next).get(0)));
        var current = console.tail(600, 0);
        assertEquals(List.of(false, List.of(), 600L), List.of(current.get("reset"), current.get("lines"), current.get("cursor")));
        var future = console.tail(700, 0);
        assertEquals(List.of(true, "event 89"), List.of(future.get("reset"), texts(future).get(0)), "a cursor from before a restart");
        assertThrows(IllegalArgumentException.class, () -> console.tail(-1, 0));
    }

    @Test
    void secretsAndControlSequencesAreRemoved() {
        var console = console();
        console.secret("Xy7-secret-admin-token_123456");
        assertEquals("login [redacted] ok", console.clean("login Xy7-secret-admin-token_123456 ok"));
        assertEquals("Authorization: [redacted]", console.clean("Authorization: Bearer-abc"));
        assertEquals("sent Bearer [redacted], done", console.clean("sent Bearer abc.def, done"));
        assertEquals("{\"token\": \"[redacted]\"}", console.clean("{\"token\": \"abc def\"}"));
        assertEquals("hash [redacted]", console.clean("hash 0123456789abcdef0123456789abcdef"));
        assertEquals("jwt [redacted]", console.clean("jwt " + "Q".repeat(24) + ".RRRRRR." + "S".repeat(27)));
        assertEquals("bell\tred", console.clean("be\u0007ll\t\u001B[1;31mred"));
        assertEquals("x".repeat(1_024) + "…", console.clean("x".repeat(1_500)));
    }

    @Test
    void badCommandsAreRefusedBeforeReachingTheGame() {
        var id = UUID.randomUUID().toString();
        for (String text : new String[]{" ", "/", "say a\nop me", "say " + "a".repeat(509)})
            assertThrows(IllegalArgumentException.class, () -> ServerConsole.command(id, text));
        assertThrows(IllegalArgumentException.class, () -> ServerConsole.command("not-a-uuid", "list"));
        assertEquals("say " + "a".repeat(508), ServerConsole.command(id, "say " + "a".repeat(508)).text());
    }

    @Test
    void failedRefusedOrClosedCommandsFreeTheConsole() {
        var failing = new ServerConsole(output -> true, gameThread::add, command -> { throw new IllegalStateException("Unknown command"); });
        var failed = failing.submit(command("nope"), 0);
        gameThread.poll().run();
        assertEquals("Unknown command", assertThrows(ExecutionException.class, failed::get).getCause().getMessage());
        assertDoesNotThrow(() -> failing.submit(command("list"), 1_000));

        var refusing = new ServerConsole(output -> true, task -> { throw new RejectedExecutionException(); }, command -> Map.of());
        assertThrows(ExecutionException.class, () -> refusing.submit(command("list"), 0).get());
        assertDoesNotThrow(() -> refusing.submit(command("list"), 1_000));

        var console = console();
        gameThread.clear();
        var pending = console.submit(command("list"), 0);
        console.close();
        gameThread.poll().run();
        assertTrue(pending.isCancelled());
        assertEquals(0, runs.get(), "a queued command does not run after close");
        assertThrows(IllegalStateException.class, () -> console.tail(0, 0));
    }
}
