/*
 * Holds the last out-of-bounds countdown received as text and, after each GUI render, draws a
 * pulsing red screen tint with the remaining seconds. render shows it only while the value is 0 to
 * 5 and under 2.5 seconds old, so the overlay goes away by itself if updates stop.
 */
package dev.warfare.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Short-lived out-of-bounds countdown overlay. */
@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
public final class BoundsWarning {
    private static int seconds = -1;
    private static long updated;

    static void receive(String text) {
        try {
            seconds = text.equals("clear") ? -1 : Integer.parseInt(text);
            updated = System.currentTimeMillis();
        } catch (NumberFormatException ignore) {
            // A failed parse hides the overlay but leaves the previous timestamp in place.
            seconds = -1;
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || !client.f_91074_.m_6084_() || !ClientState.fresh()
                || ClientState.state == null || !ClientState.state.deployed()
                || seconds < 0 || seconds > 5
                || System.currentTimeMillis() - updated > 2500L) return;
        int width = client.m_91268_().m_85445_();
        int height = client.m_91268_().m_85446_();
        // Alpha swings from 35 to 100, one sine cycle about every 942 ms, and is shifted into the
        // top byte over pure red.
        int alpha = (int) (35 + 65 * (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 150.0)));
        event.getGuiGraphics().m_280509_(0, 0, width, height, (alpha << 24) | 0x00FF0000);
        event.getGuiGraphics().m_280137_(client.f_91062_,
                "OUT OF BOUNDS · RETURN IN " + seconds, width / 2, height / 3, 0xFFFF5555);
    }
}
