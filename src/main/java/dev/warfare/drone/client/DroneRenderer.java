/*
 * Draws a drone from item models and two meshes built once in the constructor. The render pass
 * pushes one pose and applies interpolated yaw, bank and lean. Inside that pose it draws the body,
 * cached as one ItemStack per variant, and then the gimbal in a nested pose. The gimbal pose
 * undoes bank and lean and adds clamped pitch. Each motor then gets its rotor, an optional blur
 * layer and a navigation light, each in its own push/pop pair. The outer pose is popped before the
 * base class renders.
 */
package dev.warfare.drone.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.warfare.drone.DroneCraft;
import dev.warfare.drone.DroneEntity;
import dev.warfare.drone.DroneVariant;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the drone: the variant body and the camera gimbal as item models,
 * plus four spinning rotors with their blur and a navigation light per motor.
 */
public final class DroneRenderer extends EntityRenderer<DroneEntity> {
    private static final ResourceLocation ROTOR =
        DroneCraft.id("textures/item/rotor.png");
    private static final ResourceLocation BLUR =
        DroneCraft.id("textures/item/rotor_blur.png");
    private static final ResourceLocation LIGHT =
        DroneCraft.id("textures/item/light.png");
    /**
     * Motor hub positions in sixteenths of a block; subtracting 8 and dividing by 16 centres them,
     * so 2.6 becomes -0.3375 and 13.4 becomes 0.3375.
     */
    private static final double[][] MOTORS = {
        {2.6, 2.6},
        {13.4, 2.6},
        {2.6, 13.4},
        {13.4, 13.4}
    };

    private final ModelPart rotor;
    private final ModelPart navigationLight;
    /**
     * Caches one ItemStack per variant so rendering does not allocate a new stack every frame.
     */
    private final Map<DroneVariant, ItemStack> bodies = new HashMap<>();

    public DroneRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.4f;
        MeshDefinition rotorMesh = new MeshDefinition();
        rotorMesh.m_171576_().m_171599_("rotor", CubeListBuilder.m_171558_()
            .m_171514_(0, 0)
            .m_171481_(-2.7f, -0.09f, -0.18f, 5.4f, 0.18f, 0.36f)
            .m_171481_(-2.6f, -0.11f, -0.36f, 1.95f, 0.18f, 0.46f)
            .m_171481_(0.65f, -0.11f, -0.10f, 1.95f, 0.18f, 0.46f)
            .m_171514_(0, 5)
            .m_171481_(-2.65f, -0.12f, -0.28f, 0.4f, 0.2f, 0.3f)
            .m_171514_(0, 5)
            .m_171481_(2.25f, -0.12f, -0.02f, 0.4f, 0.2f, 0.3f)
            .m_171514_(10, 0)
            .m_171481_(-0.32f, 0.06f, -0.32f, 0.64f, 0.25f, 0.64f), PartPose.f_171404_);
        // The rotor mesh is baked against a 32x32 texture; the light mesh below uses 16x16.
        rotor = LayerDefinition
            .m_171565_(rotorMesh, 32, 32)
            .m_171564_()
            .m_171324_("rotor");
        MeshDefinition lightMesh = new MeshDefinition();
        lightMesh.m_171576_().m_171599_("navigation_light", CubeListBuilder.m_171558_()
            .m_171514_(0, 0)
            .m_171481_(-0.65f, -0.065f, -0.02f, 1.3f, 0.13f, 0.04f), PartPose.f_171404_);
        navigationLight = LayerDefinition
            .m_171565_(lightMesh, 16, 16)
            .m_171564_()
            .m_171324_("navigation_light");
    }

    @Override
    public ResourceLocation m_5478_(DroneEntity entity) {
        // Returns the rotor texture; the body and gimbal take their textures from their item
        // models instead.
        return ROTOR;
    }

    /**
     * Hidden while the player views through the drone in first person;
     * otherwise the normal frustum test decides.
     */
    @Override
    public boolean m_5523_(DroneEntity entity, Frustum frustum, double x, double y, double z) {
        Minecraft client = Minecraft.m_91087_();
        if (client.m_91288_() == entity
            && client.f_91066_.m_92176_().m_90612_()) {
            return false;
        }
        return super.m_5523_(entity, frustum, x, y, z);
    }

    private void model(
        String id,
        ItemStack stack,
        PoseStack pose,
        MultiBufferSource buffers,
        int light
    ) {
        Minecraft client = Minecraft.m_91087_();
        // Looks up the baked model by id under the mod's item namespace and renders the given
        // stack with that model, so the body stack can also carry the gimbal models.
        BakedModel baked = client.m_91304_().getModel(DroneCraft.id("item/" + id));
        client.m_91291_().m_115143_(
            stack,
            ItemDisplayContext.NONE,
            false,
            pose,
            buffers,
            light,
            OverlayTexture.f_118083_,
            baked
        );
    }

    @Override
    public void m_7392_(
        DroneEntity entity,
        float yaw,
        float tick,
        PoseStack pose,
        MultiBufferSource buffers,
        int light
    ) {
        float bank = entity.bank(tick);
        float lean = entity.lean(tick);
        pose.m_85836_();
        pose.m_85837_(0.0, 0.175, 0.0);
        // Rotates by 180 minus the yaw interpolated with the tick fraction, then bank, then lean;
        // the gimbal below undoes the last two in reverse order.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - Mth.m_14189_(tick, entity.f_19859_, entity.m_146908_())));
        pose.m_252781_(Axis.f_252403_.m_252977_(bank));
        pose.m_252781_(Axis.f_252529_.m_252977_(lean));
        ItemStack body = bodies.computeIfAbsent(
            entity.variant(),
            variant -> new ItemStack(DroneCraft.droneItem(variant)));
        model(entity.variant().bodyModel(), body, pose, buffers, light);
        pose.m_85836_();
        // The gimbal hangs 2/16 below the body, or 3.2/16 for the attack kind, and 0.225 forward
        // of centre.
        pose.m_85837_(
            0.0,
            (-2.0f + (entity.variant().kind() == DroneVariant.Kind.ATTACK ? -1.20f : 0.0f)) / 16.0,
            -0.22499999999999998);
        // Undoing lean and then bank keeps the gimbal level while the frame tilts. Only its pitch,
        // interpolated and clamped to ±55 degrees, is applied.
        pose.m_252781_(Axis.f_252529_.m_252977_(-lean));
        pose.m_252781_(Axis.f_252403_.m_252977_(-bank));
        pose.m_252781_(Axis.f_252529_.m_252977_(-Mth.m_14036_(Mth.m_14179_(tick, entity.f_19860_, entity.m_146909_()), -55.0f, 55.0f)));
        // Moving back by 0.225 after rotating makes the pitch pivot sit at the forward offset. For
        // non-attack kinds the 0.125 rise cancels the -2/16 drop.
        pose.m_85837_(0.0, 5.0 / 40.0, 0.22499999999999998);
        model(entity.variant().kind() == DroneVariant.Kind.THERMAL ? "thermal_gimbal" : "camera_gimbal", body, pose, buffers, light);
        pose.m_85849_();

        // The switch has no default, so adding a Kind without a case here fails to compile.
        int frontColor = switch (entity.variant().kind()) {
            case CAMERA -> 0x65E3D2;
            case THERMAL -> 0xF3BC68;
            case BOMBER -> 0x8DB6F0;
            case ATTACK -> 0xF47B66;
        };
        for (int motor = 0; motor < MOTORS.length; motor++) {
            pose.m_85836_();
            pose.m_85837_(
                (MOTORS[motor][0] - 8.0) / 16.0,
                0.12375000000000003,
                (MOTORS[motor][1] - 8.0) / 16.0);
            // Motors 0 and 3 sit on one diagonal and spin one way, while 1 and 2 spin the other.
            // The added motor*45 gives phase offsets of 0, 45, 90 and 135 degrees.
            float direction = motor == 0 || motor == 3 ? 1.0f : -1.0f;
            pose.m_252781_(Axis.f_252436_.m_252977_(entity.rotorAngle(tick) * direction + motor * 45));
            rotor.m_104301_(
                pose,
                buffers.m_6299_(RenderType.m_110452_(ROTOR)),
                light,
                OverlayTexture.f_118083_);
            Entity viewer = Minecraft.m_91087_().m_91288_();
            // The viewer can be null. Blur is drawn only inside 24 blocks, compared as squared
            // distance against 576.
            boolean nearViewer = viewer != null
                && viewer.m_20280_(entity) < 24.0 * 24.0
                && !entity.m_20145_();
            if (nearViewer) {
                // The blur layer is turned a further 55 degrees in the spin direction. Its alpha
                // rises with motor load, from 0.06 at load 0 to 0.22 at load 1.
                pose.m_252781_(Axis.f_252436_.m_252977_(direction * 55.0f));
                rotor.m_104306_(
                    pose,
                    buffers.m_6299_(RenderType.m_110473_(BLUR)),
                    light,
                    OverlayTexture.f_118083_,
                    1.0f,
                    1.0f,
                    1.0f,
                    0.06f + entity.motorLoad() * 0.16f);
            }
            pose.m_85849_();
            pose.m_85836_();
            // The light sits 0.995/16 further toward -Z than its motor hub, on the underside.
            pose.m_85837_(
                (MOTORS[motor][0] - 8.0) / 16.0,
                -0.05312499999999998,
                (MOTORS[motor][1] - 8.0 - 0.995) / 16.0);
            // Motors 0 and 1 (Z 2.6) use the kind's front colour; 2 and 3 are red.
            int color = motor < 2 ? frontColor : 0xE96060;
            // Packed light 0xF000F0 is full block and sky light, so the navigation lights stay
            // bright in the dark. The colour is split into 0..1 channels, e.g. 0x65 gives about
            // 0.396.
            navigationLight.m_104306_(
                pose,
                buffers.m_6299_(RenderType.m_110452_(LIGHT)),
                0xF000F0,
                OverlayTexture.f_118083_,
                (color >> 16 & 255) / 255.0f,
                (color >> 8 & 255) / 255.0f,
                (color & 255) / 255.0f,
                1.0f);
            pose.m_85849_();
        }
        // Matches the push before the body rotation; it must come before the base render call so
        // that call sees the unrotated pose.
        pose.m_85849_();
        super.m_7392_(entity, yaw, tick, pose, buffers, light);
    }
}
