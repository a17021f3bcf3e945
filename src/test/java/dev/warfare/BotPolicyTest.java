/*
 * Checks the bots' decision rules with hand-built inputs: when a zone needs defense, which zone a
 * bot picks or keeps, how occupancy and failed objectives are tracked, how free bots spread over
 * zones or go as support, when teammates help or group, and the combat and detection thresholds.
 * Results are zone indices, with -1 for none.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class BotPolicyTest {
    /**
     * Owner -1 means neutral; the two counts are russia then ukraine, and the tests treat the
     * first as team 0 and the second as team 1.
     */
    private static BotObjectivePolicy.Zone zone(int owner, int russia, int ukraine, double distanceSquared) {
        return new BotObjectivePolicy.Zone(owner, russia, ukraine, distanceSquared);
    }

    private static BotAttackAssignments.Soldier free(List<BotObjectivePolicy.Zone> zones) {
        return new BotAttackAssignments.Soldier(-1, zones, false, false);
    }

    @Test
    void defenseIsNeededWhenContestedOrWhenEnemiesStandOnAZoneTheyDoNotOwn() {
        // For team 0, a neutral zone with both sides, an own zone with two enemies, or a neutral
        // zone with one enemy alone need defense; enemies on their own zone or an empty own zone
        // do not.
        assertTrue(BotObjectivePolicy.needsDefense(zone(-1, 2, 1, 0), 0));
        assertTrue(BotObjectivePolicy.needsDefense(zone(0, 0, 2, 0), 0));
        assertTrue(BotObjectivePolicy.needsDefense(zone(-1, 0, 1, 0), 0));
        assertFalse(BotObjectivePolicy.needsDefense(zone(1, 0, 3, 0), 0), "enemies on their own zone");
        assertFalse(BotObjectivePolicy.needsDefense(zone(0, 0, 0, 0), 0));
    }

    @Test
    void selectRanksNearDefenseThenCaptureThenOwnZones() {
        // covered already holds three team-0 allies so capture wins, a keeper flag reclaims it and
        // the player flag passes it over. Defense at 30 blocks beats capture, at 100 it loses
        // unless no capture is left, and only an unreachable zone gives -1.
        var own = zone(0, 0, 0, 100);
        var capture = zone(-1, 0, 0, 400);
        var covered = zone(1, 3, 0, 50);
        assertEquals(1, BotObjectivePolicy.select(List.of(own, capture, covered), -1, 0, 0), "three allies already capture it");
        var keeper = new BotObjectivePolicy.Zone(1, 3, 0, 50, true);
        assertEquals(2, BotObjectivePolicy.select(List.of(own, capture, keeper), -1, 0, 0));
        var player = new BotObjectivePolicy.Zone(1, 0, 0, 50, false, true);
        assertEquals(1, BotObjectivePolicy.select(List.of(own, capture, player), -1, 0, 0));
        var nearDefense = zone(0, 0, 2, 30 * 30);
        assertEquals(3, BotObjectivePolicy.select(List.of(own, capture, covered, nearDefense), -1, 0, 0));
        var farDefense = zone(0, 0, 2, 100 * 100);
        assertEquals(1, BotObjectivePolicy.select(List.of(own, capture, farDefense), -1, 0, 0), "far defense dropped");
        assertEquals(1, BotObjectivePolicy.select(List.of(own, farDefense), -1, 0, 0), "unless nothing is left to capture");
        var unreachable = new BotObjectivePolicy.Zone(-1, 0, 0, 10, false, false, 0, true);
        assertEquals(-1, BotObjectivePolicy.select(List.of(unreachable), -1, 0, 0));
    }

    @Test
    void selectKeepsTheCurrentZoneOnTiesAndAmongOwnedZones() {
        // Among equal zones the current index wins, an owned current zone is kept though farther,
        // and the out-of-range 7 falls back to the nearest, 0.
        var tied = List.of(zone(-1, 0, 0, 400), zone(-1, 0, 0, 400));
        assertEquals(0, BotObjectivePolicy.select(tied, -1, 0, 0));
        assertEquals(1, BotObjectivePolicy.select(tied, 1, 0, 0));
        var owned = List.of(zone(0, 0, 0, 100), zone(0, 0, 0, 400));
        assertEquals(1, BotObjectivePolicy.select(owned, 1, 0, 0));
        assertEquals(0, BotObjectivePolicy.select(owned, 7, 0, 0), "a stale index is ignored");
    }

    @Test
    void commitmentHoldsWhileMeaningfulAndIsPulledToANearOutnumberedOwnZone() {
        // Unreachable, a quiet own zone and a player-flagged zone are not meaningful; three allies
        // fill a capture unless the third argument is true, six fill it for team 1 unless the
        // fourth is too, and a keeper flag keeps six meaningful.
        assertFalse(BotObjectivePolicy.meaningful(new BotObjectivePolicy.Zone(0, 0, 2, 0, false, false, 0, true), 0, false, false));
        assertTrue(BotObjectivePolicy.meaningful(zone(0, 0, 2, 0), 0, false, false));
        assertFalse(BotObjectivePolicy.meaningful(zone(0, 0, 0, 0), 0, false, false));
        assertFalse(BotObjectivePolicy.meaningful(new BotObjectivePolicy.Zone(-1, 0, 0, 0, false, true), 0, false, false));
        assertFalse(BotObjectivePolicy.meaningful(zone(-1, 3, 0, 0), 0, false, false));
        assertTrue(BotObjectivePolicy.meaningful(zone(-1, 3, 0, 0), 0, true, false), "a player objective allows six");
        assertFalse(BotObjectivePolicy.meaningful(zone(-1, 0, 6, 0), 1, true, false));
        assertTrue(BotObjectivePolicy.meaningful(zone(-1, 0, 6, 0), 1, true, true));
        assertTrue(BotObjectivePolicy.meaningful(new BotObjectivePolicy.Zone(-1, 0, 6, 0, true), 1, false, false));

        var capture = zone(-1, 1, 0, 400);
        // An own zone within 30 blocks with enemies outnumbering allies, 2 to 1 here, pulls the
        // bot from its current zone; at 70 blocks or 2 to 2 it stays, a quiet own current zone is
        // left for the capture, and a far zone needing defense holds.
        assertEquals(0, BotObjectivePolicy.committed(List.of(zone(0, 1, 2, 30 * 30), capture), 1, 0, 0, false, false));
        assertEquals(1, BotObjectivePolicy.committed(List.of(zone(0, 1, 2, 70 * 70), capture), 1, 0, 0, false, false));
        assertEquals(1, BotObjectivePolicy.committed(List.of(zone(0, 2, 2, 30 * 30), capture), 1, 0, 0, false, false), "not outnumbered");
        assertEquals(1, BotObjectivePolicy.committed(List.of(zone(0, 0, 0, 100), capture), 0, 0, 0, false, false), "own quiet zone: reselect");
        assertEquals(0, BotObjectivePolicy.committed(List.of(zone(-1, 0, 1, 100 * 100), capture), 0, 0, 0, false, false), "defense holds");
    }

    @Test
    void occupancyCountsPlayersEachTimeAndBotsOnceAndKeepsSixKeepers() {
        // Zone 0 counts 3, bot 5 once and player -1 twice, and a player there means no keeper;
        // zone 1 gets ids 7 down to 0 and only ids 0 to 5 keep it.
        var occupancy = new BotObjectivePolicy.Occupancy();
        occupancy.include(0, 5);
        occupancy.include(0, 5);
        occupancy.include(0, -1);
        occupancy.include(0, -1);
        occupancy.include(2, 1);
        occupancy.include(-1, 1);
        assertEquals(3, occupancy.count(0));
        assertTrue(occupancy.playerCovered(0));
        assertFalse(occupancy.keeper(0, 5), "a player covers the zone");
        for (int id = 7; id >= 0; id--) occupancy.include(1, id);
        assertEquals(8, occupancy.count(1));
        assertTrue(occupancy.keeper(1, 5));
        assertFalse(occupancy.keeper(1, 6), "only the six lowest ids keep");
        assertFalse(occupancy.keeper(1, 99));
    }

    @Test
    void failedObjectiveIsBlockedSixHundredTicksByIdentityAndPausesShiftIt() {
        // Blocking follows the exact object for 600 ticks, so 699 is blocked and an equal new list
        // is not; after 700 the entry is pruned and 650 is free. A rejection at 0 plus shift(100)
        // and shift(-50) ends at 700, so the negative shift changed nothing.
        var commitment = new BotObjectiveCommitment<List<String>>();
        var zone = new ArrayList<String>();
        commitment.reject(zone, 100);
        commitment.reject(null, 100);
        assertTrue(commitment.blocked(zone, 699));
        assertFalse(commitment.blocked(new ArrayList<>(), 699), "an equal but other target");
        assertFalse(commitment.blocked(zone, 700));
        assertFalse(commitment.blocked(zone, 650), "expired entries are pruned");
        commitment.reject(zone, 0);
        commitment.shift(100);
        commitment.shift(-50);
        assertTrue(commitment.blocked(zone, 650));
        assertFalse(commitment.blocked(zone, 700));
    }

    @Test
    void freeBotsFillEachZoneOfTheLeastThreatenedTierToThreeBeforeAFourth() {
        // Zones 0 and 1 are tier 0 and zone 2 tier 1: the last bot counts into zone 1 first, zone
        // 0 takes bots 0 to 2, zone 1 takes 3 and 4 to reach three, bot 5 becomes a fourth at zone
        // 0, and zone 2 gets none.
        var zones = List.of(zone(-1, 0, 0, 100), zone(-1, 0, 0, 400), new BotObjectivePolicy.Zone(-1, 0, 0, 50, false, false, 1));
        var bots = new ArrayList<BotAttackAssignments.Soldier>();
        for (int i = 0; i < 6; i++) bots.add(free(zones));
        // The last bot already stands in zone 1 and is picked for it first, although it is farther.
        bots.add(new BotAttackAssignments.Soldier(1, List.of(zones.get(0), zone(-1, 0, 0, 900), zones.get(2))));
        assertArrayEquals(new int[]{0, 0, 0, 1, 1, 0, 1}, BotAttackAssignments.assign(bots, 0));
        assertArrayEquals(new int[0], BotAttackAssignments.assign(List.of(), 0));
    }

    @Test
    void squadMovesWholeToAZoneWithRoomRatherThanSplitting() {
        // The three bots in zone 2 already fill it, so the four at owned zone 0 all go to zone 1.
        var zones = List.of(zone(0, 0, 0, 0), zone(-1, 0, 0, 1600), zone(-1, 3, 0, 100));
        var bots = new ArrayList<BotAttackAssignments.Soldier>();
        for (int i = 0; i < 3; i++) bots.add(new BotAttackAssignments.Soldier(2, zones, false, true));
        for (int i = 0; i < 4; i++) bots.add(new BotAttackAssignments.Soldier(0, zones));
        assertArrayEquals(new int[]{2, 2, 2, 1, 1, 1, 1}, BotAttackAssignments.assign(bots, 0));
    }

    @Test
    void captureKeepersClaimTheirZoneFirstUpToSix() {
        // A lone free bot claims the keeper zone, one committed to zone 0 gets -1 here, and of
        // seven free bots six take the farther keeper zone and the seventh zone 1.
        var keeperZones = List.of(new BotObjectivePolicy.Zone(-1, 0, 0, 100, true), zone(-1, 0, 0, 25));
        var plainZones = List.of(zone(-1, 0, 0, 100), zone(-1, 0, 0, 25));
        assertArrayEquals(new int[]{0}, BotAttackAssignments.assign(List.of(new BotAttackAssignments.Soldier(-1, keeperZones, true, true)), 1));
        assertArrayEquals(new int[]{-1}, BotAttackAssignments.assign(List.of(new BotAttackAssignments.Soldier(0, plainZones, true, true)), 1),
                "a committed support bot is left to support()");
        var bots = new ArrayList<BotAttackAssignments.Soldier>();
        for (int i = 0; i < 7; i++) bots.add(free(keeperZones));
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 1}, BotAttackAssignments.assign(bots, 1));
    }

    @Test
    void supportBacksUpTheLeastThreatenedAttackedZoneAndDefendersStay() {
        var zones = List.of(zone(-1, 0, 0, 100), new BotObjectivePolicy.Zone(-1, 0, 0, 100, false, false, 1),
                zone(-1, 0, 0, 10), zone(0, 0, 2, 0));
        var bots = List.of(free(zones), free(zones),
                new BotAttackAssignments.Soldier(-1, zones, true), new BotAttackAssignments.Soldier(-1, zones, true),
                new BotAttackAssignments.Soldier(-1, zones, true), new BotAttackAssignments.Soldier(3, zones, false, true),
                new BotAttackAssignments.Soldier(1, zones, true, true));
        int[] attackers = {0, 1, -1, -1, -1, -1, -1};
        // Zones 0 and 1 are under attack; the three third-flag bots back zone 0, the lower tier,
        // bot 5 stays in defense zone 3, bot 6 backs zone 1, and attackers get -1.
        assertArrayEquals(new int[]{-1, -1, 0, 0, 0, -1, 1}, BotAttackAssignments.support(bots, attackers, 0));
        // With two bots sent to zone 0 and one to zone 1, the spare goes to zone 1 though it is
        // farther.
        var even = List.of(zone(-1, 0, 0, 100), zone(-1, 0, 0, 400));
        var spread = List.of(free(even), free(even), free(even), free(even));
        assertArrayEquals(new int[]{-1, -1, -1, 1}, BotAttackAssignments.support(spread, new int[]{0, 0, 1, -1}, 0),
                "the zone with fewer bots sent wins before distance");
    }

    @Test
    void teammatesHelpTheNearestThreatenedAllyInRange() {
        // A true third flag suffices at 500; otherwise the first flag is needed with at most 100.
        assertTrue(BotTeamwork.needsHelp(false, 500, true));
        assertTrue(BotTeamwork.needsHelp(true, 100, false));
        assertFalse(BotTeamwork.needsHelp(true, 101, false));
        assertFalse(BotTeamwork.needsHelp(false, 50, false));
        // The nearest threatened ally within 1024 squared wins: 2000 is too far, 500 is
        // unthreatened, and of the two at 600 the first is returned.
        var allies = List.of(new BotTeamwork.Ally(2000, true), new BotTeamwork.Ally(500, false),
                new BotTeamwork.Ally(600, true), new BotTeamwork.Ally(600, true));
        assertEquals(2, BotTeamwork.support(allies));
        assertEquals(0, BotTeamwork.support(List.of(new BotTeamwork.Ally(32 * 32, true))));
        assertEquals(-1, BotTeamwork.support(List.of(new BotTeamwork.Ally(32 * 32 + 1, true))));
    }

    @Test
    void squadsAreBlocksOfFourFollowingInFormationBehindTheLeader() {
        // Grouping holds at exactly 48 blocks; a fourth argument of 4 breaks it even at 10, and
        // 48²+1 is out of range.
        assertTrue(BotTeamwork.grouped(0, 3, 0, 0, 48 * 48));
        assertFalse(BotTeamwork.grouped(0, 3, 0, 4, 100));
        assertFalse(BotTeamwork.grouped(0, 1, 0, 2, 48 * 48 + 1));
        // At angle 0, slots 0 and 1 sit 4 back and 3 to either side; slot 2 at a quarter turn
        // lands at (3, -8), so the offset turns with the angle.
        var first = BotTeamwork.formation(0, 0);
        assertEquals(-4, first.x(), 1e-9);
        assertEquals(-3, first.z(), 1e-9);
        var second = BotTeamwork.formation(1, 0);
        assertEquals(-4, second.x(), 1e-9);
        assertEquals(3, second.z(), 1e-9);
        var third = BotTeamwork.formation(2, Math.PI / 2);
        assertEquals(3, third.x(), 1e-9);
        assertEquals(-8, third.z(), 1e-9);
    }

    @Test
    void hurtSignalsLastOneHundredTicksAndRallyWaitsThreeSeconds() {
        // A hurt at 100 is active from 100 through 200; prune(150) keeps it and prune(201) drops
        // it even for earlier queries.
        var signals = new BotTeamwork.Signals();
        UUID bot = UUID.randomUUID();
        signals.hurt(bot, 100);
        assertFalse(signals.active(bot, 99));
        assertTrue(signals.active(bot, 200));
        assertFalse(signals.active(bot, 201));
        signals.prune(150);
        assertTrue(signals.active(bot, 150));
        signals.prune(201);
        assertFalse(signals.active(bot, 150), "pruned");

        // The first call at 1000 starts a 60-tick wait that ends at 1060 and stays released until
        // reset; a call with false releases it at once.
        var rally = new BotTeamwork.Rally();
        assertTrue(rally.waitForAllies(1000, true));
        assertTrue(rally.waitForAllies(1059, true));
        assertFalse(rally.waitForAllies(1060, true));
        assertFalse(rally.waitForAllies(1061, true));
        rally.reset();
        assertTrue(rally.waitForAllies(2000, true));
        rally.reset();
        assertFalse(rally.waitForAllies(3000, false));
        assertFalse(rally.waitForAllies(3001, true), "released until reset");
    }

    @Test
    void contestedBotsHoldWithinFortyBlocksOthersClearTheLane() {
        // Within 1600 squared, inclusive, a contested bot holds when the third flag is true and
        // clears the lane otherwise; beyond it, or uncontested, the result is NONE.
        assertEquals(BotCombatPolicy.Movement.HOLD, BotCombatPolicy.movement(true, 1600, true));
        assertEquals(BotCombatPolicy.Movement.CLEAR_LANE, BotCombatPolicy.movement(true, 1600, false));
        assertEquals(BotCombatPolicy.Movement.NONE, BotCombatPolicy.movement(true, 1601, true));
        assertEquals(BotCombatPolicy.Movement.NONE, BotCombatPolicy.movement(false, 0, true));
        assertTrue(BotCombatPolicy.mayHold(true, false, true));
        assertFalse(BotCombatPolicy.mayHold(false, true, true));
        assertFalse(BotCombatPolicy.mayHold(true, false, false));
    }

    @Test
    void enemiesAreVisibleLivingOpponentsWithinFortyBlocks() {
        // An enemy needs an assigned, different team, third flag true, fourth false and at most
        // 1600 squared; localScore quarters at 256 or less, reactionRefresh needs more than 20
        // ticks past 100, and recentAttack accepts at most 100.
        assertTrue(BotDetection.enemy(0, 1, true, false, true, 1600));
        assertFalse(BotDetection.enemy(0, 1, true, false, true, 1601));
        assertFalse(BotDetection.enemy(0, -1, true, false, true, 10), "unassigned");
        assertFalse(BotDetection.enemy(0, 0, true, false, true, 10));
        assertFalse(BotDetection.enemy(0, 1, true, true, true, 10));
        assertFalse(BotDetection.enemy(0, 1, false, false, true, 10));
        assertEquals(2.5, BotDetection.localScore(10, 256));
        assertEquals(10, BotDetection.localScore(10, 257));
        assertEquals(0.385, BotDetection.score(1, true, true), 1e-12);
        assertTrue(BotDetection.reactionRefresh(121, 100));
        assertFalse(BotDetection.reactionRefresh(120, 100));
        assertFalse(BotDetection.reactionRefresh(50, 100));
        assertTrue(BotDetection.recentAttack(100));
        assertFalse(BotDetection.recentAttack(101));
    }

    @Test
    void scansKeepTheNearestAndRotateThroughTheRest() {
        // Full scans keep the three nearest and three of the rest from a cursor: with 8, cursor 0
        // takes 3 to 5 and next 3, cursor 3 takes 6, 7, 3 and next 1; local scans keep 0 plus two
        // of 1 to 4.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5}, BotDetection.scanIndices(8, 0));
        assertEquals(3, BotDetection.nextCursor(8, 0));
        assertArrayEquals(new int[]{0, 1, 2, 6, 7, 3}, BotDetection.scanIndices(8, 3));
        assertEquals(1, BotDetection.nextCursor(8, 3));
        assertArrayEquals(new int[]{0, 1}, BotDetection.scanIndices(2, 0));
        assertEquals(0, BotDetection.nextCursor(2, 5));
        assertArrayEquals(new int[0], BotDetection.scanIndices(0, 0));

        assertArrayEquals(new int[]{0, 1, 2}, BotDetection.localScanIndices(5, 0));
        assertEquals(2, BotDetection.nextLocalCursor(5, 0));
        assertArrayEquals(new int[]{0, 3, 4}, BotDetection.localScanIndices(5, 2));
        assertEquals(0, BotDetection.nextLocalCursor(5, 2));
        assertArrayEquals(new int[]{0}, BotDetection.localScanIndices(1, 4));
        assertEquals(0, BotDetection.nextLocalCursor(1, 4));

        // Only the nearest is swapped to the front, 1 with 5, and the rest keep their slots.
        var enemies = new ArrayList<>(List.of(5.0, 9.0, 1.0, 7.0));
        BotDetection.nearestFirst(enemies, Double::doubleValue);
        assertEquals(List.of(1.0, 9.0, 5.0, 7.0), enemies);
    }
}
