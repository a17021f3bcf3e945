// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class FastThrowableProjectile extends Projectile {
    public float explosionDamage;

    public FastThrowableProjectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    /**
     * Calls no super, so Projectile's owner save is skipped.
     */
    protected void m_7380_(CompoundTag tag) {
    }
}
