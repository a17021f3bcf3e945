/*
 * Renders SoldierEntity through the PlayerRenderer base. Every entry point casts its argument and
 * funnels into render(SoldierEntity...), which skips vehicle passengers, measures the squared
 * distance from the camera, sets f_114477_ from that distance and calls super only within range.
 */
package dev.warfare.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.markusbordihn.easynpc.client.renderer.entity.standard.PlayerRenderer;

import dev.warfare.SoldierEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Player renderer that drops the shadow beyond 32 blocks and skips rendering beyond 512 blocks. */
public final class SoldierRenderer extends PlayerRenderer {
    public SoldierRenderer(EntityRendererProvider.Context context) { super(context); }
    public void render(SoldierEntity entity, float entityYaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Passengers return before any distance work, so f_114477_ keeps whatever value an earlier
        // entity left.
        if (CharacterVisibility.vehiclePassenger(entity)) return;
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        // Distances are compared squared against squared limits; an entity 40 blocks away gives
        // 1600, which is not under 1024, so f_114477_ becomes 0 while rendering still happens
        // because 1600 < 262144.
        double distanceSquared = entity.m_20182_().m_82557_(eye);
        // The field belongs to this renderer instance, which every soldier shares, so it is
        // reassigned on each call.
        f_114477_ = distanceSquared < 32.0 * 32.0 ? 0.5F : 0.0F;
        if (distanceSquared < 512.0 * 512.0) super.render(entity, entityYaw, partial, pose, buffers, light);
    }
    /**
     * This and the two m_7392_ overloads cast to SoldierEntity, so a different entity type fails
     * here with ClassCastException.
     */
    @Override public void render(PathfinderMob mob, float entityYaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        render((SoldierEntity) mob, entityYaw, partial, pose, buffers, light);
    }
    public void m_7392_(LivingEntity entity, float entityYaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        render((SoldierEntity) entity, entityYaw, partial, pose, buffers, light);
    }
    @Override public void m_7392_(Entity entity, float entityYaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        render((SoldierEntity) entity, entityYaw, partial, pose, buffers, light);
    }
}
