/*
 * Forces LevelRenderer.shouldShowEntityOutlines to return true while ThermalVision.active() holds,
 * skipping the vanilla check.
 */
package dev.warfare.drone.client.mixin;

import dev.warfare.drone.client.ThermalVision;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelRenderer.class)
public abstract class DronePlayerBodyMixin
{
    /**
     * Forces the entity-outline rendering pipeline on while thermal vision is
     * active.
     */
    @Inject(method = "shouldShowEntityOutlines", at = @At( "HEAD"), cancellable = true)
    private void dronecraft$thermalOutlines(
        final CallbackInfoReturnable<Boolean> info)
    {
        // When thermal vision is off nothing is set, so the original method decides as usual.
        if (ThermalVision.active())
        {
            info.setReturnValue( true);
        }
    }
}
