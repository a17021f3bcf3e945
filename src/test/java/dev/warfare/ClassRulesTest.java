/*
 * Checks the per-class tables in ClassRules: melee weapon, drone battery and range, speed change,
 * medical kit, ammunition reserve and which class ids are valid. It also checks the refill
 * arithmetic and which weapon types can be refilled. ScoutTags stores per-key tags with a tick of
 * expiry, and the tests check their expiry, re-marking, one-time consumption and pruning.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ClassRulesTest {
    /**
     * Turns a class id into the name of its EquipmentCatalog.MELEE entry, as picked by
     * ClassRules.melee.
     */
    private static String meleeName(int classId) {
        return EquipmentCatalog.MELEE[ClassRules.melee(classId)].name();
    }

    @Test
    void eachClassIsIssuedWhatItsDescriptionPromises() {
        // Infantry: 192 m / 2 min drone, baton. Heavy: hammer, 10% slower. Scout: 512 m / 5 min, knife, less ammo.
        // Support: repair crowbar.
        assertEquals("Baton", meleeName(ClassRules.INFANTRY));
        assertEquals("Hammer", meleeName(ClassRules.HEAVY));
        assertEquals("Knife", meleeName(ClassRules.SCOUT));
        assertEquals("Repair crowbar", meleeName(ClassRules.SUPPORT));
        assertEquals("Baton", meleeName(7), "unknown classes fall through to the infantry melee");
        // At 20 ticks per second, 2 minutes is 120 × 20 = 2400 ticks and 5 minutes is 300 × 20 =
        // 6000 ticks.
        assertEquals(2400, ClassRules.battery(ClassRules.INFANTRY));
        assertEquals(6000, ClassRules.battery(ClassRules.SCOUT));
        assertEquals(192, ClassRules.range(ClassRules.INFANTRY));
        assertEquals(512, ClassRules.range(ClassRules.SCOUT));
        assertEquals(256, ClassRules.range(ClassRules.SUPPORT));
        assertEquals(-0.1, ClassRules.speed(ClassRules.HEAVY));
        assertEquals(1, ClassRules.medicalKit(ClassRules.SCOUT));
        assertEquals(2, ClassRules.medicalKit(ClassRules.SUPPORT));
        // The scout keeps 120 of a 200-round reserve (60%), while infantry keeps all 200.
        assertEquals(120, ClassRules.reserve(ClassRules.SCOUT, 200));
        assertEquals(200, ClassRules.reserve(ClassRules.INFANTRY, 200));
        assertTrue(ClassRules.valid(ClassRules.SUPPORT));
        assertFalse(ClassRules.valid(-1));
        // The ids -1 and 4 are both outside the valid range.
        assertFalse(ClassRules.valid(4));
    }

    @Test
    void refillNeverOverfillsAndSkipsLaunchers() {
        // A 30-round magazine holding 25 needs 5, and the 10 available cover that, so 5 rounds are
        // refilled.
        assertEquals(5, ClassRules.refillRounds(25, 30, 10));
        assertEquals(30, ClassRules.refillRounds(-5, 30, 40), "negative current counts as empty");
        assertEquals(0, ClassRules.refillRounds(35, 30, 10), "an overfull magazine gets nothing, never a negative");
        // A negative supply refills nothing.
        assertEquals(0, ClassRules.refillRounds(0, 30, -4));
        assertFalse(ClassRules.refillable("LAUNCHER"));
        assertTrue(ClassRules.refillable("RIFLE"));
    }

    @Test
    void scoutTagsExpireIndependentlyAndAreConsumedOnce() {
        var tags = new ScoutTags();
        UUID key = UUID.randomUUID(), early = UUID.randomUUID(), late = UUID.randomUUID();
        tags.mark(key, early, 100);
        tags.mark(key, late, 250);
        // The early tag, marked at 100, expires at tick 300 exactly; the late tag, marked at 250,
        // lasts until 450.
        assertEquals(Set.of(late), tags.consume(key, 300), "a tag expires exactly 200 ticks after marking");
        assertEquals(Set.of(), tags.consume(key, 301), "consume removes every tag of the key");

        // Marking the same pair again at 150 moves its expiry from 200 to 350, so the tag is still
        // live at 320.
        tags.mark(key, early, 0);
        tags.mark(key, early, 150);
        assertEquals(Set.of(early), tags.consume(key, 320), "marking again moves the expiry");
    }

    @Test
    void pruneDropsOnlyExpiredTags() {
        var tags = new ScoutTags();
        UUID stale = UUID.randomUUID(), fresh = UUID.randomUUID();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        tags.mark(stale, a, 0);
        tags.mark(fresh, b, 150);
        // Prune at 200 drops the stale tag (0 + 200) and keeps the fresh one, which expires at
        // 350; without the prune the stale tag would still be returned at tick 100.
        tags.prune(200);
        assertEquals(Set.of(), tags.consume(stale, 100), "an expired tag is gone after prune");
        assertEquals(Set.of(b), tags.consume(fresh, 300));
    }
}
