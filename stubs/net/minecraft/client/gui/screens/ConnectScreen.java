// Stand-in for Minecraft 1.20.1: only the members this mod calls. There is no network: the screen opens and the client joins the server of this process.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        super(Component.m_237113_("Connecting"));
        this.parent = parent;
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server, boolean quickPlay) {
        // Joins at once with no connection; Minecraft connects to the address first.
        minecraft.m_91152_(new ConnectScreen(parent));
        net.minecraft.client.main.Main.join();
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
