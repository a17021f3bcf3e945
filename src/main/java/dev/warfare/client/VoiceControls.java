/*
 * Decides each client tick whether the player is silent, on proximity voice or on squad radio, and
 * enforces that choice on outgoing voice chat audio. tick() recomputes availability and the mode
 * from two key mappings, the open screen, the player's state, DeathAudio.muted() and whether the
 * inventory holds a MilitaryRadio item. capture() cancels captured sound events that do not fit
 * the current mode, and indicator() draws a label while a mode is active. The nested Registration
 * class registers both key mappings on the mod event bus.
 */
package dev.warfare.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.maxhenkel.voicechat.api.events.ClientSoundEvent;

import dev.warfare.MilitaryRadio;

import java.util.stream.IntStream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
public final class VoiceControls {
  public static final KeyMapping PROXIMITY = new KeyMapping("key.warfare.proximity_voice",
      KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 280, "key.categories.warfare");
  public static final KeyMapping RADIO = new KeyMapping("key.warfare.squad_voice",
      KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 342, "key.categories.warfare");

  /**
   * The radio key's state on the previous tick, used to detect a fresh press so the warning toast
   * is shown once per press rather than every tick.
   */
  private static boolean lastRadio;
  private static volatile boolean available;
  /**
   * 0 is silent, 1 is proximity voice, 2 is squad radio; volatile, like available, so the
   * accessors and capture see the latest tick's values from any thread.
   */
  private static volatile int mode;

  public static boolean managed() { return available; }
  public static boolean talking() { return mode != 0; }
  public static boolean radio() { return mode == 2; }

  public static void reset() { available = false; mode = 0; lastRadio = false; }

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent event) {
    // Only the END phase is handled, so the mode is recomputed once per tick.
    if (event.phase != TickEvent.Phase.END) return;
    var minecraft = Minecraft.m_91087_();
    available = minecraft.f_91073_ != null && minecraft.f_91074_ != null && ClientState.state != null;
    // Any open screen, an unfocused window, a dead or spectating player or death muting forces
    // silence.
    if (!available || minecraft.f_91080_ != null || !minecraft.m_91302_() || !minecraft.f_91074_.m_6084_()
        || minecraft.f_91074_.m_5833_() || DeathAudio.muted()) { mode = 0; return; }

    // Checks every inventory slot for the radio item.
    var hasRadio = IntStream.range(0, minecraft.f_91074_.m_150109_().m_6643_())
        .anyMatch(slot -> minecraft.f_91074_.m_150109_().m_8020_(slot).m_150930_(MilitaryRadio.ITEM.get()));
    if (RADIO.m_90857_() && !lastRadio && !hasRadio) {
      ClientState.toast("Join a squad and keep a free slot for its military radio.");
    }
    lastRadio = RADIO.m_90857_();
    // Radio wins when both keys are held; holding radio without a radio item falls back to
    // proximity if that key is also held, otherwise silence.
    mode = RADIO.m_90857_() && hasRadio ? 2 : PROXIMITY.m_90857_() ? 1 : 0;
  }

  public static void capture(ClientSoundEvent event) {
    // Radio audio must arrive as whispering and proximity audio must not: in mode 1 a whispering
    // event is cancelled, and in mode 2 a normal one is.
    if (!available || mode == 0 || DeathAudio.muted() || event.isWhispering() != radio()) {
      event.cancel();
    }
  }

  @SubscribeEvent
  public static void indicator(RenderGuiEvent.Post event) {
    var minecraft = Minecraft.m_91087_();
    if (mode == 0 || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_ || DeathAudio.muted()) return;
    event.getGuiGraphics().m_280056_(minecraft.f_91062_,
        mode == 2 ? "SQUAD RADIO + LOCAL" : "PROXIMITY VOICE",
        8, event.getGuiGraphics().m_280206_() - 58, mode == 2 ? 0xD7AE66 : 0xBBBFAF, true);
  }

  /**
   * Key mappings must be registered on the mod bus, which is why this subscriber is separate from
   * the outer class.
   */
  @Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class Registration {
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
      event.register(PROXIMITY);
      event.register(RADIO);
    }
  }
}
