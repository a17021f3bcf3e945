// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** The mod's bullet. */
public class ProjectileEntity extends Projectile {
    protected float damage;

    public ProjectileEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public float getDamage() {
        return damage;
    }

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    /**
     * Calls no super, so Minecraft's Projectile does not save the owner.
     */
    protected void m_7380_(CompoundTag tag) {
    }
}
