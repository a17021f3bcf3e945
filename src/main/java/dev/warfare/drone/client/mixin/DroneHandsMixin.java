package dev.warfare.drone.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.warfare.drone.client.DroneScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class DroneHandsMixin
{
    @Shadow
    abstract void m_109128_(final ResourceLocation location);

    @Shadow
    public abstract void m_109086_();

    @Shadow
    public abstract PostChain m_109149_();

    @Unique
    private boolean dronecraft$thermalEffect;

    /**
     * Loads the thermal post-chain while the drone screen's thermal mode is
     * active and shuts it down again when it ends.
     */
    @Inject(method = "tick", at = @At( "TAIL"))
    private void dronecraft$thermalPostEffect(final CallbackInfo info)
    {
        final boolean active = Minecraft.m_91087_().f_91080_ instanceof DroneScreen screen
            && screen.thermalActive();
        // Reloads when the post-chain has been dropped in the meantime, even if the flag still
        // says it is loaded.
        if (active && (!dronecraft$thermalEffect || m_109149_() == null))
        {
            m_109128_( new ResourceLocation("warfare", "shaders/post/thermal.json"));
            dronecraft$thermalEffect = true;
        }
        else if (!active && dronecraft$thermalEffect)
        {
            // Only the chain this hook loaded is shut down; the flag keeps it from clearing an
            // effect it did not start.
            m_109086_();
            dronecraft$thermalEffect = false;
            /*
             * Re-apply the post effect belonging to the current camera entity.
             */
            final Minecraft minecraft = Minecraft.m_91087_();
            ((GameRenderer) (Object) this).m_109106_(minecraft.m_91288_());
        }
    }

    /**
     * Bank only the first-person world; preserve the stable weapon/HUD space.
     *
     * <p>Injecting at Camera#getXRot() places this immediately before
     * GameRenderer pushes the view-pitch rotation, so the roll influences the
     * final view basis.</p>
     */
    @Inject(method = "renderLevel", at = @At( value = "INVOKE", target = "Lnet/minecraft/client/Camera;getXRot()F"))
    private void dronecraft$worldBank(final float partialTick, final long nanos,
                                      final PoseStack poseStack, final CallbackInfo info)
    {
        if (Minecraft.m_91087_().f_91080_ instanceof DroneScreen screen)
        {
            // Pushed before the pitch rotation, so the whole world view rolls by cameraBank
            // degrees about Z.
            poseStack.m_252781_(Axis.f_252403_.m_252977_(screen.cameraBank()));
        }
    }

    /**
     * Hides the held items entirely while the drone screen is open.
     */
    @Inject(method = "renderItemInHand", at = @At( "HEAD"), cancellable = true)
    private void dronecraft$hidePilotHands(final CallbackInfo info)
    {
        // Cancelled at HEAD, so held items are never drawn while this screen is open.
        if (Minecraft.m_91087_().f_91080_ instanceof DroneScreen)
        {
            info.cancel();
        }
    }
}
