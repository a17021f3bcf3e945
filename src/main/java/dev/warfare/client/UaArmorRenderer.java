/*
 * Supplies one shared HumanoidModel for armour items that draws the worn stack's baked item model
 * attached to the head or body part, rather than drawing cubes. getHumanoidArmorModel stores the
 * stack and slot on the model just before returning it, so each render draws whatever stack was
 * passed last.
 */
package dev.warfare.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class UaArmorRenderer implements IClientItemExtensions {
    private ArmorModel model;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                  EquipmentSlot slot, HumanoidModel<?> original) {
        // The model is created on the first request and then reused for every entity and slot.
        if (model == null) {
            model = new ArmorModel();
        }
        original.m_102872_(model);
        model.stack = stack;
        model.slot = slot;
        return model;
    }

    private static final class ArmorModel extends HumanoidModel<LivingEntity> {
        private ItemStack stack = ItemStack.f_41583_;
        private EquipmentSlot slot = EquipmentSlot.HEAD;

        ArmorModel() {
            super(LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0f), 64, 32)
                    .m_171564_());
        }

        @Override
        public void m_7695_(PoseStack pose, VertexConsumer buffer, int lightCoordinates,
                            int overlayCoordinates, float red, float green, float blue, float alpha) {
            Minecraft minecraft = Minecraft.m_91087_();
            BakedModel baked = minecraft.m_91291_().m_174264_(stack, minecraft.f_91073_, null, 0);
            pose.m_85836_();
            // HEAD attaches to f_102808_, and every other slot, legs and feet included, attaches
            // to f_102810_.
            ModelPart part = slot == EquipmentSlot.HEAD ? f_102808_ : f_102810_;
            part.m_104299_(pose);
            // The 1.5 offset, the (1, -1, -1) factor and the 180-degree turn come after
            // part.m_104299_, so they act relative to the chosen part.
            pose.m_85837_(0.0, 1.5, 0.0);
            pose.m_85841_(1.0f, -1.0f, -1.0f);
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0f));
            minecraft.m_91291_().m_115189_(baked, stack, lightCoordinates, overlayCoordinates, pose, buffer);
            pose.m_85849_();
        }
    }
}
