// Stand-in for Minecraft 1.20.1: only the members this mod calls (a themed mixin target; nothing is drawn).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractSelectionList<E> {
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    protected void m_240140_(GuiGraphics graphics, int top, int width, int height, int borderColor, int fillColor) {}
}
