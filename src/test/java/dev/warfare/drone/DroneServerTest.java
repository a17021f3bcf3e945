/*
 * Drives the mod end to end on an in-process server. Each test gets a fresh server and level, race
 * commands registered on its own Brigadier dispatcher, and an operator named Admin. Players then
 * run commands and send packets over the mod channel. Packets bound for clients are caught by
 * receivers registered once for the class, so tests can read the latest Status or Menu per player
 * name and the latest Editor packet. The helpers drain the channel after every command, packet or
 * batch of race ticks. The captured packets and the session and race registries are static, so
 * they are cleared after every test.
 */
package dev.warfare.drone;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.warfare.drone.DroneVariant.Kind;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Piloting, bombing, course editing and races on the stand-in server, through the mod's commands and packets. */
class DroneServerTest {
    /**
     * Latest Status packet for each player name. The receiver in registerPackets fills it, and
     * tests read phase, place and passed from it after race ticks.
     */
    static final Map<String, RacePackets.Status> STATUS = new HashMap<>();
    static final Map<String, RacePackets.Menu> MENU = new HashMap<>();
    /**
     * Latest Editor packet from any player. Only the admin edits courses in these tests, so one
     * slot is enough.
     */
    static RacePackets.Editor editor;
    /**
     * Last player handed to the clientAttached hook. The Status and Menu receivers take the player
     * name from it to key the packets they capture.
     */
    static ServerPlayer receiving;

    /**
     * Serves as the server root for each test. The course file config/warfare/courses.json is
     * written under it, and the restart test reloads it from there.
     */
    @TempDir Path root;
    MinecraftServer server;
    ServerLevel level;
    /**
     * A new dispatcher for each test instance, filled by DroneRacing.registerCommands in
     * startServer.
     */
    final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    ServerPlayer admin;

    @BeforeAll
    static void registerPackets() {
        // The remote item is only created when none exists yet, so every later use shares one
        // item.
        if (DroneCraft.REMOTE == null) DroneCraft.REMOTE = new RemoteItem(new Item.Properties());
        if (DroneNetwork.CHANNEL.messageTypes().isEmpty()) { // the mod's common setup registers the packets
            new DroneCraft();
            FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        }
        // Status and Menu are keyed by player name so that two racers' packets don't overwrite
        // each other. Editor keeps just the last one.
        DroneNetwork.registerClientReceiver(RacePackets.Status.TYPE, p -> STATUS.put(receiving.m_36316_().getName(), p));
        DroneNetwork.registerClientReceiver(RacePackets.Menu.TYPE, p -> MENU.put(receiving.m_36316_().getName(), p));
        DroneNetwork.registerClientReceiver(RacePackets.Editor.TYPE, p -> editor = p);
        // Any non-null player counts as attached, and the same assignment records them as the
        // receiving player.
        SimpleChannel.clientAttached = player -> (receiving = player) != null;
    }

    @AfterAll
    static void detachClients() {
        // Resets the channel hooks so that no client counts as attached and no player is set as
        // the sender once these tests end.
        SimpleChannel.clientAttached = player -> false;
        SimpleChannel.clientPlayer = null;
    }

    @BeforeEach
    void startServer() {
        server = new MinecraftServer(root);
        level = new ServerLevel(server, Level.f_46428_);
        server.addLevel(level);
        // Loads stored courses from the server root. The restart test calls it again to read back
        // what publish wrote.
        DroneRacing.load(server);
        DroneRacing.registerCommands(commands);
        admin = player("Admin");
        // Permission level 2 lets Admin run dronecourse. Ann has no level, and her attempt to
        // create a course throws a syntax exception.
        server.m_6846_().op(admin.m_20148_(), 2);
    }

    @AfterEach
    void stopServer() {
        // Sessions, lobbies and captured packets live in static state, so they must be cleared
        // here or one test's lobby would show up in the next.
        DroneSessions.clear();
        DroneRacing.clear();
        STATUS.clear();
        MENU.clear();
        editor = null;
    }

    ServerPlayer player(String name) {
        var player = new ServerPlayer(server, level, UUID.randomUUID(), name);
        server.m_6846_().placeNewPlayer(player);
        // Every new player stands at (0, 70, 0) until a helper moves them.
        player.m_6034_(0, 70, 0);
        return player;
    }

    /**
     * Returns the command's own result, which is 1 on success and 0 on a refusal in these tests.
     * It then drains client-bound packets so the captured maps already reflect the command.
     */
    int run(ServerPlayer player, String command) throws CommandSyntaxException {
        int result = commands.execute(command, player.m_20203_());
        SimpleChannel.receive(Dist.CLIENT);
        return result;
    }

    /** A drone of the player's at (x, 80, 0), bound to the remote in the player's hand and opened with it. */
    DroneEntity pilot(ServerPlayer player, double x, Kind kind) {
        // Sets owner, variant and position, then adds the drone to the level before any remote can
        // refer to it.
        var drone = new DroneEntity(null, level);
        drone.setOwner(player.m_20148_());
        drone.setVariant(new DroneVariant(kind, DroneVariant.Color.RED));
        drone.m_6034_(x, 80, 0);
        level.m_7967_(drone);
        var remote = new ItemStack(DroneCraft.REMOTE);
        RemoteItem.bind(remote, drone.m_20148_());
        player.m_8061_(EquipmentSlot.MAINHAND, remote);
        // Using the bound remote opens the piloting session, after which DroneSessions.racingDrone
        // returns this drone.
        DroneCraft.REMOTE.m_7203_(level, player, InteractionHand.MAIN_HAND);
        return drone;
    }

    void send(ServerPlayer from, Object packet) {
        // The channel attributes the packet to clientPlayer. The server side is drained first so
        // it handles the packet, then the client side so any replies reach the receivers.
        SimpleChannel.clientPlayer = from;
        DroneNetwork.CHANNEL.sendToServer(packet);
        SimpleChannel.receive(Dist.DEDICATED_SERVER);
        SimpleChannel.receive(Dist.CLIENT);
    }

    /** Server ticks with the pilot's client sending neutral sticks, as DroneScreen does every tick. */
    void fly(ServerPlayer pilot, DroneEntity drone, int ticks) {
        // Each tick keeps the order a live client produces: a Control packet, then the server
        // tick, then the session tick.
        for (int i = 0; i < ticks; i++) {
            send(pilot, new DronePackets.Control(drone.m_19879_(), 0, 0, 0, 0, 0, false, false, false));
            server.tickServer();
            DroneSessions.tick(server);
        }
    }

    void race(int ticks) {
        // Only race logic ticks here, not the server. Client packets are drained once at the end,
        // so STATUS holds the state after the last tick.
        for (int i = 0; i < ticks; i++) DroneRacing.tick(server);
        SimpleChannel.receive(Dist.CLIENT);
    }

    /** Admin's eye at (x, 80, 0), then a gate of radius 2 there. */
    void gate(String type, double x) throws CommandSyntaxException {
        // Feet are placed at 80 minus eye height so the eye sits exactly at y 80, the height at
        // which pilot places drones.
        admin.m_6034_(x, 80 - admin.m_20192_(), 0);
        assertEquals(1, run(admin, "dronecourse " + type + " 2"));
    }

    /**
     * Builds the course used by the race tests: start at x 0, checkpoints at 10 and 20, finish at
     * 30, all of radius 2 at y 80. It then publishes it.
     */
    void buildLoop() throws CommandSyntaxException {
        assertEquals(1, run(admin, "dronecourse create loop"));
        gate("start", 0);
        gate("checkpoint", 10);
        gate("checkpoint", 20);
        gate("finish", 30);
        assertEquals(1, run(admin, "dronecourse publish loop"));
    }

    @Test
    void remoteOpensTheDroneAndControlPacketsFlyIt() {
        var ann = player("Ann");
        var drone = pilot(ann, 0, Kind.CAMERA);
        assertSame(drone, DroneSessions.racingDrone(ann));
        for (int i = 0; i < 20; i++) {
            send(ann, new DronePackets.Control(drone.m_19879_(), 1, 0, 0, 0, 0, false, false, false));
            server.tickServer();
            DroneSessions.tick(server);
        }
        // Twenty ticks of full forward stick at yaw 0 carry the drone more than 3 blocks along z
        // without any drift in x.
        assertTrue(drone.m_20189_() > 3, "forward at yaw 0 flies toward +z");
        assertEquals(0, drone.m_20185_(), 1e-9);
        // A packet carrying NaN is dropped whole, so its yaw of 90 never applies. Of the next two
        // packets in the same tick only the first takes effect, which leaves the yaw at 45.
        send(ann, new DronePackets.Control(drone.m_19879_(), 1, Float.NaN, 0, 90, 0, false, false, false));
        send(ann, new DronePackets.Control(drone.m_19879_(), 1, 0, 0, 45, 0, false, false, false));
        send(ann, new DronePackets.Control(drone.m_19879_(), 1, 0, 0, 90, 0, false, false, false)); // same tick
        assertEquals(45, drone.m_146908_(), 1e-6);
        assertThrows(IllegalArgumentException.class, () -> send(ann, new DronePackets.View(1))); // server to client only
        // An empty main hand means the remote has been put away. One tick later the session is
        // gone.
        ann.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        fly(ann, drone, 1);
        assertNull(DroneSessions.racingDrone(ann), "putting the remote away ends the session");
    }

    @Test
    void bomberDropsTntFromTheInventoryThenCoolsDown() {
        var ann = player("Ann");
        var drone = pilot(ann, 0, Kind.BOMBER);
        // Ann carries no TNT yet, so the first drop request spawns nothing.
        send(ann, new DronePackets.DropBomb(drone.m_19879_()));
        assertTrue(level.entityList().stream().noneMatch(PrimedTnt.class::isInstance), "no TNT, no bomb");
        // Two TNT items go into slot 5. Five ticks of flight pass before the next request.
        ann.m_150109_().m_6836_(5, new ItemStack(Items.f_41996_, 2));
        fly(ann, drone, 5);
        send(ann, new DronePackets.DropBomb(drone.m_19879_()));
        var bombs = level.entityList().stream().filter(PrimedTnt.class::isInstance).toList();
        assertEquals(1, bombs.size());
        // The bomb spawns 1.1 blocks below the drone and is tagged, and one TNT is taken from the
        // slot.
        assertEquals(drone.m_20186_() - 1.1, bombs.get(0).m_20186_(), 1e-9);
        assertTrue(bombs.get(0).getPersistentData().m_128471_("WarfareDroneBlast"));
        assertEquals(1, ann.m_150109_().m_8020_(5).m_41613_());
        // Only 15 ticks have passed since the drop, fewer than the 40-tick cooldown, so the second
        // request leaves one TNT in the slot.
        fly(ann, drone, 10);
        send(ann, new DronePackets.DropBomb(drone.m_19879_()));
        assertEquals(1, ann.m_150109_().m_8020_(5).m_41613_(), "40-tick cooldown");
    }

    @Test
    void adminBuildsACourseThatOutlivesARestart() throws Exception {
        var ann = player("Ann");
        assertThrows(CommandSyntaxException.class, () -> run(ann, "dronecourse create loop")); // admins only
        assertEquals(1, run(admin, "dronecourse create loop"));
        // Publishing a course with no gates is refused with result 0.
        assertEquals(0, run(admin, "dronecourse publish loop")); // no gates yet
        gate("start", 0);
        gate("checkpoint", 10);
        gate("checkpoint", 20);
        gate("checkpoint", 25);
        // Undo removes the last gate, the checkpoint at x 25, so the summary then counts 2
        // checkpoints.
        assertEquals(1, run(admin, "dronecourse undo"));
        gate("finish", 30);
        assertTrue(editor.summary().contains("Checkpoints: 2 / 64"), editor.summary());
        assertEquals(1, run(admin, "dronecourse publish loop"));
        gate("checkpoint", 40); // any new gate makes it a draft again
        // Ann cannot open a lobby on the draft and gets 0.
        assertEquals(0, run(ann, "dronerace create cup loop"));
        assertEquals(1, run(admin, "dronecourse publish loop"));
        assertTrue(Files.exists(root.resolve("config/warfare/courses.json")));
        // Loading again from the file stands in for a restart. The republished course is still
        // there, so Ann's lobby can now use it.
        DroneRacing.load(server);
        assertEquals(1, run(ann, "dronerace create cup loop"));
    }

    @Test
    void raceRunsFromLobbyToPlacesAndReset() throws Exception {
        buildLoop();
        var ann = player("Ann");
        var bob = player("Bob");
        assertEquals(1, run(ann, "dronerace create cup loop"));
        assertEquals(1, run(bob, "dronerace join cup"));
        var annDrone = pilot(ann, 0, Kind.CAMERA);
        // Bob's drone at x 0.5 is also inside the start gate of radius 2, next to Ann's drone.
        pilot(bob, 0.5, Kind.CAMERA);
        assertEquals(1, run(ann, "dronerace ready"));
        assertEquals(1, run(bob, "dronerace ready"));
        send(ann, new RacePackets.Action(1)); // K: the host starts
        assertTrue(DroneRacing.countdown(ann));
        // 99 ticks into the countdown it is still running, and the 100th tick ends it. That is
        // five seconds at 20 ticks a second.
        race(99);
        assertTrue(DroneRacing.countdown(ann), "five seconds of countdown");
        race(1);
        assertFalse(DroneRacing.countdown(ann));
        assertTrue(DroneRacing.competing(bob));
        // Ann's drone jumps 2 blocks a tick from x 2 to 30, passing both checkpoints and the
        // finish. Bob empties his hand at x 10, which ends his session and makes him DNF.
        for (int x = 2; x <= 30; x += 2) {
            annDrone.m_6034_(x, 80, 0);
            race(1);
            if (x == 10) bob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_); // Bob drops out
        }
        race(5);
        assertEquals("FINISHED", STATUS.get("Ann").phase());
        assertEquals(1, STATUS.get("Ann").place());
        // A passed count of 2 means both checkpoints were recorded before the finish.
        assertEquals(2, STATUS.get("Ann").passed());
        assertEquals("DNF", STATUS.get("Bob").phase());
        assertTrue(annDrone.returningHome(), "a finished drone flies home");
        assertEquals(0, run(bob, "dronerace reset")); // host only
        assertEquals(1, run(ann, "dronerace reset"));
        assertFalse(DroneRacing.competing(ann));
        assertEquals(0, run(ann, "dronerace start")); // everyone must ready up again
    }

    @Test
    void startWaitsForEveryRacerInTheStartGate() throws Exception {
        buildLoop();
        var ann = player("Ann");
        var bob = player("Bob");
        run(ann, "dronerace create cup loop");
        run(bob, "dronerace join cup");
        pilot(ann, 0, Kind.CAMERA);
        var bobDrone = pilot(bob, 5, Kind.CAMERA);
        // With nobody ready the start is refused.
        assertEquals(0, run(ann, "dronerace start")); // nobody ready
        run(ann, "dronerace ready");
        run(bob, "dronerace ready");
        assertEquals(0, run(bob, "dronerace start")); // host only
        // Bob's drone sits at x 5, outside the radius-2 start gate at x 0.
        assertEquals(0, run(ann, "dronerace start")); // Bob's drone is outside the start gate
        bobDrone.m_6034_(0.5, 80, 0);
        assertEquals(1, run(ann, "dronerace start"));
        // Once the countdown runs, unreadying is refused and Cid cannot join, so both commands
        // return 0.
        assertEquals(0, run(bob, "dronerace unready"));
        assertEquals(0, run(player("Cid"), "dronerace join cup"));
        race(50);
        // 50 ticks into the countdown Bob moves to x 3, out of the gate, and the next race tick
        // cancels it.
        bobDrone.m_6034_(3, 80, 0);
        race(1);
        assertFalse(DroneRacing.countdown(ann), "leaving the gate cancels the countdown");
        bobDrone.m_6034_(0.5, 80, 0);
        assertEquals(1, run(ann, "dronerace start")); // still ready
    }

    @Test
    void lobbiesKeepTheirRules() throws Exception {
        buildLoop();
        run(admin, "dronecourse create rough");
        var ann = player("Ann");
        var bob = player("Bob");
        // A lobby name with a capital letter is refused.
        assertEquals(0, run(ann, "dronerace create Cup loop"));
        assertEquals(0, run(ann, "dronerace create cup rough")); // unpublished
        assertEquals(1, run(ann, "dronerace create cup loop"));
        assertEquals(0, run(ann, "dronerace create cup2 loop")); // one lobby per player
        assertEquals(1, run(bob, "dronerace join cup"));
        send(bob, new RacePackets.Action(0)); // J toggles ready
        // The second Action arrives within 5 ticks of the first and is ignored, so Bob stays
        // ready. After five race ticks the next press counts again and clears ready.
        send(bob, new RacePackets.Action(0)); // bounce within 5 ticks: ignored
        run(bob, "dronerace info");
        assertTrue(MENU.get("Bob").ready());
        race(5);
        send(bob, new RacePackets.Action(0));
        run(bob, "dronerace info");
        assertFalse(MENU.get("Bob").ready());
        // When host Ann leaves, hosting passes to Bob, the racer who is left.
        run(ann, "dronerace leave");
        run(bob, "dronerace info");
        assertTrue(MENU.get("Bob").host(), "the host passes to the next racer");
        run(bob, "dronerace leave");
        assertEquals(0, run(ann, "dronerace join cup")); // an empty lobby is gone
    }
}
