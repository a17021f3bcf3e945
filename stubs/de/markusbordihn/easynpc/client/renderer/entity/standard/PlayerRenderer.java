// Stand-in for Easy NPC: only the members this mod calls. Nothing is drawn.
package de.markusbordihn.easynpc.client.renderer.entity.standard;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;

/** Renders a humanoid NPC with a player model. */
public class PlayerRenderer extends EntityRenderer<Entity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("easy_npc", "textures/entity/humanoid.png");

    public PlayerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.5F;
    }

    public void render(PathfinderMob entity, float entityYaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffers, int light) {
    }

    @Override public void m_7392_(Entity entity, float entityYaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (entity instanceof PathfinderMob mob) render(mob, entityYaw, partialTicks, pose, buffers, light);
    }

    @Override public ResourceLocation m_5478_(Entity entity) {
        // Every NPC gets this one texture in this stub, while Easy NPC picks the texture from the
        // NPC's skin data.
        return TEXTURE;
    }
}
