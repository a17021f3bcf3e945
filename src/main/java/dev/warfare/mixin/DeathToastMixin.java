/*
 * Hides toast popups while DeathInterlude reports active by cancelling ToastComponent.render at
 * its start.
 */
package dev.warfare.mixin;

import dev.warfare.client.DeathInterlude;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ToastComponent.class, remap = false)
public abstract class DeathToastMixin {
    @Inject(method = {"render", "m_94920_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$blackout(GuiGraphics graphics, CallbackInfo callback) {
        // Checked on every render call, so toasts are drawn again from the first frame after the
        // interlude ends.
        if (DeathInterlude.active()) callback.cancel();
    }
}
