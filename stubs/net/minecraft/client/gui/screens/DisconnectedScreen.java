// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    /**
     * Parent and reason are ignored, unlike Minecraft.
     */
    public DisconnectedScreen(Screen parent, Component title, Component reason) { super(title); }
}
