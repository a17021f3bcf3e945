// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Online players and the op list (permission level per player UUID; 0 when absent). Start: log in with
 * {@link #placeNewPlayer} (posts PlayerLoggedInEvent), out with {@link #m_11286_} (posts PlayerLoggedOutEvent).
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs a player in: it joins the list and its level, then PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs a player out: PlayerLoggedOutEvent is posted, then it leaves the list and its level. */
    public void m_11286_(ServerPlayer player) {
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.m_284548_().forget(player);
    }

    public List<ServerPlayer> m_11314_() {return players;}
    public int m_11309_() {return players.size();}
    public int m_11312_() {return viewDistance;}

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_7755_().getString().equalsIgnoreCase(name)) return player;
        return null;
    }

    /**
     * Revives the same player object at full health in its respawn dimension (or the overworld), then posts
     * PlayerRespawnEvent.
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        ServerLevel level = server.m_129880_(player.m_8963_());
        if (level == null) level = server.m_129783_();
        // The stored position is used as is here; the game first checks that the bed or anchor
        // there still works.
        var pos = player.m_8961_() != null ? player.m_8961_() : level.m_220360_();
        player.m_21153_(player.m_21233_());
        player.m_8999_(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, player.m_8962_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    /** Every player gets the message (printed per player); the console logs it too. */
    public void m_240416_(Component message, boolean overlay) {
        System.out.println("[Server] " + message.getString());
        for (ServerPlayer player : List.copyOf(players)) player.m_5661_(message, overlay);
    }

    /** broadcastChatMessage: the console logs the line, then each player gets it through sendChatMessage. */
    public void m_243049_(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound binding) {
        System.out.println("[Server] " + binding.m_240977_(message.m_245728_()).getString());
        OutgoingChatMessage outgoing = OutgoingChatMessage.m_247282_(message);
        for (ServerPlayer player : List.copyOf(players)) player.m_245069_(outgoing, false, binding);
    }

    public void m_11302_() {}
    public void m_184209_(ServerLevel level) {}

    // ---- ops

    public void op(UUID id, int level) {ops.put(id, level);}
    public int permissionLevel(UUID id) {return ops.getOrDefault(id, 0);}
}
