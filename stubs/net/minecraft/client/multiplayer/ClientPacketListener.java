// Stand-in for Minecraft 1.20.1: only the members this mod calls. There is no server on the other end.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection m_104910_() { return connection; }

    public void m_104955_(Packet<?> packet) {}

    public void m_246623_(String command) {}
}
