/*
 * Checks CombatShots, which stores one shot per bullet and victim and returns it as lethal only
 * when bullet, victim, attacker and tick all match; it prunes entries by age. Checks
 * BattleAudioRules for gunfire range, gain, travel delay, report tier and the nearest point on a
 * segment. Checks VehicleAim for cone width and scatter direction, and VehicleAmmo for default
 * ammunition counts.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CombatRulesTest {
    /**
     * JUnit's default lifecycle builds a new instance for each test, so every test gets fresh ids.
     */
    private final UUID bullet = UUID.randomUUID(), victim = UUID.randomUUID(), shooter = UUID.randomUUID();

    @Test
    void lethalShotMatchesBulletVictimAttackerAndTick() {
        var shots = new CombatShots();
        // The shot is recorded at tick 10, so only a lookup at tick 10 can match it.
        var shot = new CombatShots.Shot(shooter, "ak47", true, 20f, 10);
        shots.put(bullet, victim, shot);
        assertNull(shots.lethal(bullet, victim, UUID.randomUUID(), 10), "another attacker");
        assertNull(shots.lethal(bullet, victim, shooter, 11), "another tick");
        assertNull(shots.lethal(bullet, UUID.randomUUID(), shooter, 10), "another victim");
        // A null bullet never matches.
        assertNull(shots.lethal(null, victim, shooter, 10));
        assertSame(shot, shots.lethal(bullet, victim, shooter, 10));
        // takeLethal returns the same shot as lethal but also removes it.
        assertSame(shot, shots.takeLethal(bullet, victim, shooter, 10));
        assertNull(shots.remove(bullet, victim), "taking the lethal shot removes it");
    }

    @Test
    void pruneDropsShotsOlderThanTwoTicks() {
        var shots = new CombatShots();
        // A shot from tick 8 survives prune(10), two ticks later, and is gone after prune(11),
        // three ticks later.
        shots.put(bullet, victim, new CombatShots.Shot(shooter, "ak47", false, 20f, 8));
        shots.prune(10);
        assertNotNull(shots.lethal(bullet, victim, shooter, 8));
        shots.prune(11);
        assertNull(shots.remove(bullet, victim));
    }

    @Test
    void shotRangeScalesWithLevelWithinItsClamp() {
        // The range is 8 blocks per level: 100 gives 800, 10 would give 80 and is raised to 768,
        // and 200 would give 1600 and is cut to 1024; with true, 20 gives 160 and 100 is cut to
        // 192.
        assertEquals(800, BattleAudioRules.range(100, false));
        assertEquals(768, BattleAudioRules.range(10, false));
        assertEquals(1024, BattleAudioRules.range(200, false));
        assertEquals(160, BattleAudioRules.range(20, true));
        assertEquals(192, BattleAudioRules.range(100, true));
    }

    @Test
    void gunGainFallsOffToSilenceAtTheRange() {
        // Distance 48 over a 768 range gives a gain of about 0.48; distance 0 gives full gain.
        assertEquals(0.4795, BattleAudioRules.gunGain(48, 768), 1e-3);
        assertEquals(1.0, BattleAudioRules.gunGain(0, 768), 1e-6);
        assertEquals(1.0, BattleAudioRules.gunGain(-5, 768), 1e-6, "negative distance counts as zero");
        assertTrue(BattleAudioRules.gunGain(100, 768) > BattleAudioRules.gunGain(200, 768));
        assertEquals(0f, BattleAudioRules.gunGain(768, 768));
        // A NaN distance and a zero range both give silence.
        assertEquals(0f, BattleAudioRules.gunGain(Double.NaN, 768));
        assertEquals(0f, BattleAudioRules.gunGain(10, 0));
    }

    @Test
    void soundDelayAndReportTierFollowDistance() {
        // At 343 blocks per second, 343 blocks takes one second, or 20 ticks; 5000 blocks is
        // capped at 60 ticks, and negative or infinite distances give 0.
        assertEquals(20, BattleAudioRules.travelTicks(343));
        assertEquals(0, BattleAudioRules.travelTicks(-50));
        assertEquals(60, BattleAudioRules.travelTicks(5000));
        assertEquals(0, BattleAudioRules.travelTicks(Double.POSITIVE_INFINITY));
        // Below 48 is near, 48 up to below 160 is mid, and 160 or more is far.
        assertEquals("near", BattleAudioRules.reportTier(47.9));
        assertEquals("mid", BattleAudioRules.reportTier(48));
        assertEquals("far", BattleAudioRules.reportTier(160));
    }

    @Test
    void nearestPointFractionIsClampedToTheSegment() {
        // The point (5, 3, 0) projects halfway onto the segment from the origin to (10, 0, 0); x
        // 15 falls past the end and is clamped to 1.
        assertEquals(0.5, BattleAudioRules.fraction(5, 3, 0, 0, 0, 0, 10, 0, 0), 1e-9);
        assertEquals(1.0, BattleAudioRules.fraction(15, 0, 0, 0, 0, 0, 10, 0, 0));
        assertEquals(0.0, BattleAudioRules.fraction(5, 0, 0, 1, 1, 1, 1, 1, 1), "a point segment");
    }

    @Test
    void vehicleAimConeGrowsWithEachTermUpToItsCap() {
        // The cone starts at 3 for zero or negative terms, reaches 6 for 40, 0.5 and 0.1, and is
        // capped at 10.5.
        assertEquals(6.0, VehicleAim.cone(40, 0.5, 0.1), 1e-9);
        assertEquals(10.5, VehicleAim.cone(1000, 10, 10), 1e-9);
        assertEquals(3.0, VehicleAim.cone(-5, -1, -1), 1e-9);
    }

    /**
     * Capping the cosine at 1 keeps acos from returning NaN when rounding pushes the value just
     * above 1.
     */
    private static double degreesBetween(Vec3 a, Vec3 b) {
        return Math.toDegrees(Math.acos(Math.min(1, a.m_82541_().m_82526_(b.m_82541_()))));
    }

    @Test
    void scatterStaysOnTheConeEvenWhenAimingStraightUp() {
        var zero = new Vec3(0, 0, 0);
        // A zero direction comes back as the same instance.
        assertSame(zero, VehicleAim.scatter(zero, 5, 1, 0.3));
        var forward = new Vec3(3, 0, 4);
        // A spread of 0 returns the forward direction scaled to length 1.
        var centre = VehicleAim.scatter(forward, 5, 0, 0.3);
        assertEquals(0.0, degreesBetween(centre, forward), 1e-6);
        assertEquals(1.0, centre.m_82553_(), 1e-9);
        assertEquals(5.0, degreesBetween(VehicleAim.scatter(forward, 5, 1, 0.3), forward), 1e-6);
        var up = new Vec3(0, 2, 0);
        // Even aiming straight up, a full spread lands exactly 5 degrees off the aim.
        assertEquals(5.0, degreesBetween(VehicleAim.scatter(up, 5, 1, 0.7), up), 1e-6);
    }

    @Test
    void startingVehicleAmmoUsesTheTableOrTwoMagazines() {
        assertEquals(512, VehicleAmmo.defaultCount("mcsp:bullet762", 30));
        assertEquals(128, VehicleAmmo.defaultCount("mcsp:25mm_ap", 30));
        assertEquals(16, VehicleAmmo.defaultCount("mcsp:125mm_he", 30));
        // Ammunition missing from the table gets two magazines, 2 × 30 = 60; two 400-round
        // magazines would be 800, but 512 is expected.
        assertEquals(60, VehicleAmmo.defaultCount("superbwarfare:rifle_ammo", 30));
        assertEquals(512, VehicleAmmo.defaultCount("superbwarfare:rifle_ammo", 400));
    }
}
