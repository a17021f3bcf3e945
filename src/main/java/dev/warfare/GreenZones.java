package dev.warfare;

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/** Explosions do no harm inside the live battlefield's "green" map regions. */
public final class GreenZones {
    /** Whether the entity stands in a green region of the live battlefield. */
    public static boolean entity(Entity entity) {
        return entity != null && inside(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    /** Explosive damage, by the same test the vehicle damage rules use. */
    public static boolean explosive(DamageSource source) {
        if (source == null) return false;
        // Any one counts: a throwable with explosion damage, a missile, the explosion damage tag,
        // or a damage type key whose path contains "explosion".
        return source.m_7640_() instanceof FastThrowableProjectile projectile && projectile.explosionDamage > 0.0F
                || source.m_7640_() instanceof MissileProjectile
                || source.m_269533_(DamageTypeTags.f_268415_)
                || source.m_269150_().m_203543_().map(key -> key.m_135782_().m_135815_().contains("explosion")).orElse(false);
    }

    /** A blast centred in a green region does not happen at all. */
    static void start(ExplosionEvent.Start event) {
        Vec3 center = event.getExplosion().getPosition();
        // A centre inside a green region cancels the whole blast, including its effects outside
        // the region.
        if (inside(event.getLevel(), center.f_82479_, center.f_82480_, center.f_82481_)) event.setCanceled(true);
    }

    /** A blast reaching into a green region leaves the blocks and entities there alone. */
    static void detonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // Outside the live battlefield nothing is filtered, which skips a region test per block.
        if (!live(level)) return;
        // Each block is tested at its centre.
        event.getAffectedBlocks().removeIf(pos -> inside(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5));
        event.getAffectedEntities().removeIf(GreenZones::entity);
    }

    static void hurt(LivingHurtEvent event) {
        // Only explosive damage is cancelled; other damage inside green regions still applies.
        if (explosive(event.getSource()) && entity(event.getEntity())) event.setCanceled(true);
    }

    private static boolean live(Level level) {
        return Warfare.INSTANCE != null && Warfare.INSTANCE.liveBattlefield(level);
    }

    private static boolean inside(Level level, double x, double y, double z) {
        // live runs first, so INSTANCE is non-null when matchRegions is read.
        return live(level) && Warfare.INSTANCE.matchRegions.contains("green", x, y, z);
    }

    private GreenZones() {
    }
}
