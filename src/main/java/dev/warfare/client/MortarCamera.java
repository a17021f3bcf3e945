/*
 * Shows the view from behind a mortar shell while its flight samples arrive from the server. The
 * first active sample opens this screen if no other screen is open. It hides the GUI, forces first
 * person and makes an invisible RemotePlayer the camera entity; later samples refresh a velocity
 * estimate. On every render tick and every sample, the MortarChase pose is written onto that
 * actor. The screen closes on an inactive sample, a dead or spectating player, a world change or 3
 * s without samples. Removal restores the saved settings and camera, and sends action 9 unless the
 * server ended the flight.
 */
package dev.warfare.client;

import dev.warfare.Network;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** A transient screen that follows a mortar shell using flight samples from the server. */
@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
public final class MortarCamera extends Screen {
    private final RemotePlayer actor;
    private final CameraType previous;
    private final boolean previousHideGui;
    private final MortarChase chase;
    private Network.MortarFlight sample;
    private long sampleTime;
    private long frameTime;
    private double vx;
    private double vy;
    private double vz;
    private boolean ended;

    private MortarCamera(Minecraft mc, Network.MortarFlight flight) {
        super(Component.m_237113_("Mortar shell camera"));
        actor = new RemotePlayer(mc.f_91073_, mc.f_91074_.m_36316_());
        actor.m_6842_(true);
        previous = mc.f_91066_.m_92176_();
        previousHideGui = mc.f_91066_.f_92062_;
        chase = new MortarChase(flight.yaw(), flight.pitch());
        sample = flight;
        sampleTime = frameTime = System.nanoTime();
    }

    public static void receive(Network.MortarFlight flight) {
        Minecraft mc = Minecraft.m_91087_();
        // ended is set before closing so m_7861_ does not answer the server with action 9.
        if (!flight.active()) {
            if (mc.f_91080_ instanceof MortarCamera camera) { camera.ended = true; mc.m_91152_(null); }
            return;
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (!(mc.f_91080_ instanceof MortarCamera)) {
            // Another screen is open, so the camera is declined with action 9 instead of replacing
            // that screen.
            if (mc.f_91080_ != null) { Network.action(9); return; }
            mc.m_91152_(new MortarCamera(mc, flight));
            // The constructor has already saved these settings, so this overwrite must come after
            // it.
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
        if (mc.f_91080_ instanceof MortarCamera camera) {
            long now = System.nanoTime();
            double dt = (now - camera.sampleTime) / 1_000_000_000.0;
            // Velocity comes from the distance between samples: 2 blocks over 0.05 s gives 40
            // blocks/s. Gaps under 1 ms or over 1 s keep the last estimate.
            if (dt > 0.001 && dt < 1.0) {
                camera.vx = (flight.x() - camera.sample.x()) / dt;
                camera.vy = (flight.y() - camera.sample.y()) / dt;
                camera.vz = (flight.z() - camera.sample.z()) / dt;
            }
            camera.sample = flight; camera.sampleTime = now; camera.updateFrame();
            mc.m_91118_(camera.actor);
        }
    }

    private void updateFrame() {
        long now = System.nanoTime();
        MortarChase.Pose pose = chase.update(sample.x(), sample.y(), sample.z(), vx, vy, vz,
            sample.yaw(), sample.pitch(), (now - sampleTime) / 1_000_000_000.0,
            (now - frameTime) / 1_000_000_000.0);
        frameTime = now;
        actor.m_6034_(pose.x(), pose.y() - actor.m_20192_(), pose.z());
        // The other position and rotation fields get the same values, so no stored copy differs
        // from the new pose.
        actor.f_19790_ = actor.f_19854_ = actor.m_20185_(); actor.f_19791_ = actor.f_19855_ = actor.m_20186_();
        actor.f_19792_ = actor.f_19856_ = actor.m_20189_(); actor.m_146922_(pose.yaw());
        actor.f_19859_ = pose.yaw(); actor.m_5616_(pose.yaw());
        actor.f_20886_ = pose.yaw(); actor.m_5618_(pose.yaw()); actor.f_20884_ = pose.yaw();
        actor.m_146926_(pose.pitch()); actor.f_19860_ = pose.pitch();
    }

    @SubscribeEvent public static void frame(TickEvent.RenderTickEvent event) {
        // Runs at the START of every render tick, so the camera moves every frame and not only
        // when a sample arrives.
        if (event.phase == TickEvent.Phase.START
            && Minecraft.m_91087_().f_91080_ instanceof MortarCamera camera) camera.updateFrame();
    }

    @SubscribeEvent public static void gui(RenderGuiEvent.Pre event) {
        // Both GUI hooks are cancelled while this screen is open, which hides the HUD.
        if (Minecraft.m_91087_().f_91080_ instanceof MortarCamera) event.setCanceled(true);
    }

    @SubscribeEvent public static void overlay(RenderGuiOverlayEvent.Pre event) {
        if (Minecraft.m_91087_().f_91080_ instanceof MortarCamera) event.setCanceled(true);
    }

    @Override public void m_86600_() {
        // Closes when the player is gone, dead or spectating, when the world no longer matches the
        // actor's, or when no sample has arrived for 3 s.
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_() || f_96541_.f_91074_.m_5833_()
            || f_96541_.f_91073_ != actor.m_9236_() || System.nanoTime() - sampleTime > 3_000_000_000L) m_7379_();
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    @Override public boolean m_7043_() { return false; }
    @Override public void m_7379_() { f_96541_.m_91152_(null); }

    @Override public void m_7861_() {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92062_ = previousHideGui; mc.f_91066_.m_92157_(previous);
        mc.m_91118_(mc.f_91074_);
        if (!ended && mc.f_91074_ != null) Network.action(9);
    }
}
