/*
 * Replaces both screen background methods with ScreenPresentation.background. It passes the
 * screen's two size fields and whether a client field is set, then cancels, so neither original
 * background is drawn.
 */
package dev.warfare.mixin;

import dev.warfare.client.ScreenPresentation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Screen.class, remap = false)
public abstract class VanillaScreenThemeMixin {
    @Inject(method = {"renderBackground", "m_280273_", "renderDirtBackground", "m_280039_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$background(GuiGraphics graphics, CallbackInfo info) {
        Screen screen = (Screen) (Object) this;
        // The last argument is true only when f_91073_ of Minecraft.m_91087_() is non-null, which
        // lets ScreenPresentation vary its drawing on that state.
        ScreenPresentation.background(
            graphics,
            screen.f_96543_,
            screen.f_96544_,
            Minecraft.m_91087_().f_91073_ != null
        );
        info.cancel();
    }
}
