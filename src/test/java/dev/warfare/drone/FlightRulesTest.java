/*
 * Checks the flight helpers as plain functions with no server. Covered are piloted velocity from
 * the sticks and view, per-tick easing toward it, attack dashes, aim checks and bomb permission.
 * The two tick-by-tick state machines are also covered: the bomb run and the flight home. Vectors
 * are arrays ordered x, y, z and are compared with small tolerances.
 */
package dev.warfare.drone;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Piloted flight, attack dashes, bomb release and the automatic return home. */
class FlightRulesTest {
    /**
     * Euclidean length of a three-element vector.
     */
    static double length(double[] v) { return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]); }

    @Test
    void velocityFollowsTheViewAndTheSticks() {
        // Full forward stick at yaw 0 and pitch 0 gives 0.4 along +z. Yaw 90 turns that to -x,
        // pitch -90 turns it to +y, and the boost flag doubles it to 0.8. Forward plus sideways is
        // scaled back to 0.4, and a NaN stick yields zero.
        assertArrayEquals(new double[] {0, 0, 0.4}, FlightMath.velocity(1, 0, 0, 0, false), 1e-9); // yaw 0 faces +z
        assertArrayEquals(new double[] {-0.4, 0, 0}, FlightMath.velocity(1, 0, 0, 90, false), 1e-9);
        assertArrayEquals(new double[] {0, 0.4, 0}, FlightMath.velocity(1, 0, -90, 0, false), 1e-9); // looking up climbs
        assertEquals(0.8, length(FlightMath.velocity(1, 0, 0, 0, true)), 1e-9);
        assertEquals(0.4, length(FlightMath.velocity(1, 1, 0, 0, false)), 1e-9); // diagonal is no faster
        assertArrayEquals(new double[3], FlightMath.velocity(Float.NaN, 0, 0, 0, false));
    }

    @Test
    void stepEasesUpToCruiseAndBrakesToAStandstill() {
        // From rest, one step moves only 0.034 toward the 0.4 cruise speed. A hundred more steps
        // settle within 0.001 of it, and twelve braking steps end at exactly zero.
        double[] v = FlightMath.step(0, 0, 0, 1, 0, 0, 0, false, false);
        assertEquals(0.034, length(v), 1e-9); // change per tick is capped
        for (int i = 0; i < 100; i++) v = FlightMath.step(v[0], v[1], v[2], 1, 0, 0, 0, false, false);
        assertEquals(0.4, v[2], 1e-3);
        for (int i = 0; i < 12; i++) v = FlightMath.step(v[0], v[1], v[2], 0, 0, 0, 0, false, true);
        assertArrayEquals(new double[3], v); // exact stop, no creeping
        // A drone already moving at 2 along z comes out at the boosted cap of 0.8 after a single
        // step, with no easing down.
        assertEquals(0.8, length(FlightMath.step(0, 0, 2, 1, 0, 0, 0, true, false)), 1e-9);
        assertArrayEquals(new double[3], FlightMath.step(Double.NaN, 0, 0, 1, 0, 0, 0, false, false));
    }

    @Test
    void attackDashAcceleratesTowardTheTargetUpToItsSpeed() {
        // A dash from rest toward a target 10 blocks ahead gains 0.1 in one step. After thirty
        // more steps it holds at 1.2.
        double[] v = AttackMath.step(new double[3], new double[] {0, 0, 10});
        assertEquals(0.1, length(v), 1e-9);
        for (int i = 0; i < 30; i++) v = AttackMath.step(v, new double[] {0, 0, 10});
        assertEquals(1.2, v[2], 1e-9);
        for (int i = 0; i < 30; i++) v = AttackMath.step(v, new double[] {0, 0, 2});
        assertEquals(0.44, v[2], 1e-9); // close targets are approached slower
        // A dash whose move was cut short by a block hits it; a free move does not.
        assertTrue(AttackMath.blockImpact(new double[] {1, 0, 0}, new double[] {0.3, 0, 0}, new double[] {0.3, 0, 0}));
        assertFalse(AttackMath.blockImpact(new double[] {1, 0, 0}, new double[] {1, 0, 0}, new double[] {1, 0, 0}));
    }

    @Test
    void markAimMustComeFromNearTheDroneWithAUnitView() {
        double[] eye = {0, 80, 0}, view = {0, 0, 1};
        // The aim point may be at most 8 blocks from the eye, so 8 passes and 8.1 fails. A view of
        // length 1.1 or a NaN coordinate is refused.
        assertTrue(AttackMath.validAim(new double[] {0, 80, 8}, eye, view));
        assertFalse(AttackMath.validAim(new double[] {0, 80, 8.1}, eye, view));
        assertFalse(AttackMath.validAim(new double[] {0, 80, 1}, eye, new double[] {0, 0, 1.1}));
        assertFalse(AttackMath.validAim(new double[] {0, Double.NaN, 1}, eye, view));
    }

    @Test
    void onlyABomberWithoutCooldownMayRelease() {
        var bomber = DroneVariant.Kind.BOMBER;
        // A bomber with cooldown 0 may drop when either of the two flags is true. It may not when
        // both are false or the cooldown is 1, and an attack drone never may, even with both flags
        // set.
        assertTrue(BombRules.canDrop(bomber, 0, true, false));
        assertTrue(BombRules.canDrop(bomber, 0, false, true));
        assertFalse(BombRules.canDrop(bomber, 0, false, false));
        assertFalse(BombRules.canDrop(bomber, 1, true, true));
        assertFalse(BombRules.canDrop(DroneVariant.Kind.ATTACK, 0, true, true));
    }

    @Test
    void bombRunDropsOnceSettledAndGivesUpAfterItsLimit() {
        var run = new BombRun();
        // A target 20 blocks down keeps it flying. A horizontal offset of 0.5 at speed 0.1 is
        // still FLY, and the same offset at 0.05 releases.
        assertEquals(BombRun.Action.FLY, run.advance(new double[] {0, -20, 0}, new double[3]));
        assertEquals(BombRun.Action.FLY, run.advance(new double[] {0.5, 0, 0}, new double[] {0.1, 0, 0})); // still moving
        assertEquals(BombRun.Action.DROP, run.advance(new double[] {0.5, 0, 0}, new double[] {0.05, 0, 0}));
        assertEquals(BombRun.Action.RETURN, run.advance(new double[3], new double[3])); // one bomb per run
        var late = new BombRun();
        // MAX_TICKS of FLY without a drop use up the run, so the next advance gives RETURN.
        for (int i = 0; i < BombRun.MAX_TICKS; i++) late.advance(new double[] {0, -20, 0}, new double[3]);
        assertEquals(BombRun.Action.RETURN, late.advance(new double[3], new double[3]));
    }

    @Test
    void returnFlightClimbsCruisesDescendsAndHovers() {
        // 300 is the ceiling that target never exceeds. Starting at the home height of 64, about
        // 28 blocks away, the loop moves at most 1 block a tick toward each target. It records
        // each phase change until COMPLETE or tick 500.
        var flight = new ReturnFlight(80, 300);
        double[] home = {0, 64, 0}, at = {20, 64, 20};
        double speed = 0;
        var phases = new ArrayList<ReturnFlight.Phase>();
        for (int tick = 0; tick < 500 && flight.phase() != ReturnFlight.Phase.COMPLETE; tick++) {
            double[] route = flight.target(at[0], at[1], at[2], home, speed);
            if (phases.isEmpty() || phases.get(phases.size() - 1) != flight.phase()) phases.add(flight.phase());
            double[] to = {route[0] - at[0], route[1] - at[1], route[2] - at[2]};
            speed = Math.min(1, length(to));
            // The speed > 0 guard keeps the loop from dividing by a zero length once the drone is
            // on its target.
            for (int i = 0; i < 3 && speed > 0; i++) at[i] += to[i] / length(to) * speed;
        }
        assertEquals(List.of(ReturnFlight.Phase.CLIMB, ReturnFlight.Phase.CRUISE, ReturnFlight.Phase.DESCEND,
            ReturnFlight.Phase.HOVER, ReturnFlight.Phase.COMPLETE), phases);
    }

    @Test
    void returnFlightClimbsAgainOverObstaclesOrDriftAndTimesOut() {
        double[] home = {0, 64, 0};
        var flight = new ReturnFlight(80, 100);
        // Already at y 80, away from home, the flight goes straight to CRUISE.
        flight.target(20, 80, 20, home, 0);
        assertEquals(ReturnFlight.Phase.CRUISE, flight.phase());
        // Rising to 120 sends it back to CLIMB. The target it then gives is clamped to the ceiling
        // of 100.
        flight.rise(120);
        assertEquals(ReturnFlight.Phase.CLIMB, flight.phase());
        assertEquals(100, flight.target(20, 80, 20, home, 0)[1]); // never above the ceiling
        var descending = new ReturnFlight(80, 300);
        descending.target(0, 80, 0, home, 0);
        assertEquals(ReturnFlight.Phase.DESCEND, descending.phase());
        // Drifting 9 blocks sideways and down to 70 while descending puts it back into CLIMB.
        descending.target(9, 70, 0, home, 0);
        assertEquals(ReturnFlight.Phase.CLIMB, descending.phase());
        var stuck = new ReturnFlight(80, 300);
        // TIMEOUT_TICKS + 1 calls without moving from the far point end in FAILED.
        for (int i = 0; i <= ReturnFlight.TIMEOUT_TICKS; i++) stuck.target(20, 64, 20, home, 0);
        assertEquals(ReturnFlight.Phase.FAILED, stuck.phase());
    }
}
