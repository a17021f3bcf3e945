/*
 * Checks the swarm helpers as plain functions. SquadLinks holds up to eight drones and a primary,
 * and each operation returns a squad that the test reassigns. SwarmSelection steps to the next
 * usable drone, SwarmMath places followers around a leader and steers them, PayloadDispatch picks
 * a drone for an order, and DroneVariant packs a kind and a color into one id.
 */
package dev.warfare.drone;

import static org.junit.jupiter.api.Assertions.*;

import dev.warfare.drone.DroneVariant.Color;
import dev.warfare.drone.DroneVariant.Kind;
import dev.warfare.drone.PayloadDispatch.Candidate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

/** Squads on a multi-remote, switching drones, the follower ring, payload orders and drone variants. */
class SwarmRulesTest {
    /**
     * Ten distinct, repeatable UUIDs whose low bits are 1 through 10.
     */
    static final UUID[] U = IntStream.range(0, 10).mapToObj(i -> new UUID(0, i + 1)).toArray(UUID[]::new);

    @Test
    void squadHoldsEightDistinctDronesWithOnePrimary() {
        var squad = SquadLinks.EMPTY;
        // Of the ten added, only the first eight stay. The first is primary, and adding one
        // already present gives an equal squad.
        for (UUID id : U) squad = squad.add(id);
        assertEquals(Arrays.asList(U).subList(0, 8), squad.drones());
        assertEquals(U[0], squad.primary());
        assertEquals(squad, squad.add(U[1]));
        squad = squad.select(U[7]).cycle(); // wraps from the last to the first
        // primaryNumber counts from 1, so after wrapping the primary is the first drone.
        assertEquals(1, squad.primaryNumber());
        // Removing the primary makes the first drone primary again.
        squad = squad.select(U[3]).remove(U[3]);
        assertEquals(U[0], squad.primary());
        // Packing and parsing round-trip the squad and its primary.
        assertEquals(squad, SquadLinks.parse(squad.packed(), squad.primary().toString()));
        // Nulls and duplicates are dropped, and a primary that is not in the list falls back to
        // the first drone.
        assertEquals(List.of(U[0], U[1]), new SquadLinks(Arrays.asList(U[0], null, U[0], U[1]), U[9]).drones());
        // An entry that is not a UUID is skipped, and an empty primary string falls back to the
        // first drone.
        var parsed = SquadLinks.parse("bad," + U[4] + "," + U[5], "");
        assertEquals(List.of(U[4], U[5]), parsed.drones());
        assertEquals(U[4], parsed.primary());
        assertEquals(0, SquadLinks.EMPTY.primaryNumber());
    }

    @Test
    void switchingSkipsUnavailableDronesAndWraps() {
        var squad = new SquadLinks(List.of(U[0], U[1], U[2], U[3]), U[1]);
        // From U[1], direction 1 gives U[2] and -1 gives U[0]. An unavailable drone is skipped,
        // the last wraps to the first, and null means no drone is available.
        assertEquals(U[2], SwarmSelection.next(squad, U[1], 1, id -> true));
        assertEquals(U[0], SwarmSelection.next(squad, U[1], -1, id -> true));
        assertEquals(U[3], SwarmSelection.next(squad, U[1], 1, id -> id != U[2]));
        assertEquals(U[0], SwarmSelection.next(squad, U[3], 1, id -> true));
        assertNull(SwarmSelection.next(squad, U[1], 1, id -> false));
    }

    @Test
    void followersSpreadEvenlyAroundTheLeaderAtCappedSpeed() {
        for (int i = 0; i < 4; i++) {
            // Four followers sit on a ring of radius 3.8 and a quarter turn apart, at a height
            // within 0.3 of 1.2.
            double[] a = SwarmMath.offset(i, 4, 250), b = SwarmMath.offset((i + 1) % 4, 4, 250);
            assertEquals(3.8, Math.hypot(a[0], a[2]), 1e-9);
            assertEquals(0, a[0] * b[0] + a[2] * b[2], 1e-9); // a quarter turn apart
            assertEquals(1.2, a[1], 0.3 + 1e-9);
        }
        assertArrayEquals(new double[3], SwarmMath.offset(0, 0, 5));
        double[] zero = new double[3], v = zero;
        // A target 50 blocks away along x drives the velocity up to MAX_SPEED, where it stays.
        for (int i = 0; i < 100; i++) v = SwarmMath.step(v, zero, zero, new double[] {50, 0, 0}, zero);
        assertEquals(SwarmMath.MAX_SPEED, v[0], 1e-9);
        // A NaN in the inputs gives a zero velocity.
        assertArrayEquals(zero, SwarmMath.step(v, new double[] {Double.NaN, 0, 0}, zero, zero, zero));
    }

    @Test
    void payloadGoesToAnIdleDroneOfThePreferredKind() {
        var bomber = new Candidate(U[0], Kind.BOMBER, false, 0);
        var cooling = new Candidate(U[1], Kind.BOMBER, false, 5);
        var busy = new Candidate(U[2], Kind.ATTACK, true, 0);
        var attack = new Candidate(U[3], Kind.ATTACK, false, 0);
        var camera = new Candidate(U[4], Kind.CAMERA, false, 0);
        var all = List.of(cooling, bomber, busy, camera, attack);
        // With the flag true and no further argument, the idle attack drone U[3] is chosen. With
        // both flags true, the idle bomber U[0] wins, skipping U[1], which still has cooldown 5.
        assertEquals(U[3], PayloadDispatch.choose(all, true));
        assertEquals(U[0], PayloadDispatch.choose(all, true, true));
        assertEquals(U[3], PayloadDispatch.choose(all, false, true)); // no bombs to carry
        // Only a cooling bomber, a busy attack drone and a camera are left, so nothing is chosen.
        assertNull(PayloadDispatch.choose(List.of(cooling, busy, camera), true, true));
    }

    @Test
    void variantPacksIntoOneNetworkIdAndSurvivesBadSaves() {
        var ids = new HashSet<Integer>();
        // Every kind and color pair round-trips through its network id, and no two pairs share an
        // id.
        for (Kind kind : Kind.values())
            for (Color color : Color.values()) {
                var variant = new DroneVariant(kind, color);
                assertEquals(variant, DroneVariant.fromNetwork(variant.networkId()));
                assertTrue(ids.add(variant.networkId()));
            }
        // Ids 16 and -1 both decode to DEFAULT.
        assertEquals(DroneVariant.DEFAULT, DroneVariant.fromNetwork(16));
        assertEquals(DroneVariant.DEFAULT, DroneVariant.fromNetwork(-1));
        assertEquals("drone", DroneVariant.DEFAULT.itemId());
        assertEquals("blue_bomber_drone_body", new DroneVariant(Kind.BOMBER, Color.BLUE).bodyModel());
        // An unknown saved color keeps the saved kind and falls back to WHITE.
        assertEquals(new DroneVariant(Kind.BOMBER, Color.WHITE), DroneVariant.fromSave("BOMBER", "PINK"));
    }
}
