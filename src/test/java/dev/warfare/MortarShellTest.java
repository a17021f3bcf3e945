package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Support player's shell from a captured mortar through the start: the camera follows it and it kills the enemy where it lands. */
class MortarShellTest {
    @TempDir Path dir;

    @Test
    void shellFromACapturedMortarFliesAndKillsTheEnemyWhereItLands() throws Exception {
        ServerRun.arena(dir);
        try (var server = new ServerRun(dir)) {
            // Two stone floors: a wide strip across x around z 0 and a narrow lane from z 11 to
            // 170, so Bob can stand far down the lane. The mortar is added at Ann's teleport spot,
            // which later shows as x=0.5, z=40.5.
            server.send("op Ann", "@Ann near", "fill -110 63 -10 110 63 10 minecraft:stone", "fill -5 63 11 5 63 170 minecraft:stone", "warfare admin bots 0",
                    "execute in minecraft:overworld run tp Ann 0 64 40", "@Ann warfare admin mortar add m1 30 100", "warfare admin savebackup");
            server.await("Regeneration backup saved");
            // The Action line sets Ann's loadout before she joins.
            server.send("@Ann send Action {\"kind\":1,\"slot\":0,\"loadout\":{\"primary\":24,\"secondary\":43,\"utility\":1,\"secondaryUtility\":3,"
                    + "\"melee\":1,\"classId\":3}}", "@Ann warfare play", "@Bob warfare play");
            server.await("[Bob] [WARFARE] [UA] Bob joined the match.");
            // Ann stays one block from the mortar to capture it, and Bob stands 118 blocks down
            // the lane.
            server.send("tp Ann 1 64 40", "tp Bob 0 64 158");
            // Each await resumes after the previous match, so progress 15 must be printed before
            // the capture line.
            server.await("Emplacement: m1, x=0.5, y=64.0, z=40.5, owner=-1, progress=15,");
            server.await("Emplacement: m1 captured by Russia");
            // The entity id is the number printed before the mortar's type name in Ann's near
            // listing.
            Matcher mortar = Pattern.compile("(\\d+) superbwarfare:mortar ").matcher(server.send("@Ann near").await("superbwarfare:mortar "));
            assertTrue(mortar.find(), server.output());
            // Ann holds hotbar slot 9 and uses the mortar entity found above.
            server.send("@Ann hold 9", "@Ann use " + mortar.group(1));
            // The flight starts active just above the mortar's block center, then turns inactive
            // after the kill.
            server.await("to Ann: MortarFlight[active=true, x=0.5, y=65.9");
            server.await("attackerName=Ann, victimName=Bob, weapon=Mortar");
            server.await("to Ann: MortarFlight[active=false");
            assertEquals(0, server.stop(), server.output());
        }
    }
}
