package dev.warfare.drone.client.mixin;

import dev.warfare.drone.client.ThermalVision;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class DroneThermalVisibilityMixin
{
    /**
     * Lets a heat target render whenever its slightly inflated bounding box
     * lies inside the camera frustum, skipping the rest of {@code
     * shouldRender}. Other entities keep the vanilla check.
     */
    @Inject(method = "shouldRender", at = @At( "HEAD"), cancellable = true)
    private void dronecraft$thermalVisibility(final Entity entity,
                                              final Frustum frustum, final double cameraX,
                                              final double cameraY, final double cameraZ,
                                              final CallbackInfoReturnable<Boolean> info)
    {
        // Inflating the box by 0.5 in every direction keeps targets near the frustum edge visible.
        if (ThermalVision.heatTarget(entity)
            && frustum.m_113029_(entity.m_20191_().m_82400_(0.5)))
        {
            // A heat target outside the inflated box still goes through the normal visibility
            // check.
            info.setReturnValue( true);
        }
    }
}
