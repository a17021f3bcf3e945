/*
 * Builds a display-only advancement for a given combat rank and hands it to the client's toast
 * manager as an AdvancementToast. It then plays the warfare ui_level_up sound through the sound
 * manager. Nothing is registered or stored, so each call only produces a toast and a sound.
 */
package dev.warfare.client;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.FrameType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Shows a level-up toast using vanilla's advancement toast, with a UI sound. */
final class LevelUpNotification {
  /**
   * The rank appears in the title and in the id warfare:level_up/rank, so successive levels give
   * distinct advancements. The DisplayInfo uses a TASK frame with its first flag true and the
   * other two false, and it has no background.
   */
  static void show(int rank) {
    Minecraft minecraft = Minecraft.m_91087_();
    DisplayInfo info =
        new DisplayInfo(
            new ItemStack(Items.f_42612_),
            Component.m_237113_("Warfare · Level " + rank),
            Component.m_237113_("Combat level increased"),
            null,
            FrameType.TASK,
            true,
            false,
            false);
    // Client-side only definition; the toast widget is constructed from an Advancement.
    Advancement advancement =
        new Advancement(
            new ResourceLocation("warfare", "level_up/" + rank),
            null,
            info,
            AdvancementRewards.f_9978_,
            Map.of(),
            new String[0][],
            false);
    // The toast is queued first, then the sound plays once, independent of the toast.
    minecraft.m_91300_().m_94922_(new AdvancementToast(advancement));
    minecraft
        .m_91106_()
        .m_120367_(SimpleSoundInstance.m_119752_(SoundEvent.m_262824_(new ResourceLocation("warfare", "ui_level_up")), 1.0f));
  }

  private LevelUpNotification() {}
}
