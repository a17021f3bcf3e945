// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.UUID;

/** A player's chat line: sender, text and whether the filter hid all of it (no signatures here). */
public record PlayerChatMessage(UUID sender, Component content, boolean fullyFiltered) {
    public UUID m_245167_() { return sender; }
    public boolean m_245339_() { return fullyFiltered; }
    public Component m_245728_() { return content; }
    /**
     * Replaces content; the game keeps the signed body.
     */
    public PlayerChatMessage m_241956_(Component unsigned) { return new PlayerChatMessage(sender, unsigned, fullyFiltered); }
}
