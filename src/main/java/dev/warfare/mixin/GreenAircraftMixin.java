/*
 * Makes Immersive Aircraft vehicles ignore explosive damage inside green zones: hurt returns false
 * before any damage is applied when GreenZones accepts both the source and the vehicle.
 */
package dev.warfare.mixin;

import dev.warfare.GreenZones;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo @Mixin(targets = "immersive_aircraft.entity.VehicleEntity", remap = false)
public abstract class GreenAircraftMixin {
    @Inject(method = {"hurt", "m_6469_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$greenBlast(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        if (GreenZones.explosive(source) && GreenZones.entity((Entity) (Object) this)) callback.setReturnValue(false);
    }
}
