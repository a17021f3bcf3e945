package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start with its client (DIR client): the title screen opens, a joined player's State opens the Menu, a death leads to the respawn map. */
class ClientStartTest {
    @TempDir Path dir;

    @Test
    void joinedClientOpensTheMenuFromTheServersState() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/warfare-client-update.properties"), "enabled=false\n");
        try (var run = new ServerRun(dir, "client")) {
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
        Files.writeString(dir.resolve("config/warfare-client-update.properties"), "enabled=false\n");
        try (var run = new ServerRun(dir, "client")) {
            run.send("fill -110 63 -10 -90 63 10 minecraft:stone", "warfare admin savebackup").await("Regeneration backup saved");
            run.send("@Ann client").await("client Ann: screen Menu [");
            run.send("@Ann click DEPLOY TO MATCH", "@Bob send Action {\"kind\":0}").await("[Bob] [WARFARE] [UA] Bob joined the match.");
            run.send("tp Ann 0 64 5", "kill Ann").await("client Ann: screen DeathInterlude");
            run.await("client Ann: screen RespawnMap [");
            Thread.sleep(4000);
            run.send("@Ann click DEPLOY AT SELECTION");
            Thread.sleep(500); // the spawn choice reaches the server at its next tick
            String kill = run.send("kill Ann").await("victimName=Ann");
            assertTrue(run.await("killed=").substring(kill.length()).contains("x=-99.5, y=64.0, z=0.5"), run.output());
        }
    }
}
