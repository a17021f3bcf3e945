// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;
    private final boolean f_93823_;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected, boolean showLabel) {
        super(x, y, width, height, message);
        this.selected = selected;
        this.f_93823_ = showLabel;
    }

    @Override public void m_5691_() { selected = !selected; }

    public boolean m_93840_() { return selected; }

    /**
     * Draws nothing, not even the label the game shows.
     */
    @Override public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
