// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network;

/** A connection with no socket: it records whether it is open and the packets sent through it. */
public class Connection {
    private boolean connected = true;

    public boolean m_129536_() { return connected; }
    /**
     * Reason ignored; only clears the open flag.
     */
    public void m_129507_(net.minecraft.network.chat.Component reason) { connected = false; }
}
