// Stand-in for Minecraft 1.20.1: only the members this mod calls. Nothing is drawn; the text drawn is kept.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> text = new ArrayList<>();

    /** The text drawn so far, in order. */
    public List<String> text() { return text; }

    /**
     * Blank text is left out of the record; the returned x is the start plus six pixels per
     * character.
     */
    private int draw(String drawn, int x, Font font) {
        if (drawn != null && !drawn.isBlank()) text.add(drawn);
        return x + font.m_92895_(drawn);
    }

    public PoseStack m_280168_() { return pose; }
    public int m_280206_() { return Minecraft.m_91087_().m_91268_().m_85446_(); }

    /**
     * These draw nothing, and m_286007_ just runs the given drawing.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
    public void m_280024_(int x1, int y1, int x2, int y2, int top, int bottom) {}
    public void m_280637_(int x, int y, int width, int height, int color) {}
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {}
    public void m_280480_(ItemStack stack, int x, int y) {}
    public void m_280588_(int x1, int y1, int x2, int y2) {}
    public void m_280618_() {}
    public void m_280262_() {}
    public void m_286007_(Runnable drawing) { drawing.run(); }

    public int m_280488_(Font font, String text, int x, int y, int color) { return draw(text, x, font); }
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return draw(text, x, font); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return draw(text.getString(), x, font); }
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return draw(text.plainText(), x, font); }
    public void m_280137_(Font font, String text, int x, int y, int color) { draw(text, x, font); }
    public void m_280653_(Font font, Component text, int x, int y, int color) { draw(text.getString(), x, font); }
}
