/*
 * Replaces button drawing. The head injection hands the button and graphics to GlobalTheme.button
 * and then cancels renderWidget, so the original drawing never runs wherever this method is
 * reached.
 */
package dev.warfare.mixin;

import dev.warfare.client.GlobalTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractButton.class, remap = false)
public abstract class VanillaButtonThemeMixin {
    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), cancellable = true,
        remap = false)
    private void warfare$button(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float delta,
        CallbackInfo info
    ) {
        // The cast through Object is needed because the compiler sees this as the mixin class, not
        // AbstractButton.
        GlobalTheme.button((AbstractButton) (Object) this, graphics);
        info.cancel();
    }
}
