// Stand-in for Minecraft 1.20.1: only the members this mod calls. The server on the other end is the one in this process.
package net.minecraft.client.multiplayer;

import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.PlayerActions;
import net.minecraft.server.level.ServerPlayer;

/** The joined client's connection: what it sends, the server does as the joined player's (see {@link PlayerActions}). */
public class ClientPacketListener {
    private final Connection connection;
    private final Supplier<ServerPlayer> player;

    public ClientPacketListener(Connection connection, Supplier<ServerPlayer> player) {
        this.connection = connection;
        this.player = player;
    }

    public Connection m_104910_() { return connection; }

    /** Sends a packet: the carried-item packet selects the server player's hotbar slot; others are dropped. */
    public void m_104955_(Packet<?> packet) {
        if (packet instanceof ServerboundSetCarriedItemPacket carried && player.get() != null)
            PlayerActions.run(player.get().f_8924_, player.get(), "hold " + carried.slot());
    }

    /** Sends a command: the server runs it as the joined player, as a command the player types. */
    public void m_246623_(String command) {
        if (player.get() != null) player.get().f_8924_.m_129892_().m_230957_(player.get().m_20203_(), command);
    }

    /** The use-item packet: the server's use of the held item, as the joined player's. */
    public void useItem() {
        if (player.get() != null) PlayerActions.run(player.get().f_8924_, player.get(), "use");
    }
}
