/*
 * Makes Superb Warfare vehicles ignore explosive damage inside green zones by ending hurt with
 * false when GreenZones accepts both the damage source and the vehicle.
 */
package dev.warfare.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import dev.warfare.GreenZones;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VehicleEntity.class, remap = false)
public abstract class GreenVehicleMixin {
    @Inject(method = {"hurt", "m_6469_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$greenBlast(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        // Returning false reports that no damage was taken; any other source or location falls
        // through to the normal handler.
        if (GreenZones.explosive(source) && GreenZones.entity((VehicleEntity) (Object) this)) callback.setReturnValue(false);
    }
}
