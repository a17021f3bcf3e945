// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker, small, showArms, noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }


    /** hurt: a marker stand cannot be hit; any other hit breaks the stand. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (marker || m_6673_(source) || m_213877_() || f_19853_ == null || f_19853_.f_46443_) return false;
        // One hit removes the stand without drops in this stub; Minecraft needs two quick player
        // hits or, for example, an explosion, and drops the item.
        m_146870_();
        return true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128379_("Marker", marker);
        tag.m_128379_("Small", small);
        tag.m_128379_("ShowArms", showArms);
        tag.m_128379_("NoBasePlate", noBasePlate);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        marker = tag.m_128471_("Marker");
        small = tag.m_128471_("Small");
        showArms = tag.m_128471_("ShowArms");
        noBasePlate = tag.m_128471_("NoBasePlate");
    }
}
