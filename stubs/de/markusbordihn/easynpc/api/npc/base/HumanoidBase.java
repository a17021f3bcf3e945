// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.api.npc.base;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class HumanoidBase {
    private HumanoidBase() {}

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_()
            .m_22268_(Attributes.f_22276_, 20.0)
            .m_22268_(Attributes.f_22279_, 0.25)
            .m_22268_(Attributes.f_22277_, 32.0);
    }
}
