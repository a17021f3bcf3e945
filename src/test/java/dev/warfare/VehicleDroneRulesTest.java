/*
 * Tests spawn-point gating, the admin vehicle commands, bot boarding of a player's tank and the
 * drone damage rules. Pure rule checks call VehicleSpawnRules.eligible and DroneCombat directly on
 * hand-built points and drones. The command tests boot a real server through ServerRun in the temp
 * root, send console lines and wait for expected replies. Two runs share one root in sequence, so
 * the second run sees what the first saved.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import dev.warfare.drone.DroneEntity;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VehicleDroneRulesTest {
    /**
     * JUnit gives each test a fresh directory, so spawn files, arenas and server state never carry
     * between tests.
     */
    @TempDir Path root;

    /** A ukraine (team 1) tank point locked behind 50 team score, built as VehicleSpawns builds it. */
    private static VehicleSpawnStore.Point locked() {
        var point = new VehicleSpawnStore.Point("tank", "mcsp:t90a_green", "minecraft:overworld", 0, 70, 0, 0, 1, 60);
        point.requiredScore = 50;
        return point;
    }

    @Test
    void lockedSpawnPointOpensOnceItsTeamReachesTheScore() {
        var point = locked();
        // The arguments after the point are match running, team 0 score, team 1 score and elapsed
        // seconds; the point's team 1 has only 49 of 50, so team 0's 900 does not open it.
        assertFalse(VehicleSpawnRules.eligible(point, true, 900, 49, 3000), "the other team's score does not count");
        assertTrue(VehicleSpawnRules.eligible(point, true, 0, 50, 0));
        // A requiredScore of 0 removes the gate, so the match-running flag no longer matters.
        point.requiredScore = 0;
        assertTrue(VehicleSpawnRules.eligible(point, false, 0, 0, 0), "an ungated point spawns even between matches");
    }

    @Test
    void lockedSpawnPointRefusesOutsideAMatchAndUntilBothTermsAreMet() {
        var point = locked();
        // The score of 50 is met, but a gated point still needs a running match.
        assertFalse(VehicleSpawnRules.eligible(point, false, 50, 50, 0), "no match running");
        point.requiredElapsedSeconds = 120;
        // With requireBoth the elapsed time must also pass: at 119 seconds the score alone is not
        // enough, and the 120 second bound is inclusive.
        point.requireBoth = true;
        assertFalse(VehicleSpawnRules.eligible(point, true, 50, 50, 119));
        assertTrue(VehicleSpawnRules.eligible(point, true, 50, 50, 120));
    }

    @Test
    void gatedPointForgetsItsVehicleOnRestart() throws Exception {
        var server = new MinecraftServer(root);
        server.addLevel(new ServerLevel(server, Level.f_46428_));
        // The store file is written where the VehicleSpawns lifecycle below reads and rewrites it,
        // so loading it afterwards shows what stop saved.
        var file = Battlefields.configuration(server.m_129843_(LevelResource.f_78182_), "vehicle-spawns.json");
        var gated = locked();
        var open = new VehicleSpawnStore.Point("truck", "mcsp:ural", "minecraft:overworld", 9, 70, 0, 0, 0, 60);
        // Both points carry a vehicle id, as if a vehicle had spawned before the restart.
        gated.vehicle = UUID.randomUUID();
        open.vehicle = UUID.randomUUID();
        VehicleSpawnStore.save(file, List.of(gated, open));
        var spawns = new VehicleSpawns();
        // One start and stop with no match running is enough to rewrite the file.
        spawns.start(server);
        spawns.stop();
        var saved = VehicleSpawnStore.load(file);
        assertNull(saved.get(0).vehicle, "a locked point waits for the next match's unlock");
        assertEquals(open.vehicle, saved.get(1).vehicle);
    }

    @Test
    void spawnPointIsRefusedOrSetThenLockedUntilTheMatchSpawnsItAndRemoved() throws Exception {
        ServerRun.arena(root);
        try (var server = new ServerRun(root)) {
            server.send("warfare admin vehicle types").await("Vehicles (2): mcsp:t90a_green, mcsp:tos1a");
            // An unknown team is refused before any point is stored, so the name tos is still free
            // on the next line.
            server.send("warfare admin vehicle set tos mcsp:tos1a martians 40 64 10 0").await("Team must be russia, ukraine or neutral.");
            server.send("warfare admin vehicle set tos mcsp:tos1a ukraine 40 64 10 0").await("Vehicle spawned.");
            // A taken name is refused even with a different type and team.
            server.send("warfare admin vehicle set tos mcsp:t90a_green russia 0 64 0 0").await("Name already exists");
            // The later list shows this as a 0 score, 5 second gate where either term is enough.
            server.send("warfare admin vehicle unlock tos 0 5 either").await("Updated unlock requirements for tos.");
            server.send("warfare admin vehicle validatecombat", "warfare admin savebackup").await("Regeneration backup saved");
            // A non-zero exit code fails the test and prints the whole server log.
            assertEquals(0, server.stop(), server.output());
            assertFalse(server.output().contains("Exception"), server.output());
        }
        try (var server = new ServerRun(root)) {
            // The second run reads the point back from disk; block coordinates 40 and 10 are shown
            // centred as 40.5 and 10.5, and 60s appears though the set command gave no such value.
            server.send("warfare admin vehicle list").await("tos · mcsp:tos1a · Ukraine · minecraft:overworld 40.5 64.0 10.5 · 60s · Locked: 5s elapsed");
            // A line starting with @ is sent as the named player; joining starts the match that
            // the gate waits for.
            server.send("@Ann warfare play").await("Ann joined the match");
            // Six seconds passes the five second elapsed term.
            Thread.sleep(6000);
            server.send("warfare admin vehicle list").await("· 60s · Active");
            server.send("warfare admin vehicle remove tos", "warfare admin vehicle list").await("No vehicle spawn points configured.");
            assertEquals(0, server.stop(), server.output());
            assertFalse(server.output().contains("Exception"), server.output());
        }
    }

    @Test
    void botsBoardTheTankAPlayerDrivesUntilTheDriverEjectsThem() throws Exception {
        ServerRun.arena(root);
        try (var server = new ServerRun(root)) {
            // The stone floor gives the bots ground near the spawn; only the russia team gets
            // bots, three of them.
            server.send("fill -120 63 -20 -80 63 20 minecraft:stone", "warfare admin bots russia 3", "warfare admin bots ukraine 0",
                    "warfare admin savebackup");
            server.await("Regeneration backup saved");
            // The player is teleported two blocks from the russia tank point so the near lookup
            // below finds the tank.
            server.send("warfare admin vehicle set tank mcsp:t90a_green russia -95 64 0 0", "@Ann warfare play", "tp Ann -97 64 0");
            server.await("Ann joined the match");
            Thread.sleep(1000);
            // The near reply lists entities with their numeric id before the type; the group
            // captures the tank's id.
            Matcher tank = Pattern.compile("(\\d+) mcsp:t90a_green").matcher(server.send("@Ann near").await("mcsp:t90a_green"));
            assertTrue(tank.find(), server.output());
            // The player boards the tank, then allows friendly bots to board it.
            server.send("@Ann use " + tank.group(1), "@Ann warfare vehicle allowbots").await("Friendly bots may board this vehicle.");
            // Seeded with a zero count so the loop runs at least once.
            String ejected = "Ejected 0";
            // Up to 20 one-second tries; each try ejects the bots and allows boarding again, and
            // the loop stops at the first non-zero count.
            for (int tries = 0; tries < 20 && ejected.startsWith("Ejected 0"); tries++) {
                Thread.sleep(1000);
                String output = server.send("@Ann warfare vehicle ejectbots", "@Ann warfare vehicle allowbots").await("Friendly bots may board");
                // The awaited output can hold earlier replies, so only the last Ejected line is
                // kept.
                ejected = output.substring(output.lastIndexOf("Ejected "));
            }
            // The count must be 1 to 9; (?s) lets the trailing .* span the rest of the output.
            assertTrue(ejected.matches("(?s)Ejected [1-9] bots\\. Boarding disabled.*"), server.output());
            assertEquals(0, server.stop(), server.output());
        }
    }

    @Test
    void droneBlastHitsEnemiesButSparesTeammates() {
        // enemies holds both ways between teams 0 and 1 and never within one team.
        assertTrue(DroneCombat.enemies(0, 1));
        assertTrue(DroneCombat.enemies(1, 0));
        assertFalse(DroneCombat.enemies(1, 1));
    }

    @Test
    void protectedDroneIgnoresHitsFromOutsideTheMatch() {
        var level = new ServerLevel(new MinecraftServer(root), Level.f_46428_);
        var stranger = new ArmorStand(level, 0, 70, 0);
        // The damage source is built from an armor stand, which belongs to no team.
        var blast = level.m_269111_().m_269036_(stranger, stranger);
        // A team of -1 on either side is never an enemy.
        assertFalse(DroneCombat.enemies(-1, 0), "teamless owner");
        assertFalse(DroneCombat.enemies(0, -1), "teamless target");

        var classDrone = new DroneEntity(null, level);
        classDrone.setOwner(UUID.randomUUID()); // offline, and no match runs
        // Setting a class with a value of 2400 makes the drone protected while its owner is
        // offline and no match runs.
        classDrone.configureClass(ClassRules.INFANTRY, 2400);
        assertTrue(DroneCombat.protectedDrone(classDrone));
        assertFalse(DroneCombat.enemyCanDamage(classDrone, stranger));
        // The hurt call returns false and health stays at MAX_HEALTH, so the blast was fully
        // refused.
        assertFalse(classDrone.m_6469_(blast, 10));
        assertEquals(DroneEntity.MAX_HEALTH, classDrone.droneHealth());

        // A drone with no owner and no class has no protection.
        var plain = new DroneEntity(null, level);
        assertFalse(DroneCombat.protectedDrone(plain));
        assertTrue(plain.m_6469_(blast, 10), "an unprotected drone takes any hit");
    }
}
