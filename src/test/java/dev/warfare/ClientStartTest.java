package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start with its client (DIR client): the title screen opens, and a joined player's State opens the Menu. */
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
}
