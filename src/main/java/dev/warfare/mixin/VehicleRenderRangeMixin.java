package dev.warfare.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import dev.warfare.DisplayConfig;
import dev.warfare.client.VehicleVisibility;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Adds a configurable render-distance limit for SBW vehicle entities.
///
/// A non-positive configured range leaves Minecraft's default handling untouched.
@Mixin(value = Entity.class, remap = false)
public abstract class VehicleRenderRangeMixin {
    /// Targets both the named and the SRG method name.
    ///
    /// The result also depends on whether the chunk at the vehicle's block position is loaded.
    @Inject(method = {"shouldRenderAtSqrDistance", "m_6783_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$vehicleRange(double distance, CallbackInfoReturnable<Boolean> returnable) {
        // The mixin applies to every Entity, so the cast exposes the injected target; only vehicle
        // instances are affected below.
        Entity entity = (Entity) (Object) this;
        if (entity instanceof VehicleEntity) {
            int range = DisplayConfig.VEHICLES.get();
            // When set, the vanilla distance check is skipped entirely; with zero or a negative
            // range the callback is left alone and the original method runs.
            if (range > 0) returnable.setReturnValue(VehicleVisibility.within(
                distance,
                range,
                entity.m_9236_().m_46805_(entity.m_20183_())
            ));
        }
    }
}
