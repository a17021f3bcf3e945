// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.entity;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;
import com.tacz.guns.api.event.server.AmmoHitBlockEvent;
import com.tacz.guns.util.EntityUtil;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.LogicalSide;

public class EntityKineticBullet extends Projectile {
    private static final ResourceKey<DamageType> BULLET = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("tacz", "bullet"));

    public static final EntityType<EntityKineticBullet> TYPE = EntityType.Builder
        .<EntityKineticBullet>m_20704_(EntityKineticBullet::new, MobCategory.MISC).m_20699_(0.0625F, 0.0625F).m_20712_("tacz:bullet");
    /** Blocks a tick, and the distance from the muzzle past which a bullet is removed. */
    private static final double SPEED = 10.0, RANGE = 256.0;

    protected ResourceLocation gunId = new ResourceLocation("tacz", "empty");
    protected float damage;
    private Vec3 start;

    public EntityKineticBullet(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** A bullet the shooter fires from the gun at its eyes; it deals 5 damage, twice that to the head. */
    public EntityKineticBullet(Level level, LivingEntity shooter, ResourceLocation gunId) {
        this(TYPE, level);
        m_5602_(shooter);
        m_146884_(shooter.m_146892_());
        this.start = shooter.m_146892_();
        this.gunId = gunId;
        // The damage is fixed at 5 in this stub, unlike TacZ, where it comes from the gun's data.
        this.damage = 5.0F;
    }

    /** The same bullet flying along the pitch and yaw it was fired at, SPEED blocks a tick. */
    public EntityKineticBullet(Level level, LivingEntity shooter, ResourceLocation gunId, float pitch, float yaw) {
        this(level, shooter, gunId);
        m_146926_(pitch);
        m_146922_(yaw);
        m_20256_(m_20154_().m_82490_(SPEED));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!f_19853_.f_46443_) onBulletTick();
    }

    /**
     * The bullet's server step: its path this tick (position to position plus motion) ends at the first set block
     * with a collision shape; the nearest entity other than its owner (and the owner's vehicle) whose box the path
     * crosses is hit through tacAttackEntity; otherwise a block hit posts AmmoHitBlockEvent. The bullet is removed
     * after a hit or past its range.
     */
    protected void onBulletTick() {
        Vec3 from = m_20182_();
        if (start == null) start = from;
        BlockHitResult block = clipStep();
        Vec3 to = block.m_82450_();
        EntityResult nearest = null;
        for (Entity entity : targetsAlong(from, to)) {
            EntityResult hit = EntityUtil.getHitResult(this, entity, from, to);
            if (hit != null && (nearest == null || from.m_82557_(hit.hitVec) < from.m_82557_(nearest.hitVec))) nearest = hit;
        }
        if (nearest != null) {
            m_146884_(nearest.hitVec);
            tacAttackEntity(nearest);
            m_146870_();
        } else if (block.m_6662_() != HitResult.Type.MISS) {
            m_146884_(to);
            MinecraftForge.EVENT_BUS.post(new AmmoHitBlockEvent(f_19853_, block, this));
            m_146870_();
        } else {
            m_146884_(to);
            if (to.m_82557_(start) > RANGE * RANGE) m_146870_();
        }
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

    /**
     * This stub ignores the hit position, unlike TacZ, which adjusts damage by the distance flown.
     */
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
        private final Vec3 hitVec;
        private final boolean headshot;

        public EntityResult(Entity entity, Vec3 hitVec, boolean headshot) {
            this.entity = entity;
            this.hitVec = hitVec;
            this.headshot = headshot;
        }
    }
}
