/*
 * Draws a title-screen button with a 16x16 logo mask instead of a text label, and keeps the label
 * text only as its message and hover tooltip. The constructor takes its placement from a layout
 * bounds object and wraps the given Runnable as the press action. Pressing stores a short deadline
 * in pressedUntil. Each render compares that deadline with the current time, so the button keeps
 * its pressed colours for that long. The pressed colours, the base colours and the other widget
 * state all come from the shared admin theme, and the mask is scaled into the button.
 */
package dev.warfare.client;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class DiscordTitleButton extends Button {
    static final String LABEL = "Join Warfare Discord";
    // 16x16 mask of the Discord logo; '#' pixels are drawn in the button's text colour.
    static final String[] ICON = {"................", "...###....###...", "..############..", "..############..", ".##############.",
            ".##############.", "################", "####..####..####", "####..####..####", "################", ".##############.",
            ".##############.", "..###......###..", "...##......##...", "................", "................"};
    /**
     * Absolute deadline on the Util clock used by the render method; zero until the first press,
     * so the button starts unpressed.
     */
    private long pressedUntil;

    DiscordTitleButton(TitleMenuLayout.Bounds bounds, Runnable onPress) {
        super(bounds.x(), bounds.y(), bounds.width(), bounds.height(), Component.m_237113_(LABEL), button -> onPress.run(), f_252438_);
        m_257544_(Tooltip.m_257550_(Component.m_237113_(LABEL)));
    }

    @Override
    public void m_5691_() {
        // Keeps the pressed look for a short moment after the click.
        pressedUntil = Util.m_137550_() + 140L;
        super.m_5691_();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The last argument keeps the pressed style on until the clock passes the deadline set by
        // the press handler.
        AdminTheme.Style style = AdminTheme.style(AdminTheme.Kind.SECONDARY, f_93623_, false, m_274382_(), m_93696_(),
                Util.m_137550_() < pressedUntil);
        int x = m_252754_();
        int y = m_252907_();
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, style.background());
        AdminWidgets.border(graphics, x, y, f_93618_, f_93619_, style.border());
        // The inner outline is inset 2 pixels on each side and uses the text colour, and is drawn
        // only when both state flags hold.
        if (m_93696_() && f_93623_) {
            AdminWidgets.border(graphics, x + 2, y + 2, f_93618_ - 4, f_93619_ - 4, style.text());
        }

        // The icon never grows past 16 pixels and shrinks to leave 3 pixels each side on narrow
        // buttons; a 20-wide button gives iconSize 14 and iconX at x + 3.
        int iconSize = Math.min(16, f_93618_ - 6);
        int iconX = x + (f_93618_ - iconSize) / 2;
        int iconY = y + (f_93619_ - iconSize) / 2;
        for (int py = 0; py < 16; py++) {
            String row = ICON[py];
            for (int px = 0; px < 16; px++) {
                if (row.charAt(px) == '#') {
                    // Each mask cell covers the span from px*iconSize/16 to (px+1)*iconSize/16 in
                    // integer division; with iconSize 14, cell 9 spans offsets 7 to 8.
                    graphics.m_280509_(iconX + px * iconSize / 16, iconY + py * iconSize / 16,
                            iconX + (px + 1) * iconSize / 16, iconY + (py + 1) * iconSize / 16, style.text());
                }
            }
        }
    }
}
