/*
 * Turns absolute cursor positions into deltas for a DroneScreen. Each onMove event for the window
 * is intercepted. The change from the stored position goes to relativeMouseMoved, and the vanilla
 * handling is cancelled. A tracking flag and the last coordinates carry state from one event to
 * the next.
 */
package dev.warfare.drone.client.mixin;

import dev.warfare.drone.client.DroneScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class DroneMouseMixin
{
    @Shadow
    @Final
    private Minecraft f_91503_;

    @Unique
    private boolean dronecraft$tracking;

    @Unique
    private double dronecraft$lastX;

    @Unique
    private double dronecraft$lastY;

    /**
     * Converts successive absolute GLFW cursor positions into pointer motion.
     *
     * <p>While the drone screen is open the event is consumed here, so
     * MouseHandler's own move handling does not run.</p>
     */
    @Inject(method = "onMove(JDD)V", at = @At( "HEAD"), cancellable = true)
    private void dronecraft$relativeLook(final long window, final double x, final double y,
                                         final CallbackInfo info)
    {
        if (window == f_91503_.m_91268_().m_85439_()
            && f_91503_.f_91080_ instanceof DroneScreen screen)
        {
            // The first event after tracking resets only records the position, so a jump from the
            // old cursor spot is never reported.
            if (dronecraft$tracking)
            {
                // For example, last (100, 50) and now (103, 48) send a delta of (3, -2).
                screen.relativeMouseMoved(x - dronecraft$lastX, y - dronecraft$lastY);
            }
            dronecraft$lastX = x;
            dronecraft$lastY = y;
            dronecraft$tracking = true;
            info.cancel();
        }
        else
        {
            // Any event for another window, or while no DroneScreen is open, clears tracking so
            // the next session starts fresh.
            dronecraft$tracking = false;
        }
    }
}
