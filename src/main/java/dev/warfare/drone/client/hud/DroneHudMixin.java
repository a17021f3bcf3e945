package dev.warfare.drone.client.hud;

import dev.warfare.drone.client.DroneScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Only cancels the two named Gui methods; every other HUD element still draws.
 */
@Mixin(Gui.class)
public abstract class DroneHudMixin
{
    /**
     * Hides Minecraft's normal world HUD while the camera HUD is active.
     *
     * <p>A target {@code @Inject} is selectively cancellable: injecting at a
     * method's {@code HEAD} and conditionally calling {@code cancel()} prevents
     * that method's body (and, transitively, any sub-elements it would render)
     * from running without modifying any engine code. The cancellation is gated
     * on the current Minecraft screen to ensure it has no effect outside
     * piloting.</p>
     */
    @Inject(method = { "renderCrosshair", "renderHotbar" }, at = @At( "HEAD" ), cancellable = true)
    private void dronecraft$cameraHud(final CallbackInfo info)
    {
        // Checked on every call, so the hotbar and crosshair come back as soon as any other
        // screen, or none, is open.
        if (Minecraft.m_91087_().f_91080_ instanceof DroneScreen)
        {
            info.cancel();
        }
    }
}
