/*
 * Makes an entity report itself as always ticking whenever BattleProjectiles classes it as a match
 * round; every other entity keeps the vanilla answer.
 */
package dev.warfare.mixin;

import dev.warfare.BattleProjectiles;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Entity.class, remap = false)
public abstract class BattleProjectileTickMixin {
    /**
     * Runs at HEAD and ends the call with true only for match rounds; otherwise the original
     * method runs unchanged.
     */
    @Inject(method = {"isAlwaysTicking", "m_142389_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$matchRound(CallbackInfoReturnable<Boolean> callback) {
        if (BattleProjectiles.isMatchRound((Entity) (Object) this)) {
            callback.setReturnValue(true);
        }
    }
}
