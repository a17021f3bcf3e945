/*
 * Checks the bots' navigation helpers in isolation: locating a water span to bridge along a line
 * of steps, spotting stalled detours and routes from timed samples, generating land detour
 * candidates and ordering ground probes. Every timer takes the tick as an argument, so tests step
 * time exactly, and shift pushes recorded times later so paused ticks do not count.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BotNavigationPolicyTest {
    @Test
    void bridgeSpanRunsFromTheFirstWaterStepToTheFirstDryStepAfterIt() {
        // As Bots.findBridge calls it: "blocked" is a dry column, "walkable" is water.
        var span = BotBridgeSpan.find(100, step -> step < 10 || step > 20, step -> step >= 10 && step <= 20);
        assertEquals(new BotBridgeSpan.Span(10, 22), span);
        assertNull(BotBridgeSpan.find(100, step -> true, step -> false), "no water");
        assertNull(BotBridgeSpan.find(100, step -> step < 10, step -> step >= 10), "water to the end");
        assertNull(BotBridgeSpan.find(18, step -> step < 10 || step > 20, step -> step >= 10 && step <= 20), "beyond the goal");
        assertEquals(new BotBridgeSpan.Span(180, 186), BotBridgeSpan.find(1000, step -> step < 180 || step > 185, step -> step >= 180));
        assertNull(BotBridgeSpan.find(1000, step -> step < 188 || step > 195, step -> step >= 188), "beyond 192 steps");
    }

    @Test
    void detourStallsAfter160TicksWithoutHalfABlockOfProgress() {
        // After begin at 0, x 20 at tick 10 and then 19.6 at 100 is under half a block better, so
        // the clock runs from 10 and stalls at 170; reaching 19 at 170 restarts it to stall at
        // 330, and shift(50) moves that to 380.
        var detour = new BotDetour();
        assertFalse(detour.stalled(10_000), "inactive");
        detour.begin(0);
        detour.sample(20, 10);
        detour.sample(19.6, 100);
        assertFalse(detour.stalled(169));
        assertTrue(detour.stalled(170));
        detour.sample(19, 170);
        assertFalse(detour.stalled(329));
        detour.shift(50);
        assertFalse(detour.stalled(379), "paused time does not count");
        assertTrue(detour.stalled(380));
        detour.clear();
        assertFalse(detour.stalled(10_000));
    }

    @Test
    void landDetourCandidatesWalkSevenRadiiOfEightTurnsMirroredBySide() {
        // Candidates repeat every 56, seven radii of eight 45-degree turns: index 0 is radius 4
        // along z, index 9 is radius 8 one turn on, side -1 mirrors z, and -1 wraps to the last,
        // at radius 48.
        var first = BotLandDetour.candidate(0, 1, 0);
        assertEquals(0, first.x(), 1e-9);
        assertEquals(4, first.z(), 1e-9);
        var ninth = BotLandDetour.candidate(9, 1, 0);
        assertEquals(8 / Math.sqrt(2), ninth.x(), 1e-9);
        assertEquals(8 / Math.sqrt(2), ninth.z(), 1e-9);
        assertEquals(-8 / Math.sqrt(2), BotLandDetour.candidate(9, -1, 0).z(), 1e-9);
        assertEquals(BotLandDetour.candidate(0, 1, 0.3), BotLandDetour.candidate(56, 1, 0.3));
        var last = BotLandDetour.candidate(-1, 1, 0);
        assertEquals(-48, last.x(), 1e-9);
        assertEquals(0, last.z(), 1e-9);
    }

    @Test
    void groundProbesAreDistinctCheapestFirstAndHeightIsCheap() {
        // The 833 offsets start at the origin in non-decreasing cost, one block up comes before
        // one sideways, and the set reaches (3, 10, -3).
        var offsets = BotGroundSearch.OFFSETS;
        assertEquals(833, offsets.size());
        assertEquals(new BotGroundSearch.Offset(0, 0, 0), offsets.get(0));
        for (int i = 1; i < offsets.size(); i++) assertTrue(offsets.get(i - 1).cost() <= offsets.get(i).cost());
        assertTrue(offsets.contains(new BotGroundSearch.Offset(3, 10, -3)));
        assertTrue(offsets.indexOf(new BotGroundSearch.Offset(0, 1, 0)) < offsets.indexOf(new BotGroundSearch.Offset(1, 0, 0)));
    }

    @Test
    void routeStallsWithoutRealProgressAndAFarGoalResetsTheHistory() {
        // shift(30) moves the stall from 170 to 200; a goal moved 10 blocks keeps the samples, so
        // it is still stalled and the visit at x 1 still costs, but moving it again clears them:
        // the stall waits until 420 and the penalty is 0.
        var route = new BotRouteMemory();
        assertFalse(route.stalled(1_000), "no goal yet");
        route.goal(100, 0, 0);
        route.sample(0, 0, 10);
        route.sample(1, 0, 50);
        assertFalse(route.stalled(169));
        route.sample(1.01, 0, 100);
        assertTrue(route.stalled(170), "jitter is no progress");
        route.shift(30);
        assertFalse(route.stalled(199));
        assertTrue(route.stalled(200));
        route.goal(110, 0, 300);
        assertTrue(route.stalled(300), "a goal moved 10 blocks keeps the history");
        assertTrue(route.penalty(1, 0, 300) > 0);
        route.goal(120, 0, 300);
        assertFalse(route.stalled(419));
        assertTrue(route.stalled(420));
        assertEquals(0, route.penalty(1, 0, 400), "visits are cleared");
    }

    @Test
    void rejectedSpotsBlockFourBlocksFor200Ticks() {
        var route = new BotRouteMemory();
        route.goal(0, 0, 0);
        // A rejection at (10, 10) at tick 0 covers a point 3 blocks off but not 4, and has expired
        // at tick 200.
        route.reject(10, 10, 0);
        assertTrue(route.rejected(13, 10, 199));
        assertFalse(route.rejected(14, 10, 100));
        assertFalse(route.rejected(10, 10, 200));
    }

    @Test
    void revisitPenaltyFallsWithDistanceAndAgeAndIsCapped() {
        var route = new BotRouteMemory();
        route.goal(100, 0, 0);
        route.sample(0, 0, 0);
        // One visit at x 0, tick 0: a query 3 blocks off at tick 150 gives 101.25, while age 19,
        // age 601 or 6 blocks away give 0.
        assertEquals(101.25, route.penalty(3, 0, 150), 1e-9);
        assertEquals(0, route.penalty(3, 0, 19), "too fresh");
        assertEquals(0, route.penalty(3, 0, 601), "too old");
        assertEquals(0, route.penalty(6, 0, 150), "six blocks away");

        var busy = new BotRouteMemory();
        busy.goal(100, 0, 0);
        // Twenty visits alternating x 0 and 3 score exactly 900 around x 1.5, the cap.
        for (int i = 0; i < 20; i++) busy.sample(i % 2 == 0 ? 0 : 3, 0, i);
        assertEquals(900, busy.penalty(1.5, 0, 40));
    }
}
