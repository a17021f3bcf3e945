// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.entity;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.LogicalSide;

public class EntityKineticBullet extends Projectile {
    private static final ResourceKey<DamageType> BULLET = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("tacz", "bullet"));

    protected ResourceLocation gunId = new ResourceLocation("tacz", "empty");
    protected float damage;

    public EntityKineticBullet(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** A bullet the shooter fires from the gun at its eyes; it deals 5 damage, twice that to the head. */
    public EntityKineticBullet(Level level, LivingEntity shooter, ResourceLocation gunId) {
        this(null, level);
        m_5602_(shooter);
        m_146884_(shooter.m_146892_());
        this.gunId = gunId;
        this.damage = 5.0F;
    }

    /**
     * The bullet hits an entity: EntityHurtByGunEvent.Pre (cancelled: no damage), the damage with the bullet damage
     * type, Post, and EntityKillByGunEvent when the entity died of it.
     */
    public void tacAttackEntity(EntityResult result) {
        Entity target = result.entity;
        LivingEntity attacker = m_19749_() instanceof LivingEntity living ? living : null;
        if (MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent.Pre(this, target, attacker, gunId, result.headshot, LogicalSide.SERVER)))
            return;
        boolean alive = target.m_6084_();
        target.m_6469_(m_269291_().m_269299_(BULLET, this, attacker), result.headshot ? damage * 2.0F : damage);
        MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent.Post(this, target, attacker, gunId, result.headshot, LogicalSide.SERVER));
        if (alive && target instanceof LivingEntity living && !living.m_6084_())
            MinecraftForge.EVENT_BUS.post(new EntityKillByGunEvent(this, living, attacker, gunId, result.headshot, LogicalSide.SERVER));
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
        private final Entity entity;
        private final boolean headshot;

        public EntityResult(Entity entity, Vec3 hitVec, boolean headshot) {
            this.entity = entity;
            this.headshot = headshot;
        }
    }
}
