/*
 * Drives a full server run with a scripted client through one drone flight, where `send` passes
 * server commands or `@Ann` client actions and `await` blocks until the output holds the given
 * text and then returns that output. The arena is prepared first (flat stone, no bots, a
 * regeneration backup), and only then does Ann connect, deploy and receive the drone and TNT. The
 * flight runs twice, once on keyboard keys and once on a gamepad stick, and the HUD text is
 * checked after each. The east pad button ends piloting, and the server must then stop with exit
 * code 0.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Piloting a bomber drone from the client start: keys, then the controller, fly it with its HUD open until the pilot leaves. */
class DroneClientTest {
    @TempDir Path dir;

    @Test
    void keysAndControllerFlyTheDroneAndDropABombUntilThePilotLeaves() throws Exception {
        ServerRun.arena(dir);
        // Written before ServerRun starts, so the run begins with the client update setting off.
        Files.writeString(dir.resolve("config/warfare-client-update.properties"), "enabled=false\n");
        try (var run = new ServerRun(dir, "client")) {
            // The stone layer at y 63 gives the drone a floor, and waiting for the backup message
            // makes sure all three commands ran before the client joins.
            run.send("fill -20 63 -20 20 63 20 minecraft:stone", "warfare admin bots 0", "warfare admin savebackup").await("Regeneration backup saved");
            run.send("@Ann client").await("client Ann: screen Menu [");
            run.send("@Ann click DEPLOY TO MATCH").await("[Ann] [WARFARE] [RU] Ann joined the match.");
            run.send("@Ann key escape", "tp Ann 0 64 -10", "give Ann warfare:bomber_drone", "give Ann minecraft:tnt 3",
                    "@Ann hold 15", "@Ann use 0 66 -1 south", "@Ann hold 9", "@Ann near");
            // The await text is the position the placed drone is expected at, and the regex
            // captures the numeric id printed before `warfare:drone` in Ann's `near` listing.
            Matcher drone = Pattern.compile("(\\d+) warfare:drone ").matcher(run.await("at 0.5 66.2 0.5"));
            // Passing the whole output as the message shows the full log if no drone id was found.
            assertTrue(drone.find(), run.output());
            // The two uses together must open DroneScreen, and the first one targets the drone by
            // the captured id.
            run.send("@Ann use " + drone.group(1), "@Ann use").await("client Ann: screen DroneScreen");
            run.send("@Ann keydown w", "@Ann key space");
            // A second with `w` held lets the drone build speed before the HUD is read.
            Thread.sleep(1000);
            String flight = run.send("@Ann look").await("screen.warfare.look");
            // The output keeps every earlier look, so matching from the last `look DroneScreen`
            // checks only the newest one, and `(?s)` lets `.*` cross line breaks.
            assertTrue(flight.substring(flight.lastIndexOf("look DroneScreen")).matches("(?s).*bomber_hint 2 .*m/s \\| CRUISE.*"), flight);
            run.send("@Ann keyup w", "@Ann key escape", "@Ann look").await("client Ann: look HUD:");
            run.send("@Ann use").await("client Ann: screen DroneScreen");
            // The stick at full deflection takes over from the released `w` key for the second
            // flight.
            run.send("@Ann pad left_stick_axis_up 1");
            Thread.sleep(1000);
            String stick = run.send("@Ann look").await("screen.warfare.controller_sticks");
            assertTrue(stick.substring(stick.lastIndexOf("look DroneScreen")).matches("(?s).*m/s \\| CRUISE .*controller_actions.*"), stick);
            // Pressing the east button leaves the drone, which the disconnect sound confirms
            // before the plain HUD is read.
            run.send("@Ann pad east_button 1").await("client Ann: sound warfare:disconnect started");
            run.send("@Ann look").await("client Ann: look HUD:");
            assertEquals(0, run.stop(), run.output());
        }
    }
}
