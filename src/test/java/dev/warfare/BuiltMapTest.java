/*
 * Builds one map once before all tests, in a first server run: a void map, a stone floor, a spawn
 * for each team 100 blocks apart and a zone at the centre. That run saves the editor template,
 * loads the saved battlefield and stops the server. Each test then starts a new server on the same
 * static temporary directory, so it plays the saved map after a restart. Tests send console lines,
 * await a piece of log text and assert on the captured output. Some tests sleep because an effect
 * only lands on a later server tick.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A map built in its editor (floor, two spawns 100 blocks apart, a zone), saved, loaded and played after a restart. */
class BuiltMapTest {
    @TempDir static Path dir;

    @BeforeAll
    static void buildAndLoad() throws Exception {
        try (var server = new ServerRun(dir)) {
            // The map id alpha must match the later edit, saveeditor and load lines and the
            // bot-skin request further down.
            server.send("op Ann", "@Ann warfare admin maps create alpha Alpha").await("Void map created");
            // The floor spans x -60..60, y 63 and z -10..10, which is 121 × 1 × 21 = 2541 blocks,
            // so the awaited count confirms the whole fill went through.
            server.send("@Ann warfare admin maps edit alpha", "@Ann fill -60 63 -10 60 63 10 minecraft:stone")
                    .await("Successfully filled 2541 block(s)");
            // The Russia spawn sits at x -50 and the Ukraine spawn at x 50, with the zone at the
            // origin; only the last command's reply is awaited, so the earlier steps are checked
            // by the tests themselves.
            server.send("@Ann tp Ann -50 64 0", "@Ann warfare admin spawn russia", "@Ann tp Ann 50 64 0", "@Ann warfare admin spawn ukraine",
                    "@Ann tp Ann 0 64 0", "@Ann warfare admin zone Alpha", "@Ann warfare admin maps saveeditor alpha").await("Editor template saved");
            server.send("@Ann warfare admin maps exit", "warfare admin maps load alpha").await("Saved battlefield loaded");
            // A zero exit code from a clean stop is required before any test starts on the saved
            // map; the output is shown on failure.
            assertEquals(0, server.stop(), server.output());
        }
    }

    @Test
    void deadPlayerRespawnsAtHisBase() throws Exception {
        try (var server = new ServerRun(dir)) {
            server.send("@Bob send Action {\"kind\":0}").await("Bob joined the match.");
            // Waits until the spawn state reports waiting with a zero delay, so the spawn choice
            // below can take effect at once.
            server.send("tp Bob 0 64 5", "kill Bob", "@Bob respawn").await("SpawnState[waiting=true, delay=0");
            server.send("@Bob send SpawnChoice {\"kind\":0,\"id\":\"base\"}");
            Thread.sleep(500); // the spawn choice reaches the server at its next tick
            String output = server.send("kill Bob").await("Killed Bob");
            // The position -49.5, 64, 0.5 is the Russia spawn at x -50 placed at its block centre,
            // and victimTeam=0 puts Bob on that team.
            assertTrue(output.contains("victimName=Bob, weapon=generic_kill, attackerTeam=-1, victimTeam=0, headshot=false, damage=0.0, x=-49.5, y=64.0, z=0.5"),
                    output);
            // The absence of "No safe space" shows the spawn was found standing on the floor.
            assertFalse(server.output().contains("No safe space"), server.output());
        }
    }

    @Test
    void mortarAndAmmoPointOnTheFloorStandReadyInTheMatch() throws Exception {
        try (var server = new ServerRun(dir)) {
            server.send("op Bob", "@Bob send Action {\"kind\":0}").await("Bob joined the match.");
            // Mortar m1 at -40 64 5 and ammo point a1 at -40 64 -6 both stand on the floor near
            // the Russia spawn; the reply is captured up to the saved confirmation.
            String reply = server.send("warfare admin mortar set m1 -40 64 5 30 100", "@Bob send AdminRequest {\"kind\":2,\"id\":1,\"body\":\"{'operation':"
                    + "'emplacement-save','name':'a1','dimension':'minecraft:overworld','x':-40,'y':64,'z':-6,'yaw':0,'maxHealth':50,'type':'ammo'}\"}")
                    .await("message=Emplacement saved");
            // Both emplacements are removed before the assertions run, so the removal also happens
            // when an assertion fails.
            server.send("warfare admin mortar remove m1", "warfare admin mortar remove a1").await("Removed emplacement a1");
            // The regex requires each name's JSON object, up to its first closing brace, to report
            // the status Operational.
            for (String name : new String[] {"m1", "a1"})
                assertTrue(Pattern.compile("\"name\":\"" + name + "\"[^}]*\"status\":\"Operational").matcher(reply).find(), reply);
        }
    }

    @Test
    void zoneMovedInTheAdminPanelMidMatchIsTheObjectiveBesideAMortar() throws Exception {
        try (var server = new ServerRun(dir)) {
            server.send("op Bob", "@Bob send Action {\"kind\":0}").await("Bob joined the match.");
            server.send("warfare admin mortar set m1 -40 64 5 30 100").await("Saved mortar m1");
            Thread.sleep(1500); // the match tick merges the zone with the mortar's
            // The zone keeps its name Alpha and moves to x 10.
            server.send("@Bob send AdminRequest {\"kind\":2,\"id\":1,\"body\":\"{'operation':'zone-save','original':'Alpha','name':'Alpha',"
                    + "'x':10,'y':64,'z':0}\"}").await("message=Zone saved");
            // Action kind 4 asks for the match state, and the output is awaited until the
            // teamShortNames field appears.
            String state = server.send("@Bob send Action {\"kind\":4}").await("teamShortNames=");
            server.send("warfare admin mortar remove m1").await("Removed emplacement m1");
            // An objective at x=10.0 proves the match took up the moved zone rather than the old
            // position at the origin.
            assertTrue(state.contains("Objective[name=Alpha, x=10.0"), state);
        }
    }

    @Test
    void botsDeployAndHeadForTheZone() throws Exception {
        try (var server = new ServerRun(dir)) {
            server.send("warfare admin bots 3", "@Bob send Action {\"kind\":0}").await("Bob joined the match.");
            Thread.sleep(3000);
            server.send("warfare admin botstatus");
            // Group 1 captures the bot count and group 2 the number of bots closer to the
            // objective, read from the status text up to "stalled routes".
            var status = Pattern.compile("Bots: (\\d+), .*closer to objective: (\\d+)").matcher(server.await("stalled routes"));
            assertTrue(status.find(), server.output());
            // Both counts must be positive, so at least one bot deployed and at least one moved
            // toward the zone.
            assertTrue(Integer.parseInt(status.group(1)) > 0 && Integer.parseInt(status.group(2)) > 0, server.output());
        }
    }

    @Test
    void russiaBotsWearTheSkinsSavedInTheAdminPanelAndUkraineBotsTheDefault() throws Exception {
        try (var server = new ServerRun(dir)) {
            // The bot count is zero while the skin lists change; team list 0 gets Steve and Alex,
            // and team list 1 is empty.
            server.send("warfare admin bots 0", "op Bob", "@Bob send AdminRequest {\"kind\":2,\"id\":1,\"body\":\"{'operation':'map-bot-skins',"
                    + "'id':'alpha','teams':[['Steve','Alex'],[]]}\"}").await("message=Bot skin lists saved");
            server.send("warfare admin bots 3", "@Bob send Action {\"kind\":0}").await("Bob joined the match.");
            Thread.sleep(3000);
            // Each match captures a bot's team name and its skin text from the near listing.
            var near = Pattern.compile("near Bob: .*\"(\\w+) / Bot .*, skin (.*)").matcher(server.send("tp Bob 0 64 0", "@Bob near", "warfare admin bots")
                    .await("Bot limits"));
            var skins = new HashMap<String, Set<String>>();
            while (near.find()) skins.computeIfAbsent(near.group(1), team -> new HashSet<>()).add(near.group(2));
            // An empty skin list is expected to leave every Ukraine bot on DEFAULT.
            assertEquals(Set.of("DEFAULT"), skins.get("Ukraine"), server.output());
            // containsAll lets the Russia bots use only one of the two saved skins, but never
            // another one.
            assertTrue(Set.of("PLAYER_SKIN Steve", "PLAYER_SKIN Alex").containsAll(skins.get("Russia")), server.output());
        }
    }
}
