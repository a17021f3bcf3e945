/*
 * Plays one looping ambience sound while the player sits in menus, fading it in and out. Each
 * client tick works out whether the music is wanted and whether it must be cut. It hands both to
 * the shared MenuMusicState for a fade gain, then creates, rescales or stops one Loop instance.
 * While the state is active or the current screen qualifies, other music-channel sounds are
 * dropped before they play. Logging out and a sound engine load both reset the state and stop the
 * loop.
 */
package dev.warfare.client;

import dev.warfare.DisplayConfig;
import dev.warfare.LiveWorldCycle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.client.event.sound.SoundEngineLoadEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Plays the looped menu ambience on menu screens, with or without a lobby world loaded. */
@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
public final class MenuMusic {
    private static final ResourceLocation ID =
        new ResourceLocation("warfare", "menu_ambience");
    /**
     * Shared by tick, the sound filter and reset, so all three agree on whether the loop is
     * active.
     */
    private static final MenuMusicState state = new MenuMusicState();
    /**
     * The one playing instance, or null. stopLoop nulls it, so the next active tick builds and
     * plays a fresh Loop.
     */
    private static Loop loop;

    private MenuMusic() {}

    /**
     * The music is wanted only when the option is on, a screen is open, the player is not deployed
     * and none of the listed screens is showing. In addition, either f_91073_ must be null or the
     * screen must be a menu in the lobby dimension.
     */
    private static boolean eligible() {
        Minecraft client = Minecraft.m_91087_();
        Screen screen = client.f_91080_;
        // Unlike tick's check, this only makes the music unwanted, so a loop that is already
        // playing fades out over about 0.22 s instead of being cut.
        boolean blocked = DeathAudio.muted()
            || screen instanceof DeathInterlude
            || screen instanceof RespawnMap
            || screen instanceof DisconnectedScreen
            || screen instanceof ConnectScreen
            || screen instanceof ReceivingLevelScreen
            || screen instanceof ProgressScreen;
        boolean menu = client.f_91073_ == null;
        boolean lobbyMenu = client.f_91074_ != null && client.f_91073_ != null
            && client.f_91073_.m_46472_().equals(LiveWorldCycle.LOBBY)
            && (screen != null && screen.getClass().getPackageName().equals("dev.warfare.client")
                || screen instanceof OptionsScreen || screen instanceof OptionsSubScreen
                || screen instanceof ConfirmScreen);
        return MenuMusicState.eligible(DisplayConfig.MENU_MUSIC.get(),
            screen != null, menu, lobbyMenu,
            ClientState.state != null && ClientState.state.deployed() && client.f_91073_ != null, blocked);
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        // Any of these makes update reset the state at once, so the sound stops with no fade; a
        // music or master volume of zero counts too.
        boolean blocked = DeathAudio.muted()
            || client.f_91080_ instanceof DeathInterlude
            || client.f_91080_ instanceof DisconnectedScreen
            || client.f_91066_.m_92147_(SoundSource.MUSIC) <= 0F
            || client.f_91066_.m_92147_(SoundSource.MASTER) <= 0F;
        boolean eligible = eligible();
        float gain = state.update(eligible, blocked, System.nanoTime());
        // Inactive means the fade-out has reached 0 or the state was just reset.
        if (!state.active()) {
            stopLoop();
            return;
        }
        // Keep vanilla music silent while the menu loop is playing.
        client.m_91397_().m_120186_();
        if (loop == null) {
            loop = new Loop();
            client.m_91106_().m_120367_(loop);
        }
        // 0.22 is the peak volume, so a gain of 0.5 gives 0.11.
        loop.volume(gain * 0.22F);
    }

    /** Suppresses other music while the menu loop is active or could start. */
    @SubscribeEvent public static void music(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // The loop itself is exempt. Also checking eligible keeps other music from starting in the
        // tick before the loop begins.
        if (sound != null && sound != loop && sound.m_8070_() == SoundSource.MUSIC
            && (state.active() || eligible())) event.setSound(null);
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    static void reset() {
        state.reset();
        stopLoop();
    }

    private static void stopLoop() {
        if (loop == null) return;
        loop.finish();
        Minecraft.m_91087_().m_91106_().m_120399_(loop);
        loop = null;
    }

    @Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent public static void soundEngine(SoundEngineLoadEvent event) {
            // Queued through execute so the reset runs on the client thread; the old Loop
            // reference is dropped along with the state.
            Minecraft.m_91087_().execute(MenuMusic::reset);
        }
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        Loop() {
            // Starts with its volume field at 0, so the first ticks fade it in from silence.
            // Attenuation.NONE keeps its level independent of position.
            super(SoundEvent.m_262824_(ID), SoundSource.MUSIC, RandomSource.m_216327_());
            f_119578_ = true;
            f_119579_ = 0;
            f_119580_ = Attenuation.NONE;
            f_119582_ = true;
            f_119573_ = 0F;
            f_119574_ = 1F;
        }

        /**
         * Left empty because the volume is driven from MenuMusic.tick through volume().
         */
        @Override public void m_7788_() {}
        @Override public boolean m_7784_() { return true; }
        void volume(float value) { f_119573_ = value; }
        void finish() { m_119609_(); }
    }
}
