// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Falls with its motion (gravity 0.04, drag 0.98) until it rests on a block, counts its fuse down and explodes (power 4) when it runs out. */
public class PrimedTnt extends Entity {
    private int fuse = 80;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityType.f_20515_, level);
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        this.owner = owner;
    }

    /** getOwner: who lit it (the explosion's causing entity). */
    public LivingEntity m_19749_() { return owner; }

    public void m_32085_(int fuse) { this.fuse = fuse; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 motion = m_20184_().m_82520_(0, -0.04, 0), next = m_20182_().m_82549_(motion);
        // Only the block at the next point is checked; Minecraft moves with full collision and
        // bounces slightly.
        if (!f_19853_.m_8055_(BlockPos.m_274446_(next)).m_60795_()) {
            next = new Vec3(m_20185_(), Math.floor(next.f_82480_) + 1, m_20189_());
            motion = Vec3.f_82478_;
        }
        m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        m_20256_(motion.m_82490_(0.98));
        if (--fuse > 0) return;
        m_146870_();
        if (f_19853_ != null && !f_19853_.f_46443_) {
            f_19853_.m_254849_(this, m_20185_(), m_20186_() + m_20206_() * 0.0625, m_20189_(), 4.0F, Level.ExplosionInteraction.TNT);
        }
    }
}
