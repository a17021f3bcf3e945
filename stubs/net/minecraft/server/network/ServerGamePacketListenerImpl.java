// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's game connection: packets go nowhere; disconnect logs the player out. */
public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;
    /** player */
    public ServerPlayer f_9743_;
    private boolean accepting = true;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }

    /** send: no client is attached, so the packet is dropped. */
    public void m_9829_(Packet<?> packet) {}

    public boolean m_6198_() {return accepting && f_9742_.m_129536_();}

    /** Disconnects: prints the reason and removes the player from the server. */
    public void m_9942_(Component reason) {
        if (!accepting) return;
        accepting = false;
        System.out.println("[" + f_9743_.m_7755_().getString() + "] disconnected: " + reason.getString());
        f_9742_.m_129507_(reason);
        if (f_9743_.f_8924_ != null) f_9743_.f_8924_.m_6846_().m_11286_(f_9743_);
    }
}
