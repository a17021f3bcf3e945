/*
 * Replaces the vanilla death screen with a three-second black screen and a ringing sound while
 * other audio is muted. opening intercepts the death screen when the player is deployed or
 * RespawnMap is waiting, starts the effect and swaps in a DeathInterlude, and clears the effect on
 * disconnect. When the clock runs out, the screen's tick hands over to RespawnMap or closes.
 * audioTick ends the mute if the screen is gone or the world has unloaded. The clock, the ringing
 * instance and DeathAudio form static state that reset clears.
 */
package dev.warfare.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
public final class DeathInterlude extends Screen {
    /**
     * A single static clock, so timing carries over when a new screen instance replaces the old
     * one.
     */
    private static final DeathInterludeClock clock = new DeathInterludeClock();
    private static SimpleSoundInstance ringing;

    private DeathInterlude() {
        super(Component.m_237113_("Warfare death"));
    }

    public static boolean active() {
        return clock.active(System.nanoTime());
    }

    private static void startEffect() {
        var minecraft = Minecraft.m_91087_();
        // Does nothing while the clock is running, so the sound is never stacked.
        if (!clock.begin(System.nanoTime())) return;

        ringing = SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(
                new ResourceLocation("warfare", "death_ringing")), 1f, 1f);
        minecraft.m_91397_().m_120186_();
        // The instance is recorded before it is played, so DeathAudio.allows already returns true
        // for it.
        DeathAudio.begin(ringing);
        minecraft.m_91106_().m_120367_(ringing);
    }

    static void begin() {
        startEffect();
        keepScreen();
    }

    /**
     * Reopens the interlude if the clock is still running but another screen has been shown.
     */
    static void keepScreen() {
        var minecraft = Minecraft.m_91087_();
        if (active() && !(minecraft.f_91080_ instanceof DeathInterlude)) {
            minecraft.m_91152_(new DeathInterlude());
        }
    }

    private static void finishAudio() {
        finishAudio(true);
    }

    private static void finishAudio(boolean restoreGroup) {
        // Stops the sound first, then ends the mute. A group restore is requested only when
        // restoreGroup is set and a player and a world still exist.
        if (ringing != null) Minecraft.m_91087_().m_91106_().m_120399_(ringing);
        ringing = null;
        var minecraft = Minecraft.m_91087_();
        DeathAudio.end(restoreGroup && minecraft.f_91074_ != null
                && minecraft.f_91073_ != null);
    }

    static void reset() {
        finishAudio();
        clock.reset();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof DeathInterlude) minecraft.m_91152_(null);
    }

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // On disconnect, the sound stops without a group restore and the clock is cleared, so the
        // next session starts fresh.
        if (event.getNewScreen() instanceof DisconnectedScreen) {
            finishAudio(false);
            clock.reset();
        } else if (event.getNewScreen() instanceof DeathScreen
                && minecraft.f_91074_ != null
                && (RespawnMap.waiting()
                || ClientState.state != null && ClientState.state.active()
                && ClientState.state.deployed())) {
            // If the clock is already running this call does nothing, but the death screen is
            // still replaced.
            startEffect();
            event.setNewScreen(new DeathInterlude());
        } else if (active()
                && RespawnMap.waiting()
                && !(event.getNewScreen() instanceof DeathInterlude)
                && !(event.getNewScreen() instanceof DisconnectedScreen)) {
            // While the clock runs and RespawnMap is waiting, any other screen except a disconnect
            // is swapped for the interlude.
            event.setNewScreen(new DeathInterlude());
        }
    }

    @SubscribeEvent
    public static void audioTick(TickEvent.ClientTickEvent event) {
        // Acts only at the end phase of a tick and only while audio is muted.
        if (event.phase != TickEvent.Phase.END || !DeathAudio.muted()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        // Silence is only kept while the interlude is shown in a loaded world.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !(minecraft.f_91080_ instanceof DeathInterlude)) {
            finishAudio();
            clock.reset();
        } else if (!active()) {
            // The screen is still shown but its time is up, so the audio ends while the clock is
            // left as is.
            finishAudio();
        }
    }

    @Override
    protected void m_7856_() {
        // Hides the cursor while this screen is open; the matching override below shows it again.
        GLFW.glfwSetInputMode(f_96541_.m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
    }

    @Override
    public void m_7861_() {
        GLFW.glfwSetInputMode(f_96541_.m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_7379_() {
    }

    @Override
    public void m_86600_() {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            // Without a player or a world, everything is cleared and the screen closes.
            reset();
            return;
        }
        if (active()) return;

        finishAudio();
        // After the clock expires, moves to a new RespawnMap if one is waiting, otherwise closes
        // back to the game.
        minecraft.m_91152_(RespawnMap.waiting() ? new RespawnMap() : null);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX,
                         int mouseY, float partialTick) {
        // Fills the whole screen with opaque black and draws no widgets.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xff000000);
    }
}
