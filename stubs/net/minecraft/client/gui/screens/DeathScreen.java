// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    /**
     * Cause and hardcore are ignored, unlike Minecraft.
     */
    public DeathScreen(Component cause, boolean hardcore) { super(Component.m_237113_("You Died!")); }
}
