/*
 * Replaces the nameplate of any entity whose custom name is exactly a health count followed by
 * DISABLED with a two-line label. The first line shows the health in gray and the second shows
 * DISABLED in bold red. Other nameplates, and any entity beyond the distance limit, keep the
 * default rendering.
 */
package dev.warfare.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the health nameplate of a disabled emplacement as two camera-facing lines. */
@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
public final class EmplacementHealthLabels {
    @SubscribeEvent
    public static void render(RenderNameTagEvent event) {
        Component text = event.getEntity().m_7770_();
        // Only names like "450 / 1000 HP\nDISABLED" match, and anything else returns untouched.
        if (text == null || !text.getString().matches("[0-9]+ / [0-9]+ HP\\nDISABLED")) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // The return comes before the DENY, so far entities still get the default nameplate.
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_20280_(event.getEntity()) > 4096.0D) return;

        // Replaces the vanilla nameplate with a custom two-line label.
        event.setResult(Event.Result.DENY);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // The label is anchored half a block above the entity's height.
        pose.m_85837_(0.0D, event.getEntity().m_20206_() + 0.5D, 0.0D);
        // Billboard the label toward the camera.
        pose.m_252781_(minecraft.m_91290_().m_253208_());
        pose.m_85841_(-0.025f, -0.025f, 0.025f);

        // The first line of the name is the health text.
        String health = text.getString().split("\\n")[0];
        Component[] lines = {
            Component.m_237113_(health).m_130940_(ChatFormatting.GRAY),
            Component.m_237113_("DISABLED").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)
        };
        for (int line = 0; line < lines.length; line++) {
            // Lines are 11 pixels apart, each centred by subtracting half its width.
            minecraft.f_91062_.m_272077_(lines[line], -minecraft.f_91062_.m_92852_(lines[line]) / 2.0f, line * 11, 0xFFFFFFFF, false,
                    pose.m_85850_().m_252922_(), event.getMultiBufferSource(), Font.DisplayMode.NORMAL,
                    0x55000000, event.getPackedLight());
        }
        pose.m_85849_();
    }
}
