/*
 * Checks the race rules without a server. RaceCourse validates a course when it is built.
 * RaceProgress turns a racer's sampled positions at increasing tick times into checkpoints, a
 * finish or a DNF, and keeps the clock. RaceCourseStore saves courses to a JSON file and reloads
 * them. Most courses share one layout along x at y 80, z 0: a start gate of radius 2 at x 0, a
 * finish of radius 1 at x 30, and checkpoints in between.
 */
package dev.warfare.drone;

import static org.junit.jupiter.api.Assertions.*;

import dev.warfare.drone.RaceCourse.Gate;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Courses, gate crossing, one racer's progress and the course file. */
class RaceRulesTest {
    static final String WORLD = "minecraft:overworld";
    @TempDir Path root;

    static Gate gate(double x, double radius) { return new Gate(x, 80, 0, radius); }

    static RaceCourse course(String id, List<Gate> checkpoints, boolean published) {
        return new RaceCourse(id, WORLD, gate(0, 2), checkpoints, gate(30, 1), published);
    }

    static final RaceCourse LOOP = course("loop", List.of(gate(10, 1), gate(20, 1)), true);

    /** Flies along x in 3-block ticks from the current point to {@code to}, one tick each. */
    static long fly(RaceProgress racer, long time, double from, double to) {
        for (double x = from + Math.signum(to - from) * 3; Math.abs(x - from) <= Math.abs(to - from) + 1e-9; x += Math.signum(to - from) * 3)
            racer.advance(++time, x, 80, 0);
        return time;
    }

    @Test
    void racerCrossingEveryGateInOrderFinishes() {
        var racer = new RaceProgress(LOOP, 100, -0.5, 80, 0);
        // Stopping at 8.5 leaves the racer 1.5 short of checkpoint 1 at x 10, whose radius is 1.
        long time = fly(racer, 100, -0.5, 8.5);
        assertEquals(0, racer.checkpoints()); // stopping 1.5 short of the gate does not count
        racer.advance(++time, 11.5, 80, 0);   // neither sample is within the gate, the move between them is
        assertEquals(1, racer.checkpoints());
        // From 11.5 the samples run 14.5 through 29.5, crossing checkpoint 2 at x 20 and ending
        // inside the finish at x 30.
        fly(racer, time, 11.5, 29.5);
        assertTrue(racer.done());
        assertFalse(racer.dnf());
        // The run starts at tick 100 and ends at tick 110: three samples, one more, then six. Once
        // done, elapsed stays 10 whatever time it is asked for.
        assertEquals(10, racer.elapsed(9_999));
        // 1500 ticks at 20 a second is 75 seconds, shown as 1:15.00.
        assertEquals("1:15.00", RaceProgress.time(1500));
    }

    @Test
    void checkpointsAndFinishCountOnlyInOrder() {
        // Checkpoint 1 is at x 20 and checkpoint 2 at x 10, so flying along +x meets them in the
        // wrong order.
        var crossed = course("crossed", List.of(gate(20, 1), gate(10, 1)), true);
        var racer = new RaceProgress(crossed, 0, 0, 80, 0);
        long time = fly(racer, 0, 0, 15);
        assertEquals(0, racer.checkpoints()); // went through checkpoint 2 first
        time = fly(racer, time, 15, 30);
        assertEquals(1, racer.checkpoints());
        assertFalse(racer.done());            // through the finish with checkpoint 2 missing
        assertEquals(crossed.checkpoints().get(1), racer.nextGate());
        // Flying back to 9 crosses the missing checkpoint at x 10. The return leg to 30 then
        // finishes.
        time = fly(racer, time, 30, 9);
        time = fly(racer, time, 9, 30);
        assertTrue(racer.done() && !racer.dnf());
    }

    @Test
    void jumpBadPositionOrEarlyTimeDisqualifiesAndStopsTheClock() {
        var racer = new RaceProgress(LOOP, 100, 0, 80, 0);
        racer.advance(101, 4.5, 80, 0);       // more than 4 blocks in one tick
        assertTrue(racer.dnf());
        // The clock stopped at the DNF on tick 101, so elapsed is 1 tick, even at time 500.
        racer.advance(102, 7, 80, 0);
        assertEquals(1, racer.elapsed(500));
        var lost = new RaceProgress(LOOP, 100, 0, 80, 0);
        // A NaN position disqualifies.
        lost.advance(101, Double.NaN, 80, 0);
        assertTrue(lost.dnf());
        var early = new RaceProgress(LOOP, 100, 0, 80, 0);
        // A sample at tick 99, before the start at 100, disqualifies.
        early.advance(99, 1, 80, 0);
        assertTrue(early.dnf());
    }

    @Test
    void racerMustStartInsideTheStartGateOfAPublishedCourse() {
        // x 3 lies outside the radius-2 start gate.
        assertThrows(IllegalArgumentException.class, () -> new RaceProgress(LOOP, 0, 3, 80, 0));
        var draft = course("draft", LOOP.checkpoints(), false);
        assertThrows(IllegalArgumentException.class, () -> new RaceProgress(draft, 0, 0, 80, 0));
    }

    @Test
    void publishingNeedsEveryGateApartButADraftMayBeUnfinished() {
        // A draft may lack a start, checkpoints and a finish.
        assertDoesNotThrow(() -> new RaceCourse("draft", WORLD, null, List.of(), null, false));
        // A published course needs a finish and at least one checkpoint.
        assertThrows(IllegalArgumentException.class, () -> new RaceCourse("a", WORLD, gate(0, 2), List.of(gate(10, 1)), null, true));
        assertThrows(IllegalArgumentException.class, () -> course("a", List.of(), true));
        // 3.5 blocks apart with radii 2 and 1: not more than 2 + 1 + 0.5
        assertThrows(IllegalArgumentException.class, () -> course("a", List.of(gate(3.5, 1)), true));
        // 3.6 blocks is more than 2 + 1 + 0.5, so the gates count as apart.
        assertDoesNotThrow(() -> course("a", List.of(gate(3.6, 1)), true));
    }

    @Test
    void tooManyCheckpointsAreRefusedAndTheListIsCopied() {
        // 65 checkpoints are refused even on a draft, and 64 are accepted. Clearing the caller's
        // list afterwards leaves the course with 64.
        var gates = new ArrayList<>(Collections.nCopies(65, gate(10, 1)));
        assertThrows(IllegalArgumentException.class, () -> course("a", gates, false));
        gates.remove(0);
        var full = course("a", gates, false);
        gates.clear();
        assertEquals(64, full.checkpoints().size());
    }

    @Test
    void badNamesAndGatesAreRefused() {
        // Refused: an id with a capital letter, a dimension without a namespace, radii of 0.5 and
        // 16.5, a NaN coordinate, and a coordinate of 3.1e7.
        assertThrows(IllegalArgumentException.class, () -> new RaceCourse("Loop", WORLD, null, List.of(), null, false));
        assertThrows(IllegalArgumentException.class, () -> new RaceCourse("loop", "overworld", null, List.of(), null, false));
        assertThrows(IllegalArgumentException.class, () -> gate(0, 0.5));
        assertThrows(IllegalArgumentException.class, () -> gate(0, 16.5));
        assertThrows(IllegalArgumentException.class, () -> gate(Double.NaN, 2));
        assertThrows(IllegalArgumentException.class, () -> gate(3.1e7, 2));
    }

    @Test
    void storedCoursesSurviveARestartAndDeletion() throws IOException {
        var file = root.resolve("config/warfare/courses.json");
        // Each put and delete goes to the file, as the fresh stores opened on the same path show.
        var store = new RaceCourseStore(file);
        store.put(LOOP);
        store.put(course("draft", List.of(), false));
        assertEquals(LOOP, new RaceCourseStore(file).get("loop"));
        store.delete("loop");
        var reloaded = new RaceCourseStore(file);
        assertNull(reloaded.get("loop"));
        assertEquals(List.of("draft"), reloaded.all().stream().map(RaceCourse::id).toList());
        try (var files = Files.list(file.getParent())) { assertEquals(1, files.count()); } // no temporary file left
    }

    @Test
    void damagedFileLocksEditingAndIsLeftAlone() throws IOException {
        var file = root.resolve("courses.json");
        // Two courses with the same id make the file unreadable. The store loads nothing, refuses
        // writes with IOException and leaves the file's text as it was.
        String twice = "{\"version\":1,\"courses\":[" + json("a") + "," + json("a") + "]}";
        Files.writeString(file, twice);
        var store = new RaceCourseStore(file);
        assertTrue(store.all().isEmpty());
        assertThrows(IOException.class, () -> store.put(LOOP));
        assertEquals(twice, Files.readString(file));
    }

    @Test
    void storeRefusesMoreThan256Courses() throws IOException {
        var file = root.resolve("courses.json");
        var courses = new ArrayList<String>();
        // A file with exactly 256 courses still loads. Adding a new id is then refused, while
        // replacing c7 keeps the count at 256 and succeeds.
        for (int i = 0; i < 256; i++) courses.add(json("c" + i));
        Files.writeString(file, "{\"version\":1,\"courses\":[" + String.join(",", courses) + "]}");
        var store = new RaceCourseStore(file);
        assertEquals(256, store.all().size());
        assertThrows(IOException.class, () -> store.put(LOOP));
        store.put(course("c7", List.of(), false)); // replacing one keeps 256
        assertNull(store.get("loop"));
    }

    /**
     * A minimal draft entry with no gates and no checkpoints, as the store's file format holds
     * one.
     */
    static String json(String id) {
        return "{\"id\":\"" + id + "\",\"dimension\":\"" + WORLD + "\",\"checkpoints\":[],\"published\":false}";
    }
}
