// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.util;

import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EntityUtil {
    private EntityUtil() {}

    /**
     * Where the path from start to end enters the entity's hit box, or null when it misses; a head hit when that
     * point is in the box's top half block.
     */
    public static EntityKineticBullet.EntityResult getHitResult(Projectile projectile, Entity entity, Vec3 start, Vec3 end) {
        AABB box = HitboxHelper.getFixedBoundingBox(entity, projectile.m_19749_());
        return box.m_82371_(start, end)
            .map(point -> new EntityKineticBullet.EntityResult(entity, point, point.f_82480_ >= box.f_82292_ - 0.5))
            .orElse(null);
    }
}
