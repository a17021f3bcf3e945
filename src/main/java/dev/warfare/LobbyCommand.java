package dev.warfare;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.ToIntFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/** {@code /lobby}: a root command of its own, open to every player, that returns them to the lobby. */
final class LobbyCommand {
    static LiteralArgumentBuilder<CommandSourceStack> command(ToIntFunction<ServerPlayer> returnToLobby) {
        // No requires() check is added, so the command has no permission level. The int that
        // returnToLobby returns becomes the command result.
        return Commands.m_82127_("lobby").executes(c -> returnToLobby.applyAsInt(c.getSource().m_81375_()));
    }

    /** A dead map editor must respawn (back into the editor) before leaving it. */
    static boolean mustRespawnEditor(boolean editing, boolean alive) {
        // A living editor, or anyone not editing, may leave at once.
        return editing && !alive;
    }

    private LobbyCommand() {
    }
}
