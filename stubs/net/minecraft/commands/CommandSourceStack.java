// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command. Build one with {@code new CommandSourceStack(name, permissionLevel, playerOrNull, server, level, position)}:
 * feedback then goes to the player's sendSystemMessage, or (no player) is printed to stdout as a plain line.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    /** Prints feedback as plain lines (the console). */
    public static final CommandSource CONSOLE = new CommandSource() {
        // Minecraft's console source logs through the server's logger; this one prints straight to
        // stdout.
        @Override public void m_213846_(Component message) { System.out.println(message.getString()); }
        @Override public boolean m_6999_() { return true; }
        @Override public boolean m_7028_() { return true; }
        @Override public boolean m_6102_() { return false; }
    };

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    /** Without rotation (facing 0, 0); a null source prints to stdout. */
    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, Vec2.f_82462_, level, permissionLevel, textName, displayName, server, entity, false);
    }

    public CommandSourceStack(String name, int permissionLevel, ServerPlayer player, MinecraftServer server, ServerLevel level, Vec3 position) {
        this(player == null ? CONSOLE : new PlayerOutput(player), position, Vec2.f_82462_, level, permissionLevel, name,
                Component.m_237113_(name), server, player, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
                               String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source == null ? CONSOLE : source;
        this.worldPosition = position == null ? Vec3.f_82478_ : position;
        this.rotation = rotation == null ? Vec2.f_82462_ : rotation;
        this.level = level; this.permissionLevel = permissionLevel; this.textName = textName; this.displayName = displayName;
        this.server = server; this.entity = entity; this.silent = silent;
    }

    private record PlayerOutput(ServerPlayer player) implements CommandSource {
        @Override public void m_213846_(Component message) { player.m_213846_(message); }
        /**
         * Success feedback is always taken here; Minecraft's player takes it only while the
         * sendCommandFeedback game rule is on.
         */
        @Override public boolean m_6999_() { return true; }
        @Override public boolean m_7028_() { return true; }
        @Override public boolean m_6102_() { return true; }
    }

    public CommandSourceStack m_165484_(CommandSource newSource) {
        return new CommandSourceStack(newSource, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }
    public Vec3 m_81371_() { return worldPosition; }
    public Vec2 m_81376_() { return rotation; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return server; }
    public Entity m_81373_() { return entity; }
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; }
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        // Minecraft throws its not-a-player error with a translated message rather than this
        // literal text.
        throw CommandSyntaxException.of("A player is required to run this command here");
    }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException { return m_81375_(); }

    /** Feedback on success, built only when someone will see it. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // The broadcast flag is ignored here; Minecraft also relays the message to operators when
        // it is set and the source informs admins.
        if (!silent && source.m_6999_()) source.m_213846_(message.get());
    }
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { m_288197_(message, broadcastToAdmins); }
    public void m_81352_(Component message) {
        if (!silent && source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
    public void sendFailure(Component message) { m_81352_(message); }
}
