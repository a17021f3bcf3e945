/*
 * Sends server-to-client packets through Network's channel and checks what the client handlers do
 * with them. Before each test, setup switches FMLEnvironment.dist to CLIENT, runs Network.init,
 * and builds a server player "Alice" plus a client LocalPlayer with the same UUID in a fresh
 * ClientLevel. It also narrows SimpleChannel.clientAttached to that one server player, so a send
 * addressed to it can be delivered by SimpleChannel.receive(Dist.CLIENT). After each test,
 * ClientState and MapVoteScreen are reset, and every saved Minecraft, channel and environment
 * field is put back.
 */
package dev.warfare.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.warfare.Database;
import dev.warfare.Network;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server-to-client packets through Network's channel into the client handlers, on the stand-in client. */
class ClientStateTest {
    /**
     * A fresh folder for each test, given to the MinecraftServer built in setup.
     */
    @TempDir Path root;
    ServerPlayer player;
    final Minecraft minecraft = Minecraft.m_91087_();
    Dist dist;
    /**
     * The previous attachment predicate, saved so it can be restored after the test.
     */
    Predicate<ServerPlayer> attached;
    Screen screen;
    LocalPlayer localPlayer;
    ClientLevel level;

    @BeforeEach
    void attachClient() {
        dist = FMLEnvironment.dist;
        attached = SimpleChannel.clientAttached;
        screen = minecraft.f_91080_;
        localPlayer = minecraft.f_91074_;
        level = minecraft.f_91073_;
        // dist is switched to CLIENT before Network.init runs and before any packet is sent.
        FMLEnvironment.dist = Dist.CLIENT;
        Network.init();
        var server = new MinecraftServer(root);
        UUID id = UUID.randomUUID();
        player = new ServerPlayer(server, new ServerLevel(server, Level.f_46428_), id, "Alice");
        // Matches by identity, so only this exact ServerPlayer object counts as having a client
        // attached.
        SimpleChannel.clientAttached = p -> p == player;
        minecraft.f_91073_ = new ClientLevel(Level.f_46428_);
        // Uses the same UUID as the server player, so the local player and the packet target are
        // the same person.
        minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, new GameProfile(id, "Alice"), null);
        minecraft.f_91080_ = null;
    }

    @AfterEach
    void detachClient() {
        // Clears static client state first, so a stored State or open vote does not carry into the
        // next test.
        ClientState.reset();
        MapVoteScreen.reset();
        minecraft.f_91080_ = screen;
        minecraft.f_91074_ = localPlayer;
        minecraft.f_91073_ = level;
        SimpleChannel.clientAttached = attached;
        FMLEnvironment.dist = dist;
    }

    /** The S2C send Network.sync ends with, to this player. */
    void sendState(Network.State state) throws ReflectiveOperationException {
        // CHANNEL is read by reflection because the test calls its send directly with a PLAYER
        // target.
        Field channel = Network.class.getDeclaredField("CHANNEL");
        channel.setAccessible(true);
        ((SimpleChannel) channel.get(null)).send(PacketDistributor.PLAYER.with(() -> player), state);
        // Delivers what was queued for the client, which runs the client handler for the packet.
        SimpleChannel.receive(Dist.CLIENT);
    }

    @Test
    void statePacketOpensMenuAndStoresState() throws Exception {
        var loadouts = List.of(new Database.Loadout(1, 2, 0), new Database.Loadout(3, 2, 1), new Database.Loadout(0, 2, 0));
        var sent = new Network.State(1200, 300, 7, 2, 3, 1, 1, loadouts, 1, 240, 45, 60, false, true, false,
                List.of(new Network.Objective("Bridge", 10.5, 64, -20, 1, 80, 0, 2)), List.of("Alice", "Bob"),
                true, "", List.of("North Guard", "South Watch"), List.of("NG", "SW"));

        sendState(sent);

        assertInstanceOf(Menu.class, minecraft.f_91080_);
        assertEquals(sent, ClientState.state);
        // teamName indexes the team name list from zero, so 1 gives the second name.
        assertEquals("South Watch", ClientState.teamName(1));
        assertTrue(ClientState.fresh());
        // seconds() is checked to within one second of 240.
        assertEquals(240, ClientState.seconds(), 1);
    }

    @Test
    void mapVotePacketOpensVoteScreenOnNextTickAndClosesWhenVoteEnds() {
        var maps = List.of(new Network.VoteMap("harbor", "Harbor", 2), new Network.VoteMap("ridge_line", "Ridge Line", 0));

        Network.mapVoteState(player, new Network.MapVoteState(true, 30, maps, "harbor"));
        SimpleChannel.receive(Dist.CLIENT);
        // receive alone opens no screen; the vote screen appears only on the next client tick's
        // END phase.
        assertNull(minecraft.f_91080_);
        ClientEvents.Ticks.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertInstanceOf(MapVoteScreen.class, minecraft.f_91080_);

        // An inactive vote state closes the screen on receive, without waiting for a tick.
        Network.mapVoteState(player, new Network.MapVoteState(false, 0, maps, ""));
        SimpleChannel.receive(Dist.CLIENT);
        assertNull(minecraft.f_91080_);
    }
}
