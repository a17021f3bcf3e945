/*
 * Raises the client renderer's far depth plane to at least 1024 so that distant entities and
 * terrain stay inside the projection.
 */
package dev.warfare.mixin;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GameRenderer.class, remap = false)
public abstract class BattleProjectionMixin {
    @Inject(method = {"getDepthFar", "m_172790_"}, at = @At("RETURN"), cancellable = true, remap = false)
    private void warfare$farPlane(CallbackInfoReturnable<Float> callback) {
        // Applied at RETURN so the vanilla value is computed first, e.g. 512 becomes 1024 while
        // 1536 stays 1536.
        callback.setReturnValue(Math.max(callback.getReturnValue(), 1024F));
    }
}
