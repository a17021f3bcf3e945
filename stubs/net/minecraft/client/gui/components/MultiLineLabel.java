// Stand-in for Minecraft 1.20.1: only the members this mod calls. Nothing is drawn.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface MultiLineLabel {
    static MultiLineLabel m_94341_(Font font, Component text, int width) {
        return (graphics, x, y, lineHeight, color) -> y + lineHeight;
    }

    int m_6508_(GuiGraphics graphics, int x, int y, int lineHeight, int color);
}
