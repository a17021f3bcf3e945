/*
 * Lets a DroneScreen drive the Camera while it controls the drone being viewed. At the head of
 * setup the screen updates its camera motion. During setRotation the yaw and pitch arguments are
 * replaced with the screen's angles. At the end of setRotation a bank roll is added and the basis
 * vectors are rebuilt. Each hook first checks three things: the entity is a DroneEntity,
 * Minecraft.m_91087_().f_91080_ is a DroneScreen, and that screen controls the drone. If any check
 * fails, the Camera behaves unchanged.
 */
package dev.warfare.drone.client.mixin;

import dev.warfare.drone.DroneEntity;
import dev.warfare.drone.client.DroneScreen;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class DroneCameraMixin
{
    @Shadow
    private Entity f_90551_;
    @Final
    @Shadow
    private Quaternionf f_90559_;
    @Final
    @Shadow
    private Vector3f f_90554_;
    @Final
    @Shadow
    private Vector3f f_90555_;
    @Final
    @Shadow
    private Vector3f f_90556_;

    /**
     * Updates the screen's camera motion immediately before Minecraft
     * positions the camera on the controlled drone.
     */
    @Inject(method = "setup", at = @At( "HEAD" ))
    private void dronecraft$prepareCamera(final BlockGetter level, final Entity focusedEntity,
                                          final boolean thirdPerson, final boolean reversedThirdPerson, final float partialTick,
                                          final CallbackInfo info)
    {
        // Tests the focusedEntity argument, not the shadowed entity field, because this runs
        // before any of setup's body.
        if (focusedEntity instanceof DroneEntity drone
            && Minecraft.m_91087_().f_91080_ instanceof DroneScreen screen
            && screen.controls(drone))
        {
            screen.updateCameraMotion(partialTick);
        }
    }

    /**
     * Supplies the screen's look angles while the drone is controlled.
     * Otherwise the camera keeps the angles it was given.
     */
    @ModifyVariable(method = "setRotation(FF)V", at = @At( "HEAD"), argsOnly = true, ordinal = 0)
    private float dronecraft$flightYaw(final float yRot)
    {
        // Ordinal 0 selects the first float argument of setRotation, the yaw; ordinal 1 below
        // selects the pitch.
        if (f_90551_ instanceof DroneEntity drone
            && Minecraft.m_91087_().f_91080_ instanceof DroneScreen screen
            && screen.controls(drone))
        {
            // The returned value replaces the argument, so all of setRotation computes with the
            // screen's yaw.
            return screen.cameraYaw();
        }
        return yRot;
    }

    @ModifyVariable(method = "setRotation(FF)V", at = @At( "HEAD"), argsOnly = true, ordinal = 1)
    private float dronecraft$flightPitch(final float xRot)
    {
        if (f_90551_ instanceof DroneEntity drone
            && Minecraft.m_91087_().f_91080_ instanceof DroneScreen screen
            && screen.controls(drone))
        {
            return screen.cameraPitch();
        }
        return xRot;
    }

    /**
     * Rebuilds the final camera basis with roll without changing the drone's
     * heading.
     */
    @Inject(method = "setRotation(FF)V", at = @At( "TAIL"))
    private void dronecraft$flightBank(final float yRot, final float xRot, final CallbackInfo info)
    {
        // This is the same gate, inverted; returning here leaves the basis that setRotation just
        // built untouched.
        if (!(f_90551_ instanceof DroneEntity drone)
            || !(Minecraft.m_91087_().f_91080_ instanceof DroneScreen screen)
            || !screen.controls(drone))
        {
            return;
        }

        // cameraBank is in degrees, so for example 90 becomes about 1.5708 radians.
        final float bank = (float) Math.toRadians(screen.cameraBank());
        // JOML's rotateZ multiplies on the right, so the roll turns about the already yawed and
        // pitched forward axis and the heading does not change.
        f_90559_.rotateZ(bank);
        // Each vector is reset to a unit axis before rotating, so the rotation never compounds
        // across frames; forward becomes +Z rotated by the rolled quaternion.
        f_90554_.set(0.0F, 0.0F, 1.0F).rotate(f_90559_);
        f_90555_.set(0.0F, 1.0F, 0.0F).rotate(f_90559_);
        f_90556_.set(1.0F, 0.0F, 0.0F).rotate(f_90559_);
    }
}
