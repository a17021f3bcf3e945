/*
 * Themed button and text field for the admin screens, plus two small drawing helpers. Action takes
 * its kind from AdminTheme, shows a short pressed flash after each press, and asks a supplier on
 * each frame whether to draw itself as selected. Input draws its own frame and shifts both its
 * text and its clicks by 4 pixels, so the drawn caret lines up with mouse input.
 */
package dev.warfare.client;

import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class AdminWidgets {
    static final class Action extends Button {
        /**
         * selected defaults to never-selected until selected(...) replaces it, and pressedUntil is
         * the clock time up to which the pressed style is shown.
         */
        private final AdminTheme.Kind kind; private BooleanSupplier selected = () -> false; private long pressedUntil;
        Action(int x, int y, int width, int height, Component label, Runnable action, AdminTheme.Kind kind) { super(x, y, width, height, label, b -> action.run(), f_252438_); this.kind = kind; }
        Action selected(BooleanSupplier value) { selected = value; return this; }
        /**
         * Records a deadline 140 ahead on the same Util clock that rendering reads, so the pressed
         * style lasts for a few frames even after a quick click.
         */
        @Override public void m_5691_() { pressedUntil = Util.m_137550_() + 140; super.m_5691_(); }
        /**
         * Border and text come from the full style, including focus and pressed state.
         */
        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float pt) { var style = AdminTheme.style(kind, f_93623_, selected.getAsBoolean(), m_274382_(), m_93696_(), Util.m_137550_() < pressedUntil); int x = m_252754_(), y = m_252907_();
            // The fill is eased through UiMotion between the idle and the hovered backgrounds
            // instead of taking style.background() directly.
            ScreenPresentation.surface(g, x, y, f_93618_, f_93619_, UiMotion.color(this, AdminTheme.style(kind, f_93623_, selected.getAsBoolean(), false, false, false).background(), AdminTheme.style(kind, f_93623_, selected.getAsBoolean(), true, false, false).background()), style.border());
            UiMotion.accent(g, x, y, f_93618_, f_93619_, AdminTheme.GOLD); if (m_93696_() && f_93623_) ScreenPresentation.focus(g, x, y, f_93618_, f_93619_, style.text());
            // The label is trimmed to the width minus 12 and centred, with 9 used as the text
            // height for vertical centring.
            String label = Ui.fit(m_6035_().getString(), f_93618_ - 12); Font font = Minecraft.m_91087_().f_91062_; g.m_280056_(font, label, x + (f_93618_ - font.m_92895_(label)) / 2, y + (f_93619_ - 9) / 2, style.text(), false); }
    }
    /**
     * The kind comes from the label text, so any label starting with "Delete" gets DANGER styling
     * automatically.
     */
    static Action button(int x, int y, int width, int height, String label, Runnable action) { return new Action(x, y, width, height, Component.m_237113_(label), action, AdminTheme.kind(label)); }
    static final class Input extends EditBox { Input(Font font, int x, int y, int width, int height, Component label) { super(font, x, y, width, height, label); m_94182_(false); m_94202_(AdminTheme.IVORY); m_94205_(AdminTheme.MUTED); }
        /**
         * Reports a width 8 less than the box, floored at 0, to match the 4-pixel inset used when
         * drawing.
         */
        @Override public int m_94210_() { return Math.max(0, f_93618_ - 8); }
        /**
         * Shifts click x left by 4, undoing the 4-pixel right offset applied in rendering.
         */
        @Override public void m_5716_(double x, double y) { super.m_5716_(x - 4, y); }
        /**
         * Returns early when m_94213_ is false; otherwise it draws its own surface, then renders
         * the stock field inside a pushed pose moved 4 right and centred vertically, with mouse x
         * shifted to match; the push and pop must stay paired.
         */
        @Override public void m_87963_(GuiGraphics g, int mx, int my, float pt) { if (!m_94213_()) return; ScreenPresentation.surface(g, m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_ ? ScreenPresentation.FIELD : 0xFF151911, f_93623_ && m_93696_() ? AdminTheme.GOLD : AdminTheme.EDGE); m_94202_(f_93623_ ? AdminTheme.IVORY : AdminTheme.MUTED); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(4, (f_93619_ - 8) / 2, 0); super.m_87963_(g, mx - 4, my, pt); g.m_280168_().m_85849_(); }
    }
    /**
     * Four 1-pixel fills along the edges, drawn inside the w by h box.
     */
    static void border(GuiGraphics g, int x, int y, int w, int h, int color) { g.m_280509_(x, y, x + w, y + 1, color); g.m_280509_(x, y + h - 1, x + w, y + h, color); g.m_280509_(x, y, x + 1, y + h, color); g.m_280509_(x + w - 1, y, x + w, y + h, color); }
    static void background(GuiGraphics g, int width, int height) { Ui.backdrop(g, width, height); }
    private AdminWidgets() {}
}
