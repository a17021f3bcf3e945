// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

/** A connection with no socket: it records whether it is open and the packets sent through it. */
public class Connection {
    private boolean connected = true;
    private final java.util.List<Packet<?>> sent = new java.util.ArrayList<>();

    public boolean m_129536_() { return connected; }
    public boolean isConnected() { return m_129536_(); }
    public void m_129512_(Packet<?> packet) { sent.add(packet); }
    public void send(Packet<?> packet) { m_129512_(packet); }
    public void m_129507_(net.minecraft.network.chat.Component reason) { connected = false; }
    public void disconnect(net.minecraft.network.chat.Component reason) { m_129507_(reason); }
    public java.util.List<Packet<?>> sent() { return sent; }
}
