/*
 * Checks the static rules in EmplacementPolicy and MortarMath with plain values and no world:
 * damage and repair arithmetic, who may use or repair an emplacement, zone scoring, and the mortar
 * operating window.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EmplacementRulesTest {
    @Test
    void damageIgnoresBadAmountsAndRepairAddsTenUpToTheMaximum() {
        // 50 − 20 leaves 30, and 10 − 25 stops at 0 instead of going negative.
        assertEquals(30f, EmplacementPolicy.damage(50f, 20));
        assertEquals(0f, EmplacementPolicy.damage(10f, 25));
        // A NaN, infinite, negative or zero amount returns the health unchanged.
        assertEquals(50f, EmplacementPolicy.damage(50f, Double.NaN));
        assertEquals(50f, EmplacementPolicy.damage(50f, Double.POSITIVE_INFINITY));
        assertEquals(50f, EmplacementPolicy.damage(50f, -5));
        assertEquals(50f, EmplacementPolicy.damage(50f, 0));
        // Repair adds 10, so 40 becomes 50, while 95 would reach 105 and is capped at the maximum
        // of 100.
        assertEquals(50f, EmplacementPolicy.repair(40f, 100f));
        assertEquals(100f, EmplacementPolicy.repair(95f, 100f));
    }

    @Test
    void onlyTheOwningTeamUsesAHealthyReadyEmplacement() {
        // The arguments as these cases use them are: placed, owner team, user team, health,
        // disabled, ready and a final flag that is false throughout.
        assertTrue(EmplacementPolicy.usable(true, 1, 1, 10f, false, true, false));
        assertFalse(EmplacementPolicy.usable(true, 0, 1, 10f, false, true, false), "enemy-owned");
        assertFalse(EmplacementPolicy.usable(true, 1, 1, 10f, true, true, false), "disabled");
        assertFalse(EmplacementPolicy.usable(true, 1, 1, 0f, false, true, false), "destroyed");
        assertFalse(EmplacementPolicy.usable(true, 1, 1, 10f, false, false, false), "not ready");
        // Before placement, owner 0 against user team 1 still passes and `disabled` = true is
        // ignored.
        assertTrue(EmplacementPolicy.usable(false, 0, 1, 10f, true, true, false),
                "before placement the user's team owns it and the disabled flag does not apply");
        // User team −1 and team 2 are refused even before placement, so only teams 0 and 1 pass
        // here.
        assertFalse(EmplacementPolicy.usable(false, 0, -1, 10f, false, true, false), "no team");
        assertFalse(EmplacementPolicy.usable(false, 2, 2, 10f, false, true, false), "team out of range");
    }

    @Test
    void unownedEmplacementIsRepairableByEitherTeam() {
        // Owner −1 marks an unowned emplacement that either team may repair; owner 0 against team
        // 1 may not.
        assertTrue(EmplacementPolicy.repairable(-1, 0, false, true, false));
        assertTrue(EmplacementPolicy.repairable(-1, 1, false, true, false));
        assertTrue(EmplacementPolicy.repairable(1, 1, false, true, false));
        assertFalse(EmplacementPolicy.repairable(0, 1, false, true, false));
        assertFalse(EmplacementPolicy.repairable(1, 1, true, true, false), "blocked");
        // Team −1 or 2 is refused even for an unowned emplacement.
        assertFalse(EmplacementPolicy.repairable(-1, -1, false, true, false));
        assertFalse(EmplacementPolicy.repairable(-1, 2, false, true, false));
    }

    @Test
    void onlyCapturedZonesOfAValidTeamScore() {
        // `teamScore` gives 1 only for a captured zone held by a valid team, so team −1 scores 0.
        assertEquals(1, EmplacementPolicy.teamScore(true, 0));
        assertEquals(0, EmplacementPolicy.teamScore(false, 0));
        assertEquals(0, EmplacementPolicy.teamScore(true, -1));
    }

    @Test
    void mortarOperatesOnlyWithinTheOffsetWindowAndEveryCondition() {
        // The last argument must lie in 0 to 16 inclusive, so 16.01, −0.01 and NaN fail, as does
        // `true` in the fourth (mounted) or `false` in the sixth (grounded) position.
        assertTrue(MortarMath.canOperate(true, true, true, false, true, true, 0.0));
        assertTrue(MortarMath.canOperate(true, true, true, false, true, true, 16.0));
        assertFalse(MortarMath.canOperate(true, true, true, false, true, true, 16.01));
        assertFalse(MortarMath.canOperate(true, true, true, false, true, true, -0.01));
        assertFalse(MortarMath.canOperate(true, true, true, false, true, true, Double.NaN));
        assertFalse(MortarMath.canOperate(true, true, true, true, true, true, 1.0), "mounted");
        assertFalse(MortarMath.canOperate(true, true, true, false, true, false, 1.0), "not grounded");
    }
}
