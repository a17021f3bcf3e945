/*
 * Checks the respawn rules as pure functions and the per-player out-of-bounds countdown. The
 * cooldown takes the current tick and the last kill tick, the availability checks take team and
 * enemy arguments, and BoundsCountdown counts ticks per player until it is cleared or the player
 * returns inside.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class RespawnRulesTest {
    @Test
    void combatTagLastsTwentySecondsFromTheLastKill() {
        // The tag is 400 ticks at the kill: 1300 is 300 ticks later, leaving 100, and 1400 leaves
        // 0.
        assertEquals(400, RespawnRules.cooldown(1000, 1000));
        assertEquals(100, RespawnRules.cooldown(1300, 1000));
        assertEquals(0, RespawnRules.cooldown(1400, 1000));
        assertEquals(400, RespawnRules.cooldown(900, 1000), "a clock behind the kill stays capped at 400");
        // A kill tick of -1 means no tag and no wait.
        assertEquals(0, RespawnRules.cooldown(1000, -1), "no combat tag");
    }

    @Test
    void spawnOnZoneOrTeammateOnlyForOwnTeamWithoutEnemies() {
        // Available only when the first two arguments match and the third is 0; a count of 1 or a
        // different owner blocks it.
        assertTrue(RespawnRules.zoneAvailable(1, 1, 0));
        assertFalse(RespawnRules.zoneAvailable(1, 1, 1));
        assertFalse(RespawnRules.zoneAvailable(0, 1, 0));
        assertFalse(RespawnRules.zoneAvailable(-1, -1, 0), "an unowned zone is no spawn for a teamless player");

        // True only for the all-clear case; a teamless -1, another team, a count of 1 or the last
        // flag set each block it.
        assertTrue(RespawnRules.teammateAvailable(0, 0, true, true, true, 0, false));
        assertFalse(RespawnRules.teammateAvailable(-1, -1, true, true, true, 0, false));
        assertFalse(RespawnRules.teammateAvailable(0, 1, true, true, true, 0, false));
        assertFalse(RespawnRules.teammateAvailable(0, 0, true, true, true, 1, false));
        assertFalse(RespawnRules.teammateAvailable(0, 0, true, true, true, 0, true));
    }

    @Test
    void outOfBoundsCountsDownFiveSecondsAndResetsInside() {
        var bounds = new BoundsCountdown();
        UUID ann = UUID.randomUUID(), bob = UUID.randomUUID();
        // The first tick outside shows 5 seconds.
        assertEquals(5, bounds.tick(ann, true));
        int seconds = 5;
        for (int tick = 2; tick <= 81; tick++) seconds = bounds.tick(ann, true);
        assertEquals(1, seconds);
        for (int tick = 82; tick <= 99; tick++) seconds = bounds.tick(ann, true);
        // By tick 81 and on through tick 99 the countdown shows 1; tick 100 is the first to show
        // 0.
        assertEquals(1, seconds);
        assertEquals(0, bounds.tick(ann, true));
        assertEquals(0, bounds.tick(ann, true), "stays at zero past 100 ticks");
        assertEquals(5, bounds.tick(bob, true), "each player has an own countdown");
        assertTrue(bounds.contains(ann));
        // Coming back inside returns -1 and drops the player's entry.
        assertEquals(-1, bounds.tick(ann, false));
        assertFalse(bounds.contains(ann));
        assertEquals(5, bounds.tick(ann, true), "leaving bounds again restarts the countdown");
        bounds.clear();
        assertFalse(bounds.contains(bob));
    }
}
