// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A mortar shell: flies with its motion, falling 0.05 a tick; on the first set block with a collision shape or the
 * first entity other than its owner on its path it explodes (power 4) there and is removed.
 */
public class MortarShellEntity extends FastThrowableProjectile {
    public static final EntityType<MortarShellEntity> TYPE = EntityType.Builder
        .<MortarShellEntity>m_20704_(MortarShellEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("superbwarfare:mortar_shell");

    public MortarShellEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19853_.f_46443_) return;
        Vec3 from = m_20182_();
        BlockHitResult block = clipStep();
        Vec3 to = block.m_82450_();
        EntityHitResult nearest = null;
        for (Entity entity : targetsAlong(from, to)) {
            Vec3 point = entity.m_20191_().m_82371_(from, to).orElse(null);
            if (point != null && (nearest == null || from.m_82557_(point) < from.m_82557_(nearest.m_82450_()))) nearest = new EntityHitResult(entity, point);
        }
        if (nearest != null) {
            m_146884_(nearest.m_82450_());
            m_5790_(nearest);
        } else if (block.m_6662_() != HitResult.Type.MISS) {
            m_146884_(to);
            m_8060_(block);
        } else {
            m_146884_(to);
            m_20256_(m_20184_().m_82520_(0.0, -0.05, 0.0));
        }
    }

    protected void m_8060_(BlockHitResult result) {
        explode();
    }

    protected void m_5790_(EntityHitResult result) {
        explode();
    }

    private void explode() {
        f_19853_.m_254849_(this, m_20185_(), m_20186_(), m_20189_(), 4.0F, Level.ExplosionInteraction.NONE);
        m_146870_();
    }
}
