/*
 * Lets the player fly one drone from a full-screen view. Keyboard, relative mouse movement and
 * controller input set yaw, pitch and movement axes, and m_86600_ sends them to the server as a
 * DronePackets.Control after its guards pass, while bombing, marking, cycling and race commands go
 * out as one-shot packets behind their own guards. beginView makes the drone the camera entity,
 * and m_7861_ later restores the player and the saved camera type. When the drone entity is
 * removed, a live entity with the same id and UUID is adopted through switchDrone; otherwise a
 * wait counter closes the screen after 100 updates. Rendering draws race status, signal, battery,
 * health, speed and projected markers for home, a marked target and the next race gate.
 */
package dev.warfare.drone.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import dev.warfare.ClassRules;
import dev.warfare.drone.CompatMath;
import dev.warfare.drone.DroneEntity;
import dev.warfare.drone.DronePackets;
import dev.warfare.drone.DroneSounds;
import dev.warfare.drone.DroneVariant;
import dev.warfare.drone.RacePackets;
import dev.warfare.drone.RaceProgress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/** Immersive first-person/third-person flight screen for one controlled drone. */
public final class DroneScreen extends Screen {
    /**
     * The drone being flown. switchDrone replaces it, so every method reads this field rather than
     * keeping its own reference.
     */
    private DroneEntity drone;
    /**
     * Set by prepareSwitch and cleared by switchDrone. While it is true, the action methods send
     * nothing and m_86600_ only counts handoffWait.
     */
    private boolean awaitingSwitch;
    private boolean automaticClose;
    /**
     * Counts consecutive updates spent waiting for a usable drone. Once it passes 100, the screen
     * closes itself.
     */
    private int handoffWait;
    /**
     * GLFW key codes currently down. add returns true only on the first press, so one-shot actions
     * fire once per press even when the key repeats. The set is cleared whenever m_91302_ is false
     * or the drone is returning home.
     */
    private final Set<Integer> held = new HashSet<>();
    /**
     * Aim angles owned by the screen. Yaw is wrapped by Mth.m_14177_ and pitch is clamped to
     * -90..90; both are sent in every control packet and smoothed by CameraMotion for the camera.
     */
    private float yaw;
    private float pitch;
    /**
     * Player toggle for the thermal view. It only has an effect through thermalActive when the
     * drone's variant kind is THERMAL.
     */
    private boolean thermal = true;
    /**
     * World position from the last TargetMarked message for this drone. It is tied to
     * markedMission, so only a TargetCleared carrying the same mission id removes it.
     */
    private Vec3 markedTarget;
    private long markedMission;

    /**
     * Latest controller axes. They are read only while controllerActive reports a fresh update.
     */
    private float controllerForward, controllerStrafe, controllerYaw, controllerPitch;
    private boolean controllerBoost, controllerBrake;
    /**
     * Boost and brake as combined from keyboard and controller in the last update. They are kept
     * as fields so the HUD mode label matches what was sent.
     */
    private boolean boost, brake;

    /**
     * Zeroing the timestamp makes controllerActive false at once, so stale axes stop steering even
     * though their values stay in the fields.
     */
    public void clearControllerInput() {
        this.controllerUpdated = 0;
    }

    public void controllerInput(float forward, float strafe, float yawRate, float pitchRate, boolean boost, boolean brake, Component actions) {
        // The hint deadline moves only when the controller was inactive. The controller help
        // therefore shows for six seconds after input resumes, instead of being extended forever
        // by continuous input.
        if (!controllerActive()) this.controllerHintUntil = System.nanoTime() + 6_000_000_000L;
        this.controllerForward = forward;
        this.controllerStrafe = strafe;
        this.controllerYaw = yawRate;
        this.controllerPitch = pitchRate;
        this.controllerBoost = boost;
        this.controllerBrake = brake;
        this.controllerActions = actions;
        this.controllerUpdated = System.nanoTime();
    }

    /**
     * Controller input counts only if it arrived within the last 150 ms and m_91302_ is true. An
     * update 200 ms old is ignored, so a controller that stops reporting stops steering without an
     * explicit release.
     */
    private boolean controllerActive() {
        return controllerUpdated != 0
                && System.nanoTime() - controllerUpdated < 150_000_000
                && f_96541_.m_91302_();
    }
    /**
     * Time of the previous look integration. A value of 0 makes the next integration use a zero
     * time step.
     */
    private long lastLookUpdate;
    private Component controllerActions;
    private long controllerUpdated;
    /**
     * Start time for the keyboard controls hint, which fades out six seconds after the screen
     * opens.
     */
    private final long openedAt = System.nanoTime();
    private long controllerHintUntil;
    /**
     * Smoothing state fed with yaw, pitch, bank and lean. switchDrone replaces it so the camera
     * does not blend from the old drone's pose.
     */
    private CameraMotion cameraMotion = new CameraMotion();
    /**
     * Camera type saved before this screen took over. Being non-null also records that beginView
     * has run, so m_7856_ calls it only once.
     */
    private CameraType previousCamera;
    private boolean mouseCaptured;
    /**
     * Set each time the cursor is captured or released, so the next relative delta, which can
     * include the warp to the window centre, is dropped.
     */
    private boolean ignoreFirstRelativeMove;

    /**
     * Aim starts from the drone's current rotation, so the first control packet does not snap it
     * around.
     */
    public DroneScreen(DroneEntity drone) {
        super(Component.m_237115_("screen.warfare.title"));
        this.drone = drone;
        this.yaw = drone.m_146908_();
        this.pitch = drone.m_146909_();
    }

    /**
     * The current camera type is read before FIRST_PERSON is forced; reading it afterwards would
     * save FIRST_PERSON and m_7861_ could not restore the player's choice.
     */
    private void beginView() {
        this.previousCamera = f_96541_.f_91066_.m_92176_();
        f_96541_.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        f_96541_.m_91118_(drone);
        DroneAudio.cue(DroneSounds.CONNECT);
    }

    @Override public boolean m_7043_() { return false; }
    @Override public void m_280273_(GuiGraphics graphics) {}

    /**
     * Escape clears automaticClose before calling m_7379_, so StopView reports a manual exit.
     * Every other key is recorded in held, and actions fire only on its first press. Returning
     * true consumes every key.
     */
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            this.automaticClose = false;
            m_7379_();
            return true;
        }
        boolean first = held.add(key);
        if (first && (key == GLFW.GLFW_KEY_V || key == GLFW.GLFW_KEY_F5)) togglePerspective();
        if (first && key == GLFW.GLFW_KEY_T) toggleThermal();
        if (first && key == GLFW.GLFW_KEY_SPACE) dropBomb();
        if (first && key == GLFW.GLFW_KEY_G) markTarget();
        if (first && key == GLFW.GLFW_KEY_R) cycleDrone(1);
        if (first && key == GLFW.GLFW_KEY_F) cycleDrone(-1);
        if (first && key == GLFW.GLFW_KEY_P) togglePriority();
        // J, K and L send race action codes 0, 1 and 2; the WAITING hint in renderRace labels them
        // ready/unready, host starts and leave.
        if (first && key == GLFW.GLFW_KEY_J) raceAction(0);
        if (first && key == GLFW.GLFW_KEY_K) raceAction(1);
        if (first && key == GLFW.GLFW_KEY_L) raceAction(2);
        return true;
    }

    /**
     * Unlike the drone actions, this is gated only on m_91302_ and the packet channel, not on the
     * drone's state.
     */
    private void raceAction(int action) {
        if (f_96541_.m_91302_() && DroneClientNetwork.canSend(RacePackets.Action.TYPE))
            DroneClientNetwork.send(new RacePackets.Action(action));
    }

    public boolean thermalActive() {
        return thermal && drone.variant().kind() == DroneVariant.Kind.THERMAL;
    }
    public void toggleThermal() { if (drone.variant().kind() == DroneVariant.Kind.THERMAL) thermal = !thermal; }
    /**
     * The cooldown check runs before sending, so presses during a cooldown send nothing.
     */
    public void dropBomb() {
        if (!drone.returningHome() && !awaitingSwitch && !drone.m_213877_() && f_96541_.m_91302_()
                && drone.variant().kind() == DroneVariant.Kind.BOMBER && drone.bombCooldown() == 0
                && DroneClientNetwork.canSend(DronePackets.DropBomb.TYPE))
            DroneClientNetwork.send(new DronePackets.DropBomb(drone.m_19879_()));
    }
    public void markTarget() {
        // Allowed for scouts, or for drones with at least two linked swarm members. The packet
        // carries the camera's position and look vector, so the mark follows what the player sees
        // even in third person, where the camera is not at the drone.
        if (drone.returningHome() || awaitingSwitch || drone.m_213877_() || !f_96541_.m_91302_() || (drone.swarmLinked() < 2 && drone.classRole() != ClassRules.SCOUT) || !DroneClientNetwork.canSend(DronePackets.MarkTarget.TYPE)) return;
        Camera camera = f_96541_.f_91063_.m_109153_();
        Vec3 position = camera.m_90583_();
        Vector3f look = camera.m_253058_();
        DroneClientNetwork.send(new DronePackets.MarkTarget(drone.m_19879_(), position.f_82479_, position.f_82480_, position.f_82481_, look.x(), look.y(), look.z()));
    }

    public void cycleDrone(int direction) {
        // Needs more than one linked drone to cycle through; R passes +1 and F passes -1.
        if (!drone.returningHome() && !awaitingSwitch && !drone.m_213877_() && f_96541_.m_91302_() && drone.swarmLinked() > 1 && DroneClientNetwork.canSend(DronePackets.CycleDrone.TYPE)) DroneClientNetwork.send(new DronePackets.CycleDrone(drone.m_19879_(), direction));
    }

    public void togglePriority() {
        // Needs at least one linked swarm member.
        if (!drone.returningHome() && !awaitingSwitch && !drone.m_213877_() && f_96541_.m_91302_() && drone.swarmLinked() > 0 && DroneClientNetwork.canSend(DronePackets.TogglePriority.TYPE)) DroneClientNetwork.send(new DronePackets.TogglePriority(drone.m_19879_()));
    }

    public DroneEntity controlledDrone() { return drone; }

    /**
     * The flag is set before closing so that teardown sends StopView with automaticClose true.
     */
    public void closeAutomatically() {
        automaticClose = true;
        m_7379_();
    }

    /**
     * Restarting handoffWait gives the full 100-update allowance from this moment.
     */
    public void prepareSwitch() {
        awaitingSwitch = true;
        handoffWait = 0;
    }

    /**
     * Aim is reset from the new drone's rotation, and a fresh CameraMotion is seeded with its pose
     * at partial tick 1. lastLookUpdate is zeroed so the first look step is zero, and controller
     * input is cleared so old stick state does not drive the new drone.
     */
    public void switchDrone(DroneEntity newDrone) {
        this.drone = newDrone;
        this.yaw = newDrone.m_146908_();
        this.pitch = newDrone.m_146909_();
        this.cameraMotion = new CameraMotion();
        cameraMotion.update(yaw, pitch, newDrone.bank(1.0F), newDrone.lean(1.0F), System.nanoTime());
        lastLookUpdate = 0;
        awaitingSwitch = false;
        handoffWait = 0;
        clearControllerInput();
        f_96541_.m_91118_(newDrone);
    }

    /**
     * Only marks for the drone currently controlled are accepted; a newer mark replaces the
     * previous mission id.
     */
    public void targetMarked(DronePackets.TargetMarked message) {
        if (message.entityId() == drone.m_19879_()) {
            markedMission = message.missionId();
            markedTarget = new Vec3(message.x(), message.y(), message.z());
        }
    }

    /**
     * Comparing mission ids keeps a clear for an older mission from removing a newer marker.
     */
    public void targetCleared(DronePackets.TargetCleared message) {
        if (message.missionId() == markedMission) markedTarget = null;
    }

    /**
     * Only two modes are used: THIRD_PERSON_BACK when m_90612_ holds for the current type,
     * FIRST_PERSON otherwise.
     */
    public void togglePerspective() {
        f_96541_.f_91066_.m_92157_(f_96541_.f_91066_.m_92176_().m_90612_()
                ? CameraType.THIRD_PERSON_BACK
                : CameraType.FIRST_PERSON);
    }

    /**
     * Removing the key stops its axis and lets its next press count as a first press again.
     */
    @Override public boolean m_7920_(int key, int scan, int modifiers) {
        held.remove(key);
        return true;
    }

    /**
     * Mouse clicks and drags are consumed and do nothing.
     */
    @Override public boolean m_6375_(double x, double y, int button) { return true; }

    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return true;
    }

    /**
     * releaseMouse runs first so updateMouseCapture starts from an uncaptured state and captures
     * the cursor afresh.
     */
    @Override protected void m_7856_() {
        if (previousCamera == null) beginView();
        releaseMouse();
        updateMouseCapture();
    }

    /**
     * The mouseCaptured guard keeps repeated per-update calls from warping the cursor again.
     */
    private void updateMouseCapture() {
        if (!f_96541_.m_91302_()) {
            releaseMouse();
            return;
        }
        if (mouseCaptured) return;

        // Hide the cursor and warp it to the centre of the window.
        Window window = f_96541_.m_91268_();
        InputConstants.m_84833_(window.m_85439_(), GLFW.GLFW_CURSOR_DISABLED,
                window.m_85443_() / 2.0, window.m_85444_() / 2.0);
        f_96541_.f_91067_.m_91599_();
        mouseCaptured = true;
        ignoreFirstRelativeMove = true;
    }

    /**
     * The normal cursor is restored only if this screen captured it, but the flags are always
     * reset so the next capture starts cleanly.
     */
    private void releaseMouse() {
        if (mouseCaptured) {
            Window window = f_96541_.m_91268_();
            InputConstants.m_84833_(window.m_85439_(), GLFW.GLFW_CURSOR_NORMAL,
                    window.m_85443_() / 2.0, window.m_85444_() / 2.0);
        }
        f_96541_.f_91067_.m_91599_();
        mouseCaptured = false;
        ignoreFirstRelativeMove = true;
    }

    // Absolute cursor movement is ignored; look input arrives through relativeMouseMoved.
    @Override public void m_94757_(double x, double y) {}

    /**
     * Deltas are applied only while captured and while m_91302_ holds. The first delta after a
     * capture change is dropped, and non-finite deltas are rejected so the angles cannot become
     * NaN.
     */
    public void relativeMouseMoved(double deltaX, double deltaY) {
        if (!mouseCaptured || !f_96541_.m_91302_()) return;
        if (ignoreFirstRelativeMove) {
            ignoreFirstRelativeMove = false;
            return;
        }
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY)) return;

        // Follows Minecraft's mouse-sensitivity curve and its inverted-Y option.
        double sensitivity = f_96541_.f_91066_.m_231964_().m_231551_() * 0.6D + 0.2D;
        // Worked example: an option value of 0.5 gives 0.5·0.6+0.2 = 0.5, cubed ×8 = 1.0, ×0.15 =
        // 0.15 degrees per unit, so a deltaX of 100 turns yaw 15 degrees.
        double adjusted = sensitivity * sensitivity * sensitivity * 8.0D;
        double degrees = adjusted * 0.15D;
        yaw = Mth.m_14177_(yaw + (float) (deltaX * degrees));
        // Only the pitch delta can be negated. The result is clamped so the aim never passes
        // straight up or down.
        pitch = Mth.m_14036_(pitch + (float) (deltaY * degrees)
                * (f_96541_.f_91066_.m_231820_().m_231551_() ? -1 : 1), -90, 90);
    }

    public boolean controls(DroneEntity controlled) { return drone == controlled; }

    /**
     * Integrates held arrow keys and controller sticks over real elapsed time. The step is 0 on
     * the first call and capped at 0.1 s: holding Right over a 50 ms gap adds 3 degrees, and even
     * a 0.5 s stall adds only 6. Both m_86600_ and updateCameraMotion call this, and each uses
     * time since the last call, so turn rate follows real time, not call count.
     */
    private void updateContinuousLook(long now) {
        double delta = lastLookUpdate == 0 ? 0.0D : CompatMath.clamp((now - lastLookUpdate) * 1.0e-9, 0.0D, 0.1D);
        lastLookUpdate = now;
        // The timestamp is stored before the early return, so time spent while m_91302_ is false
        // is never integrated later.
        if (!f_96541_.m_91302_()) return;

        boolean controllerAiming = controllerActive();
        // Arrow keys turn at 60 degrees per second, controller sticks at up to 120.
        float keyYaw = 60.0F * axis(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT)
                + (controllerAiming ? 120.0F * controllerYaw : 0.0F);
        float keyPitch = 60.0F * axis(GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP)
                + (controllerAiming ? 120.0F * controllerPitch : 0.0F);
        yaw = Mth.m_14177_(yaw + (float) (delta * keyYaw));
        pitch = Mth.m_14036_(pitch + (float) (delta * keyPitch), -90, 90);
    }

    /**
     * Advances look, then feeds the smoothed camera with the drone's bank and lean interpolated at
     * partialTick.
     */
    public void updateCameraMotion(float partialTick) {
        long now = System.nanoTime();
        updateContinuousLook(now);
        cameraMotion.update(yaw, pitch, drone.bank(partialTick), drone.lean(partialTick), now);
    }

    public float cameraYaw() { return cameraMotion.yaw(); }
    public float cameraPitch() { return cameraMotion.pitch(); }
    public float cameraBank() { return cameraMotion.bank(); }

    /**
     * Returns 1, -1 or 0; holding both keys cancels to 0.
     */
    private float axis(int positive, int negative) {
        return (held.contains(positive) ? 1 : 0) - (held.contains(negative) ? 1 : 0);
    }

    /**
     * Closes when there is no player, the player fails m_6084_, the client level differs from the
     * drone's, or control packets cannot be sent.
     */
    @Override public void m_86600_() {
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_() || f_96541_.f_91073_ != drone.m_9236_()
                || !DroneClientNetwork.canSend(DronePackets.Control.TYPE)) {
            closeAutomatically();
            return;
        }
        if (!f_96541_.m_91302_()) {
            held.clear();
            clearControllerInput();
        }
        updateMouseCapture();
        // A removed drone whose entity id now resolves to a live DroneEntity with the same UUID is
        // adopted instead of closing the screen.
        if (drone.m_213877_() && f_96541_.f_91073_.m_6815_(drone.m_19879_())
                instanceof DroneEntity replacement && !replacement.m_213877_()
                && replacement.m_20148_().equals(drone.m_20148_()))
            switchDrone(replacement);
        if (awaitingSwitch || drone.m_213877_()) {
            // The counter rises once per waiting update, so the close happens on the 101st
            // consecutive one.
            if (++handoffWait > 100) closeAutomatically();
            return;
        }
        // Reset once the drone is usable, so a later wait gets the full allowance.
        handoffWait = 0;
        // While the drone returns home, no control packet is sent. With held and controller input
        // just cleared, the look call only keeps lastLookUpdate current; mouse look can still
        // change yaw and pitch.
        if (drone.returningHome()) {
            held.clear();
            clearControllerInput();
            updateContinuousLook(System.nanoTime());
            return;
        }
        updateContinuousLook(System.nanoTime()); // includes keyboard yaw/pitch
        boolean controller = controllerActive();
        boost = held.contains(GLFW.GLFW_KEY_LEFT_CONTROL) || (controller && controllerBoost);
        brake = held.contains(GLFW.GLFW_KEY_X) || (controller && controllerBrake);
        // Keyboard and controller values are summed and then clamped, so W plus 0.6 forward on the
        // stick gives 1.6, clamped to 1. The third axis is always 0 and the last flag is false.
        DroneClientNetwork.send(new DronePackets.Control(drone.m_19879_(),
                Mth.m_14036_(axis(GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_S) + (controller ? controllerForward : 0.0F), -1, 1),
                Mth.m_14036_(axis(GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_A) + (controller ? controllerStrafe : 0.0F), -1, 1),
                0.0F, yaw, pitch, boost, brake, false));
    }

    /**
     * Static, so it works without a screen instance. It sends entity id -1 with zero input and the
     * last flag true, but only when m_91403_ is non-null and the channel accepts Control.
     */
    public static void sendStop() {
        DroneCraftClient.cancelPending();
        if (Minecraft.m_91087_().m_91403_() != null
                && DroneClientNetwork.canSend(DronePackets.Control.TYPE))
            DroneClientNetwork.send(new DronePackets.Control(-1, 0, 0, 0, 0, 0, false, false, true));
    }

    /**
     * Teardown prefers StopView with the drone id and the automatic-close flag, and falls back to
     * sendStop otherwise. It then gives the camera back to the player and restores the saved
     * camera type.
     */
    @Override public void m_7861_() {
        releaseMouse();
        held.clear();
        clearControllerInput();
        DroneCraftClient.cancelPending();
        if (f_96541_.m_91403_() != null && DroneClientNetwork.canSend(DronePackets.StopView.TYPE))
            DroneClientNetwork.send(new DronePackets.StopView(drone.m_19879_(), automaticClose));
        else sendStop();
        DroneAudio.cue(DroneSounds.DISCONNECT);
        if (f_96541_.f_91074_ != null) f_96541_.m_91118_(f_96541_.f_91074_);
        if (previousCamera != null) f_96541_.f_91066_.m_92157_(previousCamera);
    }

    /**
     * The home marker floats 0.35 above the player's height and shows the drone-to-player distance
     * rounded to whole metres. The target marker shows the distance from the drone's position.
     */
    private void renderHomeIndicator(GuiGraphics graphics, float partialTick) {
        if (f_96541_.f_91074_ == null) return;
        renderWorldIndicator(graphics, f_96541_.f_91074_.m_20318_(partialTick)
                .m_82520_(0, f_96541_.f_91074_.m_20206_() + 0.35D, 0),
                Component.m_237110_("screen.warfare.home", String.format(
                        Locale.ROOT, "%.0f", f_96541_.f_91074_.m_20270_(drone))),
                0xEE78CDB9);
        if (markedTarget != null) renderWorldIndicator(graphics, markedTarget,
                Component.m_237110_("screen.warfare.target", String.format(Locale.ROOT, "%.0f",
                        drone.m_20182_().m_82554_(markedTarget))), 0xFFF07965);
    }

    /**
     * Projects the destination into camera space: z is depth along the look vector, x uses the
     * negated r vector and y uses u. Points at depth 0.01 or less count as behind, get clip (0,0),
     * and HomeIndicator.place chooses the final position and edge mode.
     */
    private void renderWorldIndicator(GuiGraphics graphics, Vec3 destination, Component status, int color) {
        Camera camera = f_96541_.f_91063_.m_109153_();
        Vec3 delta = destination.m_82546_(camera.m_90583_());
        Vector3f f = camera.m_253058_(), u = camera.m_253028_(), r = camera.m_252775_();
        boolean inFront = delta.f_82479_ * f.x() + delta.f_82480_ * f.y() + delta.f_82481_ * f.z() > 0.01D;
        double z = delta.f_82479_ * f.x() + delta.f_82480_ * f.y() + delta.f_82481_ * f.z();
        double x = delta.f_82479_ * -r.x() + delta.f_82480_ * -r.y() + delta.f_82481_ * -r.z();
        double y = delta.f_82479_ * u.x() + delta.f_82480_ * u.y() + delta.f_82481_ * u.z();
        // Worked example: a field of view of 70 gives tan 35° ≈ 0.70, so a point 10 ahead and 7 up
        // gets clip y = 7/(10·0.70) = 1.0. Clip x is also divided by the width/height ratio.
        double tan = Math.tan(Math.toRadians(f_96541_.f_91066_.m_231837_().m_231551_()) / 2.0D);
        Vec3 clip = inFront ? new Vec3((x / (z * tan * f_96543_ / f_96544_)), (y / (z * tan)), 0) : Vec3.f_82478_;
        // The raw sideways and up components are passed as well, so place has a direction for
        // targets that are off-screen or behind.
        HomeIndicator.Placement placement = HomeIndicator.place(clip.f_82479_, clip.f_82480_, inFront,
                -(delta.f_82479_ * r.x() + delta.f_82480_ * r.y() + delta.f_82481_ * r.z()),
                delta.f_82479_ * u.x() + delta.f_82480_ * u.y() + delta.f_82481_ * u.z(), f_96543_, f_96544_);
        int cx = placement.x(), cy = placement.y();
        graphics.m_280509_(cx - 5, cy - 5, cx + 6, cy + 6, 0x700B1820);
        // Edge placements draw a chevron whose tip is 4 px along the direction, with wings 3 px
        // back and 4 px to each side. Otherwise a square bracket outline is drawn.
        if (placement.edge()) {
            double dx = placement.directionX(), dy = placement.directionY();
            int tx = cx + (int) Math.round(dx * 4.0D), ty = cy + (int) Math.round(dy * 4.0D);
            markerLine(graphics, tx, ty, cx + (int) Math.round(-dx * 3.0D - dy * 4.0D),
                    cy + (int) Math.round(-dy * 3.0D + dx * 4.0D), color);
            markerLine(graphics, tx, ty, cx + (int) Math.round(-dx * 3.0D + dy * 4.0D),
                    cy + (int) Math.round(-dy * 3.0D - dx * 4.0D), color);
        } else {
            graphics.m_280509_(cx - 4, cy - 4, cx + 5, cy - 3, color);
            graphics.m_280509_(cx - 4, cy + 4, cx + 5, cy + 5, color);
            graphics.m_280509_(cx - 4, cy - 3, cx - 3, cy + 4, color);
            graphics.m_280509_(cx + 4, cy - 3, cx + 5, cy + 4, color);
        }
        int statusWidth = f_96547_.m_92852_(status);
        // The label is centred under the marker but kept at least 3 px inside both screen edges.
        int textX = Math.max(3, Math.min(f_96543_ - statusWidth - 3, cx - statusWidth / 2));
        int textY = cy + 10;
        graphics.m_280509_(textX - 3, textY - 2, textX + statusWidth + 3, textY + f_96547_.f_92710_ + 2, 0x700B1820);
        graphics.m_280614_(f_96547_, status, textX, textY, color, true);
    }

    /**
     * Steps one pixel along the longer axis. From (0,0) to (3,1) the length is 3 and it fills
     * (0,0), (1,0), (2,1), (3,1); a zero length draws a single pixel.
     */
    private static void markerLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        int length = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= length; i++) {
            double t = length == 0 ? 0.0D : i / (double) length;
            int x = (int) Math.round(x0 + (x1 - x0) * t);
            int y = (int) Math.round(y0 + (y1 - y0) * t);
            graphics.m_280509_(x, y, x + 1, y + 1, color);
        }
    }

    /** Race status line and the marker for the start, next checkpoint or finish gate. */
    private void renderRace(GuiGraphics graphics) {
        if (drone.returningHome())
            graphics.m_280137_(f_96547_, "RETURNING HOME / FLIGHT CONTROLS LOCKED",
                    f_96543_ / 2, 40, 0xFFFFCF74);
        RacePackets.Status race = DroneCraftClient.raceStatus;
        if (race == null) return;
        // Extrapolates at 50 ms per tick since the status arrived, capped at 5 ticks, so the timer
        // runs smoothly between packets but freezes after 250 ms without a new one. For example,
        // 120 ms gives 2 ticks.
        long elapsedTicks = CompatMath.clamp((System.nanoTime() - DroneCraftClient.raceStatusReceived) / 50_000_000L, 0L, 5L);
        // RACING counts up and COUNTDOWN counts down, floored at 0; other phases show the received
        // ticks.
        long time = race.phase().equals("RACING") ? race.ticks() + elapsedTicks
                : race.phase().equals("COUNTDOWN") ? Math.max(0L, race.ticks() - elapsedTicks)
                : race.ticks();
        // Countdown seconds round up: 21 ticks show 2, 20 show 1, 0 shows 0.
        String prefix = race.phase().equals("COUNTDOWN")
                ? "START IN " + ((time + 19L) / 20L) : RaceProgress.time(time);
        String line = race.lobby() + " | " + race.phase() + " | " + prefix;
        if (race.phase().equals("RACING")) line += " | CP " + race.passed() + "/" + race.total();
        if (race.place() > 0) line += " | #" + race.place();
        int width = f_96547_.m_92895_(line);
        int left = (f_96543_ - width) / 2;
        graphics.m_280509_(left - 5, 11, left + width + 5, 25, 0xC00B1820);
        graphics.m_280056_(f_96547_, line, left, 14, 0xFF65CFFF, true);
        if (race.phase().equals("WAITING"))
            graphics.m_280137_(f_96547_, "J: ready/unready   K: host starts   L: leave",
                    f_96543_ / 2, 29, 0xFFFFCF74);
        if (!race.gate()) return;
        // START is shown in WAITING and COUNTDOWN, FINISH once passed reaches total, and otherwise
        // the next checkpoint number, passed+1.
        String gate = race.phase().equals("WAITING") || race.phase().equals("COUNTDOWN") ? "START"
                : race.passed() >= race.total() ? "FINISH" : "CHECKPOINT " + (race.passed() + 1);
        renderWorldIndicator(graphics, new Vec3(race.x(), race.y(), race.z()), Component.m_237113_(gate), 0xFF65CFFF);
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderRace(graphics);
        int margin = 14;
        int accent = 0xDDEBF1F4;
        int text = 0xAAB6C3CB;
        int good = 0xCC78CDB9;
        int warning = 0xFFF0BB70;
        int cy = margin + 3;
        graphics.m_280509_(margin, cy, margin + 3, cy + 3, good);
        graphics.m_280056_(f_96547_, thermalActive() ? "THERMAL / WHITE HOT" : "LIVE", margin + 8, margin, text, true);
        Component stateHint = null;
        // Later kind checks overwrite stateHint. For bombers, matching stacks are counted across
        // every inventory slot, and the count is replaced by CREATIVE when the player's f_35937_
        // flag is set.
        if (drone.variant().kind() == DroneVariant.Kind.THERMAL)
            stateHint = Component.m_237115_("screen.warfare.thermal_hint");
        if (drone.variant().kind() == DroneVariant.Kind.BOMBER) {
            int bombs = 0;
            if (f_96541_.f_91074_ != null)
                for (int i = 0; i < f_96541_.f_91074_.m_150109_().m_6643_(); i++) {
                    ItemStack stack = f_96541_.f_91074_.m_150109_().m_8020_(i);
                    if (stack.m_150930_(Items.f_41996_)) bombs += stack.m_41613_();
                }
            String ammo = f_96541_.f_91074_ != null && f_96541_.f_91074_.m_150110_().f_35937_
                    ? "CREATIVE" : Integer.toString(bombs);
            String cooldown = drone.bombCooldown() == 0 ? "READY"
                    : String.format(Locale.ROOT, "%.1fs", drone.bombCooldown() / 20.0D);
            stateHint = Component.m_237110_("screen.warfare.bomber_hint", ammo, cooldown);
        }
        if (drone.variant().kind() == DroneVariant.Kind.ATTACK)
            stateHint = Component.m_237115_("screen.warfare.attack_hint");
        // Scouts get the tag hint in place of the swarm focus and cycle hints.
        if (drone.classRole() == ClassRules.SCOUT)
            graphics.m_280056_(f_96547_, "G: tag enemy / 10s assist window", margin, margin + 41, text, true);
        else if (drone.swarmLinked() > 0) {
            Component focus = Component.m_237115_(drone.bomberFirst()
                    ? "screen.warfare.bomber_first" : "screen.warfare.attack_first");
            graphics.m_280614_(f_96547_, Component.m_237110_("screen.warfare.target_hint", focus),
                    margin, margin + 41, text, true);
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.warfare.cycle_hint"),
                    margin, margin + 54, text, true);
        }
        if (stateHint != null) graphics.m_280614_(f_96547_, stateHint, margin, margin + 15, text, true);
        if (drone.swarmLinked() > 0) graphics.m_280614_(f_96547_, Component.m_237110_(
                "screen.warfare.swarm_status", drone.swarmActive(), drone.swarmLinked()),
                margin, margin + 28, good, true);

        double distance = f_96541_.f_91074_ == null ? 0 : f_96541_.f_91074_.m_20270_(drone);
        // The signal counts as weak beyond 87.5% of range, for example above 140 m at a range of
        // 160. Battery seconds are added only when classRole is at least 0.
        boolean weak = distance > drone.signalRange() * 0.875;
        String status = String.format(Locale.ROOT, "%.0f / %.0f m", distance,
                drone.signalRange())
                + (drone.classRole() >= 0 ? " / " + drone.batteryTicks() / 20 + "s battery" : "");
        int statusX = f_96543_ - margin - f_96547_.m_92895_(status);
        graphics.m_280056_(f_96547_, status, statusX, margin,
                weak ? warning : text, true);
        int w = 28;
        // The 28 px bar fills with the share of range left: at 40 of 160 m, 0.75·28 = 21 px.
        int fill = (int) Math.round(w * CompatMath.clamp(1.0 - distance / drone.signalRange(), 0, 1));
        graphics.m_280509_(f_96543_ - margin - w, margin + 12, f_96543_ - margin, margin + 13, 0x404C5962);
        if (fill > 0) graphics.m_280509_(f_96543_ - margin - w, margin + 12, f_96543_ - margin - w + fill, margin + 13,
                weak ? warning : good);

        int healthWidth = 52;
        int healthFill = (int) (healthWidth * CompatMath.clamp(drone.droneHealth() / DroneEntity.MAX_HEALTH, 0, 1));
        // Red while crashing, the warning colour below 16 health, and the good colour otherwise.
        int healthColor = drone.isCrashing() ? 0xFFE85B54
                : drone.droneHealth() < 16.0F ? warning : good;
        graphics.m_280509_(f_96543_ - margin - healthWidth, margin + 27, f_96543_ - margin, margin + 29,
                0x604C5962);
        if (healthFill > 0) graphics.m_280509_(f_96543_ - margin - healthWidth, margin + 27,
                f_96543_ - margin - healthWidth + healthFill, margin + 29, healthColor);
        // The x position is measured against the fixed sample "DRONE 00 / 00", so the label does
        // not shift as the numbers change.
        graphics.m_280056_(f_96547_, drone.isCrashing() ? "DRONE DISABLED" : String.format(
                Locale.ROOT, "DRONE %.0f / %.0f", drone.droneHealth(), DroneEntity.MAX_HEALTH), f_96543_ - margin
                - healthWidth - f_96547_.m_92895_("DRONE 00 / 00") - 5, margin + 22, healthColor, true);
        if (weak) {
            Component warningText = Component.m_237115_("screen.warfare.weak_signal");
            graphics.m_280614_(f_96547_, warningText, f_96543_ - margin - f_96547_.m_92852_(warningText), margin + 19, warning, true);
        }

        // Speed is multiplied by 20, the number of game ticks per second.
        String speed = String.format(Locale.ROOT, "%.1f m/s", drone.speed() * 20.0F);
        graphics.m_280056_(f_96547_, speed, margin, f_96544_ - margin - 20, accent, true);
        // Priority runs brake, then boost, then HOVER below 0.01, then CRUISE.
        String mode = brake ? "AIR BRAKE" : boost ? "BOOST" : drone.speed() < 0.01 ? "HOVER" : "CRUISE";
        graphics.m_280056_(f_96547_, mode, margin, f_96544_ - margin - 8, brake ? warning : boost ? good : text, true);
        renderHomeIndicator(graphics, partialTick);

        int center = f_96543_ / 2;
        int middle = f_96544_ / 2;
        // Crosshair: a 2×2 white dot over a 4×4 translucent shadow.
        graphics.m_280509_(center - 1, middle - 1, center + 3, middle + 3, 0x40000000);
        graphics.m_280509_(center, middle, center + 2, middle + 2, 0x90FFFFFF);

        boolean controllerHint = controllerActive();
        long nowForHint = System.nanoTime();
        // Alpha is the seconds left before the active deadline, clamped to 0..1, so the last
        // second fades out; holding H forces full alpha. With 0.4 s left, text alpha is 76 and
        // panel alpha is 26.
        double hintSeconds = ((controllerHint ? controllerHintUntil : openedAt
                + 6_000_000_000L) - nowForHint) / 1.0e9;
        float alpha = held.contains(GLFW.GLFW_KEY_H)
                ? 1.0F : (float) CompatMath.clamp(hintSeconds, 0, 1);
        if (alpha <= 0) return;

        int textColor = ((int) (alpha * 190.0F) << 24) | 0xD5DEE4;
        int panelColor = ((int) (alpha * 65.0F) << 24);
        // In controller mode the panel shows the actions component supplied with the latest
        // controller input.
        Component controls = controllerHint ? controllerActions
                : Component.m_237115_("screen.warfare.controls");
        Component look = Component.m_237115_(controllerHint
                ? "screen.warfare.controller_sticks" : "screen.warfare.look");
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Wrap width is kept at least 1 so a very narrow window still gives a valid width.
        lines.addAll(f_96547_.m_92923_(controls, Math.max(1, f_96543_ - margin * 2 - 12)));
        lines.addAll(f_96547_.m_92923_(look, Math.max(1, f_96543_ - margin * 2 - 12)));
        // The block's bottom stays 44 px above the margin, and it grows upward as more lines wrap.
        int y = f_96544_ - margin - 44 - lines.size() * (f_96547_.f_92710_ + 3);
        for (FormattedCharSequence line : lines) {
            int x = (f_96543_ - f_96547_.m_92724_(line)) / 2;
            // The panel is symmetric about the centre, with its right edge at the width minus x.
            graphics.m_280509_(x - 5, y - 2, f_96543_ - x + 5, y + f_96547_.f_92710_ + 2, panelColor);
            graphics.m_280649_(f_96547_, line, x, y, textColor, false);
            y += f_96547_.f_92710_ + 3;
        }
    }
}
