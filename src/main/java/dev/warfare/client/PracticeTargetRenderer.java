/*
 * Draws practice targets from one baked layer holding four model roots, target0 to target3, built
 * from plain boxes on a single 128 by 128 texture. The two MOD-bus handlers register the layer and
 * the renderer for PracticeTargets.TYPE. Each frame, the entity's variant picks the root, the pose
 * is turned by yaw and mirrored, and the pulse tints the model. For variant 2, the pulse also
 * swings it.
 */
package dev.warfare.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.warfare.PracticeTarget;
import dev.warfare.PracticeTargets;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Renderer for the four practice target variants. */
@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PracticeTargetRenderer extends EntityRenderer<PracticeTarget> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("warfare", "practice_targets"), "main");
    private static final ResourceLocation TEXTURE = new ResourceLocation("warfare", "textures/entity/practice_targets.png");
    /**
     * Indexed by variant(), so a variant must be 0..3.
     */
    private final ModelPart[] models = new ModelPart[4];

    public PracticeTargetRenderer(EntityRendererProvider.Context context) {
        super(context); ModelPart part = context.m_174023_(LAYER);
        // These child names must match the ones created in layer(), or the lookup fails.
        for (int i = 0; i < 4; i++) models[i] = part.m_171324_("target" + i);
        f_114477_ = 0.4F;
    }

    @SubscribeEvent public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, PracticeTargetRenderer::layer);
    }

    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(PracticeTargets.TYPE.get(), PracticeTargetRenderer::new);
    }

    /**
     * Adds one cube under root, with texture offset u,v, corner x,y,z and size sx,sy,sz, at the
     * default pose.
     */
    private static void box(PartDefinition root, String name, int u, int v, float x, float y, float z, float sx, float sy, float sz) {
        root.m_171599_(name, CubeListBuilder.m_171558_().m_171514_(u, v).m_171481_(x, y, z, sx, sy, sz), PartPose.f_171404_);
    }

    /**
     * Each root is an empty part whose boxes are its children. The y offsets are negative because
     * render negates y, which puts the parts above the origin.
     */
    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition(); PartDefinition roots = mesh.m_171576_();
        for (int i = 0; i < 4; i++) {
            PartDefinition root = roots.m_171599_("target" + i, CubeListBuilder.m_171558_(), PartPose.f_171404_);
            // Every variant shares this 20 by 2 by 10 base, spanning y -2 to 0.
            box(root, "base", 0, 0, -10, -2, -5, 20, 2, 10);
            // In variant 0, the paper box sits at z -0.6, slightly in front of the uprights and
            // bars at z -1.
            if (i == 0) { box(root, "left", 0, 0, -11, -32, -1, 2, 30, 2); box(root, "right", 0, 0, 9, -32, -1, 2, 30, 2); box(root, "top", 0, 0, -11, -33, -1, 22, 2, 2); box(root, "paper", 0, 40, -10, -32, -0.6F, 20, 20, 1); box(root, "brace", 0, 0, -10, -12, -1, 20, 2, 2); }
            if (i == 1) { box(root, "post", 0, 0, -1, -13, -1, 2, 11, 2); box(root, "head", 64, 0, -3, -32, -0.5F, 6, 6, 1); box(root, "shoulders", 64, 0, -6, -26, -0.5F, 12, 4, 1); box(root, "body", 64, 16, -5, -22, -0.5F, 10, 12, 1); box(root, "hips", 64, 0, -4, -10, -0.5F, 8, 3, 1); }
            // Variant 2's gong parts use texture row 40, the same region as the bar and chains.
            if (i == 2) { box(root, "left", 0, 0, -10, -34, -1, 2, 32, 2); box(root, "right", 0, 0, 8, -34, -1, 2, 32, 2); box(root, "bar", 64, 40, -10, -35, -1, 20, 2, 2); box(root, "chainLeft", 64, 40, -5, -33, -0.5F, 1, 7, 1); box(root, "chainRight", 64, 40, 4, -33, -0.5F, 1, 7, 1); box(root, "gong", 64, 40, -7, -26, -0.5F, 14, 18, 1); box(root, "gongLeft", 96, 40, -9, -24, -0.5F, 2, 14, 1); box(root, "gongRight", 96, 40, 7, -24, -0.5F, 2, 14, 1); }
            if (i == 3) { box(root, "head", 64, 72, -4, -32, -4, 8, 8, 8); box(root, "torso", 0, 72, -6, -24, -3, 12, 13, 6); box(root, "leftArm", 0, 72, -9, -24, -2, 3, 13, 4); box(root, "rightArm", 0, 72, 6, -24, -2, 3, 13, 4); box(root, "leftLeg", 0, 72, -5, -11, -2, 4, 9, 4); box(root, "rightLeg", 0, 72, 1, -11, -2, 4, 9, 4); }
        }
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    @Override public void m_7392_(PracticeTarget target, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffer, int light) {
        // The pose is pushed first so the rotation and mirror apply only to this model. The -1
        // scale flips both x and y.
        pose.m_85836_(); pose.m_252781_(Axis.f_252436_.m_252977_(180F - yaw)); pose.m_85841_(-1, -1, 1);
        ModelPart model = models[target.variant()]; float pulse = target.pulse(partialTicks);
        // The gong variant swings while it pulses.
        model.f_104205_ = target.variant() == 2 ? (float)Math.sin((target.f_19797_ + partialTicks) * 1.8F) * pulse * 0.045F : 0F;
        // The tint keeps red at 1 and lowers green and blue: a full pulse gives 1, 0.88 and 0.75.
        model.m_104306_(pose, buffer.m_6299_(RenderType.m_110458_(TEXTURE)), light, OverlayTexture.f_118083_, 1, 1 - pulse * 0.12F, 1 - pulse * 0.25F, 1);
        // The angle is cleared because every target of a variant reuses the same ModelPart. The
        // pose is popped before super so that the base rendering uses the untransformed stack.
        model.f_104205_ = 0F; pose.m_85849_(); super.m_7392_(target, yaw, partialTicks, pose, buffer, light);
    }

    @Override public ResourceLocation m_5478_(PracticeTarget ignored) { return TEXTURE; }
}
