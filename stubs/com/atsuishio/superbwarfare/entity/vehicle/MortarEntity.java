// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity;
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
 * and then spends the shell, launching a shell owned by the shooter from the barrel along the
 * mortar's pitch and yaw.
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
    /** The shell's speed at launch, blocks a tick. */
    private static final double LAUNCH_SPEED = 3.0;
    private LivingEntity shooter;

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
        this.shooter = shooter;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        int fireTime = m_20088_().m_135370_(FIRE_TIME);
        if (fireTime > 0) {
            m_20088_().m_135381_(FIRE_TIME, fireTime - 1);
            if (fireTime == 1 && !m_8020_(0).m_41619_()) {
                m_6836_(0, ItemStack.f_41583_);
                MortarShellEntity shell = new MortarShellEntity(MortarShellEntity.TYPE, f_19853_);
                shell.m_5602_(shooter);
                shell.m_146884_(m_146892_().m_82549_(m_20154_()));
                shell.m_20256_(m_20154_().m_82490_(LAUNCH_SPEED));
                if (!f_19853_.f_46443_) f_19853_.m_7967_(shell);
            }
        }
    }
}
