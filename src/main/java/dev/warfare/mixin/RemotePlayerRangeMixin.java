/*
 * Replaces the render-distance test for remote players, so they are drawn only within the PLAYERS
 * setting instead of the original rule.
 */
package dev.warfare.mixin;

import dev.warfare.DisplayConfig;

import net.minecraft.client.player.RemotePlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RemotePlayer.class, remap = false)
public abstract class RemotePlayerRangeMixin {
    @Inject(method = {"shouldRenderAtSqrDistance", "m_6783_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$renderRange(double distanceSq, CallbackInfoReturnable<Boolean> cir) {
        // Squared values are compared so no square root is needed, and the product is computed in
        // double. With PLAYERS at 64 the limit is 4096, so a player exactly 64 blocks away is not
        // drawn because the test is strict.
        cir.setReturnValue(distanceSq < (double) DisplayConfig.PLAYERS.get() * DisplayConfig.PLAYERS.get());
    }
}
