// Stand-in for Minecraft 1.20.1: only the members this mod calls. Text is measured at 6 pixels per character.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public final int f_92710_ = 9;

    public int m_92895_(String text) { return text == null ? 0 : text.length() * 6; }
    public int m_92852_(Component text) { return text == null ? 0 : m_92895_(text.getString()); }
    /**
     * Always 0 here, unlike the string and component widths.
     */
    public int m_92724_(FormattedCharSequence text) { return 0; }

    public String m_92834_(String text, int width) {
        int chars = Math.max(0, width / 6);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /**
     * Gives the whole text as one line whatever the width, where the game wraps it.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int width) { return List.of(text::getString); }

    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
