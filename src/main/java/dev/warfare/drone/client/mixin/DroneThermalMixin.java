/*
 * Makes Minecraft.shouldEntityAppearGlowing return true for each entity ThermalVision.heatTarget
 * accepts; for other entities the original method decides.
 */
package dev.warfare.drone.client.mixin;

import dev.warfare.drone.client.ThermalVision;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class DroneThermalMixin
{
    /**
     * Supplies the per-entity signal used by Minecraft's glowing entity-outline
     * pipeline for every heat target.
     */
    @Inject(method = "shouldEntityAppearGlowing", at = @At( "HEAD"),
        cancellable = true)
    private void dronecraft$thermalGlow(final Entity entity,
                                        final CallbackInfoReturnable<Boolean> info)
    {
        // setReturnValue on a cancellable callback also cancels it, so the vanilla body is skipped
        // for heat targets.
        if (ThermalVision.heatTarget(entity))
        {
            info.setReturnValue( true);
        }
    }
}
