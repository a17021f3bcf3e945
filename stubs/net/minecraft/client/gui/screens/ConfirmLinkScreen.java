// Stand-in for Minecraft 1.20.1: only the members this mod calls. No browser is opened.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.m_237113_("Open link?"), Component.m_237113_(url));
    }

    /** Asks about the link, then returns to the given screen. */
    public static void m_274480_(String url, Screen parent, boolean trusted) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Either answer only returns to parent; Minecraft opens the link on yes.
        minecraft.m_91152_(new ConfirmLinkScreen(open -> minecraft.m_91152_(parent), url, trusted));
    }
}
