/*
 * Handles a server packet that asks the client to copy a code to the clipboard. If the packet
 * accepts the local player, the code is written and compared with the clipboard contents. A chat
 * message then reports whether the copy succeeded.
 */
package dev.warfare.client;

import dev.warfare.Messages;
import dev.warfare.Network;

import net.minecraft.client.Minecraft;

public final class DiscordClipboard {
    public static void receive(Network.DiscordClipboard packet) {
        var minecraft = Minecraft.m_91087_();
        // Ignored when there is no player or connection, or when packet.accepts rejects the local
        // player's m_20148_ value.
        if (minecraft.f_91074_ == null || minecraft.m_91403_() == null
                || !packet.accepts(minecraft.f_91074_.m_20148_())) return;

        boolean verified = false;
        try {
            minecraft.f_91068_.m_90911_(packet.code());
            // Read the clipboard back to confirm the code was stored
            verified = packet.code().equals(minecraft.f_91068_.m_90876_());
        } catch (RuntimeException exception) {
            // Any runtime failure while writing or reading the clipboard is reported as an
            // unverified copy instead of being thrown.
            verified = false;
        }
        minecraft.f_91074_.m_213846_(Messages.discordClipboard(verified, packet.code()));
    }

    private DiscordClipboard() {
    }
}
