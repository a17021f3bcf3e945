package dev.warfare.drone.client.mixin;

import dev.warfare.drone.client.ThermalVision;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class DroneThermalColorMixin
{
    /**
     * Gives every heat target a pure white team color, which the glowing
     * outline path uses as the outline color.
     */
    @Inject(method = "getTeamColor", at = @At( "HEAD"), cancellable = true)
    private void dronecraft$whiteHeat(
        final CallbackInfoReturnable<Integer> info)
    {
        // Entities that are not heat targets keep their real team color.
        if (ThermalVision.heatTarget((Entity) (Object) this))
        {
            // 0xFFFFFF is RGB white, so every heat target is outlined in the same color.
            info.setReturnValue( 0xFFFFFF);
        }
    }
}
