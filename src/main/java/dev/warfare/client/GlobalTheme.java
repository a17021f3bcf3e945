/*
 * Holds the shared colour palette and draws themed frames, buttons and text for mod widgets.
 * style() picks background, border and text colours from a widget's enabled, hovered and focused
 * flags. button() builds on buttonBackground(), which passes the idle and hovered backgrounds to
 * UiMotion.color, then adds the UiMotion accent and, when focused, the ScreenPresentation focus
 * frame. None of the helpers keeps state between calls.
 */
package dev.warfare.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

/** Shared colours and widget drawing for mod screens. */
public final class GlobalTheme {
    public static final int BG = 0xff111410, PANEL = 0xff1b2016, EDGE = 0xff31372b;
    public static final int INK = 0xffeeeede, MUTED = 0xff9da395, GOLD = 0xffd7ae66;
    public record Style(int background, int border, int text) {}

    /**
     * A disabled widget always gets the darkest fill, the EDGE border and MUTED text, whatever its
     * hover or focus; the GOLD border needs the widget enabled and either hovered or focused.
     */
    public static Style style(boolean enabled, boolean hovered, boolean focused) {
        return new Style(enabled ? hovered ? 0xff303a29 : 0xff222a1d : 0xff151911,
                enabled && (hovered || focused) ? GOLD : EDGE,
                enabled ? INK : MUTED);
    }

    public static void border(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Draws four 1px lines along the inside of the box; a zero or negative size draws nothing.
        if (w <= 0 || h <= 0) return;
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /** X at which text of the given width is centred in a column. */
    public static int centeredTextX(int columnLeft, int columnWidth, int textWidth) {
        // Integer division truncates: a 41px text in a 100px column at x = 0 starts at 29, and
        // text wider than the column starts left of it.
        return columnLeft + (columnWidth - textWidth) / 2;
    }

    /** Draws a button's animated background, accent and focus frame. */
    public static void buttonBackground(AbstractWidget widget, GuiGraphics g) {
        Style style = style(widget.f_93623_, widget.m_274382_(), widget.m_93696_());
        int x = widget.m_252754_(), y = widget.m_252907_(), width = widget.m_5711_(), height = widget.m_93694_();
        ScreenPresentation.surface(g, x, y, width, height,
                UiMotion.color(widget, style(widget.f_93623_, false, false).background(),
                style(widget.f_93623_, true, false).background()), style.border());
        UiMotion.accent(g, x, y, width, height, GOLD);
        if (widget.f_93623_ && widget.m_93696_()) ScreenPresentation.focus(g, x, y, width, height, GOLD);
    }

    public static void button(AbstractWidget widget, GuiGraphics g) {
        buttonBackground(widget, g);
        Style style = style(widget.f_93623_, widget.m_274382_(), widget.m_93696_());
        Font font = Minecraft.m_91087_().f_91062_;
        // The label is trimmed to the widget width minus 12 for padding, and the vertical offset
        // assumes a 9px line height.
        String text = Ui.fit(widget.m_6035_().getString(), Math.max(0, widget.m_5711_() - 12));
        g.m_280056_(font, text, centeredTextX(widget.m_252754_(), widget.m_5711_(), font.m_92895_(text)),
                widget.m_252907_() + (widget.m_93694_() - 9) / 2, style.text(), false);
    }

    /** Handle offset for a slider value clamped to [0, 1]; the handle is 8px wide. */
    public static int sliderHandle(int trackWidth, double value) {
        double clamped = Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0;
        // For example, a 108px track at value 0.5 gives an offset of 50; a NaN or infinite value
        // gives 0.
        return (int) Math.round(Math.max(0, trackWidth - 8) * clamped);
    }

    /** Maps vanilla black, grey and white colours to theme colours; other colours pass through. */
    public static int neutral(int neutralColor) {
        return switch (neutralColor) {
            case 0xff000000 -> BG;
            case 0xff808080 -> EDGE;
            case 0xffa0a0a0, 0xffc0c0c0 -> MUTED;
            // Fully transparent white also maps to the opaque INK colour.
            case 0xffffffff, 0x00ffffff -> INK;
            default -> neutralColor;
        };
    }

    private GlobalTheme() {}
}
