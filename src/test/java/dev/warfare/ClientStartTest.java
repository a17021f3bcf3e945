/*
 * Starts a server together with a client and drives the client's screens through clicks, typed
 * fields, keys and look requests. Each test awaits the log lines where the client reports its
 * screen, HUD or sounds. Every test gets its own temporary directory. Before each test a config
 * file turns off the client update check. Some tests first prepare an arena, regions or a
 * regeneration backup, then fill a floor before players join.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start with its client (DIR client): the title screen opens, a joined player's State opens the Menu, a death leads to the
 * respawn map, a hit shows the hit marker and distant gunfire is heard; the title screen's Join, the admin menu's answers,
 * display settings across a restart, the update screen's status, the race lobby's buttons and the equipment keys.
 */
class ClientStartTest {
    /**
     * A per-test directory keeps settings from leaking between tests; only the display-settings
     * test restarts twice on the same one.
     */
    @TempDir Path dir;

    @BeforeEach
    void noUpdateCheck() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The file is written before the client starts, so the update check is off from the first
        // screen.
        Files.writeString(dir.resolve("config/warfare-client-update.properties"), "enabled=false\n");
    }

    @Test
    void joinedClientOpensTheMenuFromTheServersState() throws Exception {
        try (var run = new ServerRun(dir, "client")) {
            // The title screen is expected before any player has joined.
            run.await("client: screen WarfareTitleScreen [Join,");
            run.send("@Ann client");
            run.await("client Ann: screen Menu [DEPLOYMENT,");
            run.send("@Ann click SQUADS");
            run.await("client Ann: screen SquadScreen [Squad name,");
            assertEquals(0, run.stop(), run.output());
            assertFalse(run.output().contains("to Ann: State["), run.output());
        }
    }

    @Test
    void deathOpensTheInterludeThenTheRespawnMapWhoseClickRespawnsAtBase() throws Exception {
        ServerRun.arena(dir);
        try (var run = new ServerRun(dir, "client")) {
            // The floor around x -100, z 0 is where Ann's base spawn is expected at the end of the
            // test.
            run.send("fill -110 63 -10 -90 63 10 minecraft:stone", "warfare admin savebackup").await("Regeneration backup saved");
            run.send("@Ann client").await("client Ann: screen Menu [");
            run.send("@Ann click DEPLOY TO MATCH", "@Bob send Action {\"kind\":0}").await("[Bob] [WARFARE] [UA] Bob joined the match.");
            run.send("tp Ann 0 64 5", "kill Ann").await("client Ann: screen DeathInterlude");
            run.await("client Ann: screen RespawnMap [");
            Thread.sleep(4000);
            run.send("@Ann click DEPLOY AT SELECTION");
            Thread.sleep(500); // the spawn choice reaches the server at its next tick
            String kill = run.send("kill Ann").await("victimName=Ann");
            // Only the output after this kill's line is searched, so the position comes from the
            // second death and not the first one at 0 64 5.
            assertTrue(run.await("killed=").substring(kill.length()).contains("x=-99.5, y=64.0, z=0.5"), run.output());
        }
    }

    @Test
    void ownHitShowsTheHitMarkerAndAnOutOfBoundsKillsGunIsHeard20BlocksAway() throws Exception {
        ServerRun.arena(dir);
        // The red region "edge" covers x 15..25, y 60..70 and z -4..4; Cid is later teleported to
        // 20 64 0, inside it.
        ServerRun.regions(dir, "[{\"name\":\"edge\",\"type\":\"red\",\"minX\":15,\"minY\":60,\"minZ\":-4,\"maxX\":25,\"maxY\":70,\"maxZ\":4}]");
        try (var run = new ServerRun(dir, "client")) {
            // Setting the bots to zero leaves only Ann, Bob and Cid in the match.
            run.send("fill -30 63 -20 30 63 20 minecraft:stone", "warfare admin bots 0", "warfare admin savebackup").await("Regeneration backup saved");
            run.send("@Ann client").await("client Ann: screen Menu [");
            run.send("@Ann click DEPLOY TO MATCH").await("[Ann] [WARFARE] [RU] Ann joined the match.");
            run.send("@Bob warfare play").await("[Bob] [WARFARE] [UA] Bob joined the match.");
            run.send("@Cid warfare play").await("[Cid] [WARFARE] [RU] Cid joined the match.");
            // Ann and Bob stand 5 blocks apart, and escape closes Ann's menu before she shoots;
            // the awaited line shows the head shot left Bob at health 10.
            run.send("tp Ann 0 64 0", "tp Bob 5 64 0", "@Ann key escape", "@Ann shoot Bob head").await("\"Bob\" in minecraft:overworld at 5.5 64.0 0.5, health 10.0: SUCCESS");
            Thread.sleep(100);
            run.send("@Ann look").await("client Ann: look HUD:");
            // Awaiting a line end takes the output up to the end of the HUD line that follows the
            // look request.
            String hud = run.await("\n");
            // Only the last HUD line is checked, and it must end with "| 10".
            assertTrue(hud.substring(hud.lastIndexOf("look HUD:")).contains("| 10\n"), hud);
            // Cid enters the red region 20 blocks from Ann, and the test waits until Ann's client
            // starts the m16a1 third-person shot sound.
            run.send("tp Cid 20 64 0").await("client Ann: sound tacz:m16a1/shoot_3p started");
        }
    }

    @Test
    void titleScreenJoinsAnOpWhoseAdminMenuShowsTheServersAnswers() throws Exception {
        try (var run = new ServerRun(dir, "client")) {
            // The look line lists the title screen's buttons in order.
            run.send("@Ann look").await("client: look WarfareTitleScreen: Join | Singleplayer | Settings | Quit |");
            run.send("op Ann", "@Ann click Join").await("client Ann: screen Menu [");
            run.send("@Ann click ADMINISTRATION").await("client Ann: screen AdminMenu [");
            // Zero minutes is refused with the 1–1440 range message; the value 30 below is then
            // accepted.
            run.send("@Ann type Minutes=0", "@Ann click SAVE DURATION");
            Thread.sleep(1000);
            run.send("@Ann look").await("Match length must be 1\u20131440 minutes");
            run.send("@Ann type Minutes=30", "@Ann click SAVE DURATION");
            Thread.sleep(1000);
            run.send("@Ann look").await("Match duration saved");
        }
    }

    @Test
    void appliedDisplaySettingOutlivesARestartAndTheUpdateScreenShowsItsStatus() throws Exception {
        try (var run = new ServerRun(dir, "client")) {
            run.send("@Ann client").await("client Ann: screen Menu [");
            // The label reads OFF before the click; Apply stores the change, and the update screen
            // reached from DISPLAY asks for a valid mods folder.
            run.send("@Ann click DISPLAY", "@Ann click Reduced UI motion: OFF", "@Ann click Apply", "@Ann click DISPLAY",
                    "@Ann click Mods folder / Auto Update", "@Ann look").await("Save a valid mods folder");
            // A clean stop lets the setting be written before the second run starts on the same
            // directory.
            assertEquals(0, run.stop(), run.output());
        }
        try (var run = new ServerRun(dir, "client")) {
            run.send("@Ann client").await("client Ann: screen Menu [");
            // After the restart the same button must read ON.
            run.send("@Ann click DISPLAY").await("Reduced UI motion: ON");
        }
    }

    @Test
    void raceLobbyButtonsRunTheRaceAndEquipmentKeysReachTheServer() throws Exception {
        try (var run = new ServerRun(dir, "client")) {
            run.send("fill -20 63 -20 20 63 20 minecraft:stone", "op Ann", "@Ann client").await("client Ann: screen Menu [");
            // The swap key must leave a gun in Ann's hand, and the bandage key must consume two
            // bandages.
            run.send("@Ann key escape", "@Ann key key.warfare.swap").await("Ann holds 1 tacz:gun");
            run.send("@Ann key key.warfare.bandage").await("Ann used 2 firstaid:bandage");
            run.send("tp Ann 0 64 0", "@Ann dronecourse create loop").await("client Ann: screen CourseEditorScreen [");
            // Start at z 0, a checkpoint at z 10 and the finish at z 18 make up the course.
            run.send("@Ann click Place START here", "tp Ann 0 64 10", "@Ann click Add CHECKPOINT", "tp Ann 0 64 18",
                    "@Ann click Place FINISH here", "@Ann click Publish course").await("Course loop is published");
            // The drone is used on the up face of the floor block at 0 63 0, and the near listing
            // then shows the entity that was placed.
            run.send("tp Ann 0 64 -2", "give Ann warfare:drone", "@Ann hold 15", "@Ann use 0 63 0 up", "@Ann hold 9", "@Ann near");
            // Captures the drone entity's number from the near listing so it can be used in the
            // next step.
            Matcher drone = Pattern.compile("near Ann: (\\d+) warfare:drone").matcher(run.await("warfare:drone \"entity"));
            assertTrue(drone.find(), run.output());
            run.send("@Ann use " + drone.group(1), "@Ann dronerace").await("client Ann: screen RaceLobbyScreen [");
            run.send("@Ann click Create lobby").await("client Ann: screen RaceLobbyScreen [Lobby name, Course name, Create lobby, Join lobby, Refresh, Ready,");
            run.send("@Ann click Ready").await("[Drone race] Ready.");
            run.send("@Ann use").await("client Ann: screen DroneScreen");
            // The k key is expected to start a 5-second countdown.
            run.send("@Ann key k").await("Race starts in 5 seconds!");
        }
    }
}
