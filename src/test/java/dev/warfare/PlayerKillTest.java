package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gun kills in a live match through the start: players' credit and the friendly-fire guard, and bots' fire. */
class PlayerKillTest {
    @TempDir Path dir;

    @Test
    void headshotKillFeedsTheKillAndRewardsTheKillerWhileTeammatesAreGuarded() throws Exception {
        try (var server = new ServerRun(dir)) {
            // Russia's spawn is set at x 0 and Ukraine's at x 100, and zone A halfway at x 50.
            // Bots are turned off so only the three players fight.
            server.send("op Ann", "fill -20 63 -20 120 63 20 minecraft:stone", "@Ann near",
                    "execute in minecraft:overworld run tp Ann 0 64 0", "@Ann warfare admin spawn russia",
                    "tp Ann 100 64 0", "@Ann warfare admin spawn ukraine", "tp Ann 50 64 0", "@Ann warfare admin zone A",
                    "warfare admin bots 0", "warfare admin savebackup");
            server.await("Regeneration backup saved");
            server.send("@Ann warfare play", "@Bob warfare play");
            server.await("[Bob] [WARFARE] [UA] Bob joined the match.");
            // Cid joins after Bob's line is seen and is put on Russia, Ann's team, making Cid the
            // teammate for the friendly-fire check.
            server.send("@Cid warfare play");
            server.await("[Cid] [WARFARE] [RU] Cid joined the match.");
            server.send("@Ann shoot Cid head");
            // Cid is reported with 20.0 health after Ann's headshot, so fire between teammates did
            // no damage.
            server.await("\"Cid\" in minecraft:overworld at 0.5 64.0 0.5, health 20.0: SUCCESS");
            // Two headshots are sent; the kill line names Bob, with Ann in team 0 and Bob in team
            // 1.
            server.send("@Ann shoot Bob head", "@Ann shoot Bob head");
            server.await("attackerName=Ann, victimName=Bob, weapon=M16A1, attackerTeam=0, victimTeam=1, headshot=true");
            // The single kill is counted under weapon id 24 and in the kill and headshot challenge
            // counters.
            server.await("to Ann: ProgressionSnapshot[data=ProgressionData[guns=[], attachments=[], kills={24=1}, patches=[], challenges=ChallengeStats[kills=1, headshots=1");
            // One headshot kill leaves Ann at 125 xp and 125 money.
            server.await("to Ann: State[xp=125, money=125, kills=1,");
            assertEquals(0, server.stop(), server.output());
        }
    }

    @Test
    void botsFireKillsAPlayer() throws Exception {
        ServerRun.arena(dir);
        try (var server = new ServerRun(dir)) {
            // Only Ukraine gets bots, so any kill on Ann must come from them.
            server.send("fill -110 63 -10 110 63 10 minecraft:stone", "warfare admin bots russia 0", "warfare admin bots ukraine 2",
                    "warfare admin savebackup");
            server.await("Regeneration backup saved");
            server.send("@Ann warfare play");
            server.await("[Ann] [WARFARE] [RU] Ann joined the match.");
            // x 80 is 20 blocks from Ukraine's spawn at x 100 in the arena file.
            server.send("tp Ann 80 64 0");
            server.await("to Ann: Combat[kind=1, attacker=");
            // The pattern requires the attacker name on the same line as victimName=Ann, since
            // [^\n]* cannot cross a line break.
            assertTrue(server.await("victimName=Ann,").matches("(?s).*attackerName=Ukraine / Bot \\d [^\\n]*victimName=Ann,"), server.output());
            assertEquals(0, server.stop(), server.output());
        }
    }
}
