// Stand-in for Minecraft 1.20.1: only the members this mod calls (a themed mixin target).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen<T> extends Screen {
    protected AbstractContainerScreen(Component title) { super(title); }

    /**
     * Draws no labels here, unlike Minecraft.
     */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {}
}
