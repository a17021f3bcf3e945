/*
 * Checks the arena's pure rules with literal inputs: capture progress, team choice for joining
 * humans, zone radius reading and range checks, and the order of the checks guarding region
 * selection.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class ArenaRulesTest {
    @Test
    void captureMovesOneStepTowardTheSidePresentAloneWithinThirty() {
        // Read as progress, team-0 count, team-1 count: a side present alone moves progress one
        // step toward its sign, both present leaves it, and at 30 or -30 it stops.
        assertEquals(1, Rules.captureStep(0, 2, 0));
        assertEquals(-1, Rules.captureStep(0, 0, 3));
        assertEquals(5, Rules.captureStep(5, 1, 1), "contested");
        assertEquals(30, Rules.captureStep(30, 1, 0));
        assertEquals(-30, Rules.captureStep(-30, 0, 1));
    }

    @Test
    void newPlayersJoinTheTeamWithFewerHumansAndTeamZeroOnTies() {
        // The arguments are human counts per team; the smaller team is returned and a tie goes to
        // team 0.
        assertEquals(0, Rules.balancedTeam(3, 5));
        assertEquals(1, Rules.balancedTeam(5, 3));
        assertEquals(0, Rules.balancedTeam(4, 4));
    }

    @Test
    void zoneRadiusMustBeTwoTo128BlocksAndSoMustTheFallback() {
        var object = new JsonObject();
        // An absent radius yields the fallback; 2 and 128.0 sit at the inclusive ends, while 128.5
        // passes 128 and throws.
        assertEquals(12, ZoneSize.read(object, 12));
        object.addProperty("radius", 2);
        assertEquals(2, ZoneSize.read(object, 12));
        object.addProperty("radius", 128.0);
        assertEquals(128, ZoneSize.read(object, 12));
        object.addProperty("radius", 128.5);
        var tooBig = assertThrows(IllegalArgumentException.class, () -> ZoneSize.read(object, 12));
        assertEquals("Zone radius must be 2–128 blocks", tooBig.getMessage());
        // The fallback is range-checked too, so 500 throws with no radius present, and NaN fails
        // validate.
        assertThrows(IllegalArgumentException.class, () -> ZoneSize.read(new JsonObject(), 500));
        assertThrows(IllegalArgumentException.class, () -> ZoneSize.validate(Double.NaN));
    }

    @Test
    void worldEditSelectionNeedsAnOperatorThenWorldEdit() {
        var server = new MinecraftServer();
        var level = new ServerLevel(server, Level.f_46428_);
        var player = new ServerPlayer(server, level, UUID.randomUUID(), "ann");
        // A null player gets the operator message, op with 1 still gets it, and only with 2 does
        // the call pass that check and report WorldEdit missing.
        var refused = assertThrows(IllegalArgumentException.class, () -> WorldEditRegions.selection(null, "r", "R"));
        assertEquals("Use the in-game admin panel as an operator", refused.getMessage());
        server.m_6846_().op(player.m_20148_(), 1);
        refused = assertThrows(IllegalArgumentException.class, () -> WorldEditRegions.selection(player, "r", "R"));
        assertEquals("Use the in-game admin panel as an operator", refused.getMessage());
        server.m_6846_().op(player.m_20148_(), 2);
        var missing = assertThrows(IllegalArgumentException.class, () -> WorldEditRegions.selection(player, "r", "R"));
        assertEquals("WorldEdit must be installed on the server", missing.getMessage());
    }
}
