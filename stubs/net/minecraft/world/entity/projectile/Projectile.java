// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Projectile extends Entity {
    private Entity owner;
    private UUID ownerUUID;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** setOwner */
    public void m_5602_(Entity owner) {
        this.owner = owner;
        this.ownerUUID = owner == null ? null : owner.m_20148_();
    }

    public Entity m_19749_() {
        if (owner == null && ownerUUID != null && f_19853_ != null) owner = f_19853_.m_8791_(ownerUUID);
        return owner;
    }

    /** This tick's path from the position along the motion: where it ends is the first set block with a collision shape, or the path's end. */
    protected BlockHitResult clipStep() {
        Vec3 from = m_20182_();
        return f_19853_.m_45547_(new ClipContext(from, from.m_82549_(m_20184_()), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
    }

    /**
     * The entities the path from..to may hit: no projectile, nor the owner or those riding with it; a living one alive
     * and not spectating, another one pickable.
     */
    protected List<Entity> targetsAlong(Vec3 from, Vec3 to) {
        Entity owner = m_19749_();
        return f_19853_.m_6249_(this, new AABB(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_).m_82400_(1.0),
                entity -> entity != owner && (owner == null || !entity.m_20365_(owner)) && !(entity instanceof Projectile)
                        && (entity instanceof LivingEntity ? entity.m_6084_() && !entity.m_5833_() : entity.m_6087_()));
    }
}
