// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EntityKineticBullet extends Projectile {
    protected ResourceLocation gunId = new ResourceLocation("tacz", "empty");
    protected float damage;

    public EntityKineticBullet(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    public float getDamage(Vec3 hitPosition) {
        return damage;
    }

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    public static class EntityResult {
        public EntityResult(Entity entity, Vec3 hitVec, boolean headshot) {
        }
    }
}
