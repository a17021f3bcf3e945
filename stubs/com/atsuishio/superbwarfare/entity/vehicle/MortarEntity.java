// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A mortar: slot 0 holds the loaded shell; firing starts FIRE_TIME, which counts down each tick
 * and then spends the shell (no shell entity is launched in the stand-in).
 */
public class MortarEntity extends VehicleEntity {
    public static final EntityDataAccessor<Integer> FIRE_TIME =
        SynchedEntityData.m_135353_(MortarEntity.class, EntityDataSerializers.f_135028_);
    public static final EntityDataAccessor<Boolean> INTELLIGENT =
        SynchedEntityData.m_135353_(MortarEntity.class, EntityDataSerializers.f_135035_);
    public static final EntityDataAccessor<Float> TARGET_YAW =
        SynchedEntityData.m_135353_(MortarEntity.class, EntityDataSerializers.f_135029_);
    public static final EntityDataAccessor<Float> TARGET_PITCH =
        SynchedEntityData.m_135353_(MortarEntity.class, EntityDataSerializers.f_135029_);
    public static final EntityType<MortarEntity> TYPE = EntityType.Builder
        .<MortarEntity>m_20704_(MortarEntity::new, MobCategory.MISC).m_20699_(0.8F, 1.2F).m_20712_("superbwarfare:mortar");
    private static final int FIRE_TICKS = 20;

    public MortarEntity(EntityType<? extends MortarEntity> type, Level level) {
        super(type, level);
        items = new ItemStack[1];
    }

    public MortarEntity(Level level, float yaw) {
        this(TYPE, level);
        m_146922_(yaw);
        m_20088_().m_135381_(TARGET_YAW, yaw);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(FIRE_TIME, 0);
        m_20088_().m_135372_(INTELLIGENT, false);
        m_20088_().m_135372_(TARGET_YAW, 0.0F);
        m_20088_().m_135372_(TARGET_PITCH, 0.0F);
    }

    public float getTurretMinPitch() {
        return 0.0F;
    }

    public float getTurretMaxPitch() {
        return 90.0F;
    }

    public void vehicleShoot(LivingEntity shooter, String weapon) {
        if (m_8020_(0).m_41619_() || m_20088_().m_135370_(FIRE_TIME) > 0) return;
        m_20088_().m_135381_(FIRE_TIME, FIRE_TICKS);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        int fireTime = m_20088_().m_135370_(FIRE_TIME);
        if (fireTime > 0) {
            m_20088_().m_135381_(FIRE_TIME, fireTime - 1);
            if (fireTime == 1) m_6836_(0, ItemStack.f_41583_);
        }
    }
}
