/*
 * Holds the menu palette as opaque ARGB ints and small drawing helpers that read the client font
 * from Minecraft.m_91087_(). Card is a clickable tile that combines these helpers with UiMotion
 * for hover and entry animation and with ScreenPresentation for focus outlines. Its layout
 * switches by height between a compact form, a short form under 50 px and a tall form of 70 px or
 * more.
 */
package dev.warfare.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/** Shared menu palette and drawing helpers. */
final class Ui {
    static final int BG = 0xFF111410;
    static final int PANEL = 0xFF1B2016;
    static final int EDGE = 0xFF31372B;
    static final int INK = 0xFFEEEEDE;
    static final int MUTED = 0xFF9DA395;
    static final int ACCENT = 0xFFD7AE66;
    static final int FRIEND = 0xFF62BDCE;
    static final int ENEMY = 0xFFE68178;

    private Ui() {}

    static void text(GuiGraphics g, String s, int x, int y, int color) {
        g.m_280056_(Minecraft.m_91087_().f_91062_, s, x, y, color, false);
    }

    static void panel(GuiGraphics g, int x, int y, int w, int h) {
        ScreenPresentation.panel(g, x, y, w, h);
    }

    static void backdrop(GuiGraphics g, int w, int h) {
        ScreenPresentation.background(g, w, h, false);
    }

    /**
     * The label is drawn at 0,0 after the offset, so the 1.4 scale grows it from its top-left
     * corner at x,y instead of moving it.
     */
    static void heading(GuiGraphics g, String s, int x, int y) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(1.4F, 1.4F, 1.0F);
        text(g, s, 0, 0, INK);
        g.m_280168_().m_85849_();
    }

    static void edit(EditBox box) {
        box.m_94202_(INK);
        box.m_94205_(MUTED);
    }

    /**
     * The track is 3 px tall in EDGE, and the fill is clamped to 0..1 of w: with w 100, a value of
     * 0.5 fills 50 px and 1.7 fills all 100.
     */
    static void bar(GuiGraphics g, int x, int y, int w, float value, int color) {
        g.m_280509_(x, y, x + w, y + 3, EDGE);
        g.m_280509_(x, y, x + (int) (w * Math.max(0.0F, Math.min(1.0F, value))), y + 3, color);
    }

    /**
     * Minutes are not capped at 59, so 3725 seconds gives 62:05.
     */
    static String time(int seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Wider text is cut to width minus 10 (never below 0) before the ellipsis is added, leaving
     * room for that character.
     */
    static String fit(String value, int width) {
        Font font = Minecraft.m_91087_().f_91062_;
        if (font.m_92895_(value) <= width) return value;
        return font.m_92834_(value, Math.max(0, width - 10)) + "…";
    }

    static void icon(GuiGraphics g, ItemStack stack, int x, int y, float scale) {
        if (stack.m_41619_()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280480_(stack, 0, 0);
        g.m_280168_().m_85849_();
    }

    static final class Card extends AbstractWidget {
        private final String subtitle;
        private final ItemStack icon;
        private final Runnable action;
        private final boolean selected;
        private final boolean compact;
        private boolean primary;

        Card(int x, int y, int w, int h, String title, String subtitle,
             ItemStack icon, boolean selected, boolean enabled, Runnable action) {
            super(x, y, w, h, Component.m_237113_(title));
            this.subtitle = subtitle;
            this.icon = icon;
            this.selected = selected;
            this.action = action;
            this.f_93623_ = enabled;
            // Compact is fixed at construction: a card shorter than 50 px with an empty subtitle
            // draws only a centred title.
            this.compact = h < 50 && subtitle.isEmpty();
        }

        /**
         * Returns this so it can be chained onto the constructor.
         */
        Card primary(boolean primary) {
            this.primary = primary;
            return this;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            // When picking the base fill, disabled wins over primary and primary wins over
            // selected. UiMotion.color then blends that fill toward the hover colour and fades it
            // in as the screen opens.
            int bg = !f_93623_ ? 0xFF151911 : primary ? ACCENT : selected ? 0xFF28301F : PANEL;
            int fill = primary ? 0xFFEFD099 : 0xFF303828;
            int accent = UiMotion.color(this, bg, fill);
            int x = m_252754_();
            int y = m_252907_();
            // The body is filled first and the four one-pixel edges are drawn over it, so the
            // border stays visible on any fill.
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, accent);
            int border = f_93623_ && (selected || m_198029_()) ? ACCENT : EDGE;
            g.m_280509_(x, y, x + f_93618_, y + 1, border);
            g.m_280509_(x, y + f_93619_ - 1, x + f_93618_, y + f_93619_, border);
            g.m_280509_(x, y, x + 1, y + f_93619_, border);
            g.m_280509_(x + f_93618_ - 1, y, x + f_93618_, y + f_93619_, border);
            // The highlight and shadow rows sit inside the border and are skipped on cards too
            // small to hold them.
            if (f_93618_ > 4 && f_93619_ > 4) {
                int highlight = primary ? 0x30FFFFFF : 0x147A886B;
                g.m_280509_(x + 1, y + 1, x + f_93618_ - 1, y + 2, highlight);
                g.m_280509_(x + 1, y + f_93619_ - 2, x + f_93618_ - 1, y + f_93619_ - 1, 0x33000000);
            }
            UiMotion.accent(g, x, y, f_93618_, f_93619_, ACCENT);
            // A 3 px accent stripe on the left edge marks the selected card.
            if (selected) g.m_280509_(x, y, x + 3, y + f_93619_, ACCENT);
            if (f_93623_ && m_93696_()) {
                ScreenPresentation.focus(g, x, y, f_93618_, f_93619_, primary ? BG : ACCENT);
            }
            if (compact) {
                String label = Ui.fit(m_6035_().getString(), f_93618_ - 16);
                Font font = Minecraft.m_91087_().f_91062_;
                Ui.text(g, label, GlobalTheme.centeredTextX(x, f_93618_, font.m_92895_(label)), y + (f_93619_ - 9) / 2,
                        f_93623_ ? primary ? BG : INK : MUTED);
                return;
            }

            Ui.icon(g, icon, x + 10, y + (f_93619_ < 50 ? 9 : 12), f_93619_ < 50 ? 1.5F : 2.0F);
            // Text starts at 12 px when there is no icon. Otherwise it starts past the icon: at 42
            // px on short cards with the 1.5× icon, and at 52 px on taller cards with the 2× icon.
            int textX = x + (icon.m_41619_() ? 12 : f_93619_ < 50 ? 42 : 52);
            Ui.text(g, Ui.fit(m_6035_().getString(), f_93618_ - (textX - x) - 12),
                    textX, y + (f_93619_ < 50 ? 8 : 13), f_93623_ ? primary ? BG : INK : MUTED);
            Ui.text(g, Ui.fit(subtitle, f_93618_ - (textX - x) - 12),
                    textX, y + (f_93619_ < 50 ? 25 : 30), primary && f_93623_ ? BG : MUTED);
            // Status labels appear only on cards at least 70 px tall, and SELECTED takes
            // precedence over UNAVAILABLE.
            if (f_93619_ >= 70 && selected) {
                Ui.text(g, "SELECTED", x + 12, y + f_93619_ - 17, ACCENT);
            } else if (f_93619_ >= 70 && !f_93623_) {
                Ui.text(g, "UNAVAILABLE", x + 12, y + f_93619_ - 17, MUTED);
            }
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            action.run();
        }

        @Override
        public boolean m_7933_(int key, int scan, int modifiers) {
            // Enter and Space act as a click only when the card is enabled and m_93696_() holds.
            // Other keys fall through to the default handling.
            if (f_93623_ && m_93696_() && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE)) {
                m_7435_(Minecraft.m_91087_().m_91106_());
                action.run();
                return true;
            }
            return super.m_7933_(key, scan, modifiers);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
