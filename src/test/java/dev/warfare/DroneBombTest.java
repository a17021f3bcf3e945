/*
 * Plays a bomber drone attack through a full ServerRun with a stone floor, four players and two
 * vehicles. A green region covers Dan and one vehicle, while Bob stands under the drone and the
 * other vehicle lies outside the region. After the DropBomb packet, the test checks the kill line
 * and then a nearby listing taken after it for each target's health.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A bomber drone's TNT through the start: it kills the enemy below, while a green region's player and vehicle are spared. */
class DroneBombTest {
    @TempDir Path dir;

    @Test
    void bombKillsTheEnemyBelowButSparesTheGreenRegion() throws Exception {
        ServerRun.arena(dir);
        // The green box spans x 5 to 12, y 60 to 70 and z -4 to 4, taking in Dan at 6, 64, 2 and
        // the shielded vehicle at 6, 64, -2.
        ServerRun.regions(dir, "[{\"name\":\"safe\",\"type\":\"green\",\"minX\":5,\"minY\":60,\"minZ\":-4,\"maxX\":12,\"maxY\":70,\"maxZ\":4}]");
        try (var server = new ServerRun(dir)) {
            // The floor at y 63 carries everyone, and the stone at 0, 66, -1 is the block the
            // drone is placed against; bots are set to 0 so only the four named players take part.
            server.send("fill -20 63 -20 20 63 20 minecraft:stone", "setblock 0 66 -1 minecraft:stone", "warfare admin bots 0",
                    "warfare admin savebackup");
            server.await("Regeneration backup saved");
            server.send("@Ann warfare play", "@Bob warfare play", "@Cid warfare play", "@Dan warfare play");
            server.await("[Dan] [WARFARE] [UA] Dan joined the match.");
            // Bob stands at 0, 64, 0, right below the drone, while Ann stays at z -10, away from
            // the blast.
            server.send("tp Ann 0 64 -10", "tp Bob 0 64 0", "tp Dan 6 64 2", "give Ann warfare:bomber_drone", "give Ann minecraft:tnt 3",
                    "warfare admin vehicle set shielded mcsp:t90a_green ukraine 6 64 -2 0", "warfare admin vehicle set open mcsp:t90a_green ukraine -5 64 0 0",
                    "@Ann hold 15", "@Ann use 0 66 -1 south", "@Ann hold 9", "@Ann near");
            // The capture takes the entity id of the drone standing at 0.5, 66.2, 0.5, which the
            // later commands address.
            Matcher drone = Pattern.compile("(\\d+) warfare:drone \"entity.warfare.drone\" in minecraft:overworld at 0.5 66.2 0.5$")
                    .matcher(server.await("at 0.5 66.2 0.5"));
            assertTrue(drone.find(), server.output());
            server.send("@Ann use " + drone.group(1), "@Ann use", "@Ann send DropBomb {\"entityId\":" + drone.group(1) + "}");
            // The kill is credited to the bomber drone, with Ann's team 0 killing Bob on team 1.
            server.await("victimName=Bob, weapon=Bomber Drone, attackerTeam=0, victimTeam=1");
            server.send("@Ann near");
            server.await("\"Bob\" in minecraft:overworld at 0.5 64.0 0.5, health 0.0");
            // Cutting at the kill line keeps only the listing taken after the bomb.
            String near = server.await("warfare:drone").substring(server.output().indexOf("weapon=Bomber Drone"));
            assertTrue(near.contains("\"Dan\" in minecraft:overworld at 6.5 64.0 2.5, health 20.0"), near);
            // The shielded vehicle inside the green region keeps its full 500 health.
            assertTrue(near.contains("at 6.5 64.0 -1.5, health 500.0"), near);
            assertFalse(near.contains("at -4.5 64.0 0.5, health 500.0"), "the vehicle outside the green region is hit");
            // A clean stop returns exit code 0; the output is shown on failure.
            assertEquals(0, server.stop(), server.output());
        }
    }
}
