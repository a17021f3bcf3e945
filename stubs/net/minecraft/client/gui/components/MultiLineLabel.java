// Stand-in for Minecraft 1.20.1: only the members this mod calls. The lines are the font's split of the text.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public interface MultiLineLabel {
    static MultiLineLabel m_94341_(Font font, Component text, int width) {
        List<FormattedCharSequence> lines = font.m_92923_(text, width);
        return (graphics, x, y, lineHeight, color) -> {
            for (FormattedCharSequence line : lines) {
                graphics.m_280649_(font, line, x, y, color, true);
                y += lineHeight;
            }
            return y;
        };
    }

    /** Draws the lines left-aligned, one line height apart; returns the y below them. */
    int m_6508_(GuiGraphics graphics, int x, int y, int lineHeight, int color);
}
