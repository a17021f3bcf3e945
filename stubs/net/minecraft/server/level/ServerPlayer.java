// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * A player on the server. Start: {@code new ServerPlayer(server, level, uuid, name)} then
 * {@code server.m_6846_().placeNewPlayer(player)}. Messages to it are printed as {@code [<name>] <text>}.
 */
public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name) {
        super(level, id, name);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(new Connection(), this);
    }

    public ServerLevel m_284548_() {return (ServerLevel) m_9236_();}

    public MinecraftServer m_20194_() {return f_8924_;}

    /** Moves the player into the level (leaving its old one) at the position and rotation. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        level.m_7967_(this);
        m_7678_(x, y, z, yaw, pitch);
    }

    /** Sets the game mode and the matching abilities; false when it is already that mode. */
    public boolean m_143403_(GameType type) {
        if (!f_8941_.m_143473_(type)) return false;
        var abilities = m_150110_();
        boolean flier = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.f_35934_ = flier;
        abilities.f_35936_ = flier;
        abilities.f_35937_ = type == GameType.CREATIVE;
        abilities.f_35935_ = type == GameType.SPECTATOR || flier && abilities.f_35935_;
        m_6885_();
        return true;
    }

    public boolean m_7500_() {return f_8941_.m_9290_() == GameType.CREATIVE;}
    public boolean m_5833_() {return f_8941_.m_9290_() == GameType.SPECTATOR;}

    /**
     * Empty here; in the game this switches the player's view to the given entity and tells the
     * client.
     */
    public void m_9213_(Entity camera) {}

    /** Prints {@code [<name>] <text>}. */
    public void m_213846_(Component message) {
        System.out.println("[" + m_7755_().getString() + "] " + message.getString().replace("\n", "\\n"));
    }

    /** Prints the message, marked {@code (action bar)} when it goes to the action bar. */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) System.out.println("[" + m_7755_().getString() + "] (action bar) " + message.getString().replace("\n", "\\n"));
        else m_213846_(message);
    }
    public void displayClientMessage(Component message, boolean actionBar) {m_5661_(message, actionBar);}

    /** Permission level from the server's op list. */
    public boolean m_20310_(int level) {return f_8924_ != null && f_8924_.m_6846_().permissionLevel(m_20148_()) >= level;}

    /** A command source for this player with its permission level (feedback goes to the player). */
    public net.minecraft.commands.CommandSourceStack m_20203_() {
        int permission = f_8924_ == null ? 0 : f_8924_.m_6846_().permissionLevel(m_20148_());
        return new net.minecraft.commands.CommandSourceStack(m_7755_().getString(), permission, this, f_8924_, m_284548_(), m_20182_());
    }

    /**
     * Always FULL here; in the game this is the chat setting the client sent.
     */
    public ChatVisiblity m_9241_() {return ChatVisiblity.FULL;}

    /** sendChatMessage: the chat message, decorated by its chat type, reaches this player. */
    public void m_245069_(OutgoingChatMessage message, boolean filtered, ChatType.Bound binding) {
        message.m_246195_(this, filtered, binding);
    }

    public ResourceKey<Level> m_8963_() {return respawnDimension;}
    public BlockPos m_8961_() {return respawnPosition;}
    public float m_8962_() {return respawnAngle;}
}
