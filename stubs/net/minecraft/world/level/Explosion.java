// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x;
    private final double y;
    private final double z;

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius,
            boolean fire, BlockInteraction interaction) {
        // Radius, fire and interaction are not kept, unlike Minecraft.
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DamageSource m_46077_() {
        return damageSource != null ? damageSource : level.m_269111_().m_269036_(source, m_252906_());
    }

    /** getIndirectSourceEntity: who lit or fired the source, or a living source itself. */
    public LivingEntity m_252906_() {
        if (source instanceof PrimedTnt tnt) return tnt.m_19749_();
        if (source instanceof LivingEntity living) return living;
        return source instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner ? owner : null;
    }

    public Vec3 getPosition() {return new Vec3(x, y, z);}

    /** 1 when the entity's centre is in clear sight of the point, 0 when a set block is between. */
    public static float m_46064_(Vec3 point, Entity entity) {
        // One ray gives 0 or 1; Minecraft returns the share of sampled points across the box in
        // sight.
        Vec3 center = entity.m_20191_().m_82399_();
        var hit = entity.m_9236_().m_45547_(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.m_6662_() == HitResult.Type.MISS ? 1.0F : 0.0F;
    }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY
    }
}
