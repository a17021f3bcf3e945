/*
 * Turns a shared entry transition and a per-widget hover state into colours and a fading underline
 * for menu widgets. progress feeds the current screen and its motion section into one
 * UiMotionState, so opening another screen or changing section restarts the reveal. hover keeps a
 * smoothed value per widget in a weak map, so entries for discarded widgets can be collected.
 */
package dev.warfare.client;

import dev.warfare.DisplayConfig;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Client-only presentation interpolation for Menu and AdminMenu. */
public final class UiMotion {
    private static final UiMotionState transition = new UiMotionState();
    private static final WeakHashMap<AbstractWidget, Hover> hover = new WeakHashMap<>();

    private UiMotion() {}

    private static final class Hover {
        float value;
        long at = System.nanoTime();
    }

    public static boolean reduced() {
        return DisplayConfig.REDUCED_MOTION.get();
    }

    private static boolean animated(Screen screen) {
        return screen != null && !(screen instanceof DeathInterlude) && !(screen instanceof RespawnMap);
    }

    private static float progress(int yOffset) {
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        if (reduced() || !animated(screen)) return 1.0F;
        int section = screen instanceof Menu menu ? menu.motionSection()
                : screen instanceof AdminMenu admin ? admin.motionSection() : 0;
        // Reduced is passed as false because that case already returned 1 above.
        float entry = transition.settle(screen, section, System.nanoTime(), false);
        return UiMotionState.reveal(entry, yOffset);
    }

    private static float hover(AbstractWidget widget) {
        Hover entry = hover.computeIfAbsent(widget, ignored -> {
            Hover value = new Hover();
            // A widget seen for the first time starts at its current target, so it does not
            // animate in from zero.
            value.value = widget.f_93623_ && widget.m_198029_() ? 1.0F : 0.0F;
            return value;
        });
        long now = System.nanoTime();
        float target = widget.f_93623_ && widget.m_198029_() ? 1.0F : 0.0F;
        entry.value = UiMotionState.approach(entry.value, target, now - entry.at);
        entry.at = now;
        return entry.value;
    }

    public static int color(AbstractWidget widget, int normal, int hovered) {
        if (reduced()) return widget.f_93623_ && widget.m_198029_() ? hovered : normal;
        int color = UiMotionState.mix(normal, hovered, hover(widget));
        // The colour is first pulled 16% toward BG and then blended back by the row's reveal
        // progress, so it fades up from slightly darker.
        int black = UiMotionState.mix(color, Ui.BG, 0.16F);
        return UiMotionState.mix(black, color, progress(widget.m_252907_()));
    }

    public static void accent(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        if (reduced() || w < 8 || h < 8) return;
        float progress = progress(y);
        if (progress >= 1.0F) return;
        // The underline grows while it fades. At progress 0.5 on a 100 px card it is 48 px long
        // with alpha 50, and it vanishes at progress 1.
        int settled = Math.round((w - 4) * progress);
        int alpha = Math.round(100.0F * (1.0F - progress));
        if (settled > 0 && alpha > 0) {
            graphics.m_280509_(x + 2, y + h - 2, x + 2 + settled, y + h - 1,
                    (alpha << 24) | (color & 0x00FFFFFF));
        }
    }
}
