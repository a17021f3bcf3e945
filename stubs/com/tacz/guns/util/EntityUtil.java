// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.util;

import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class EntityUtil {
    private EntityUtil() {}

    /** Hit test of a bullet segment against an entity; the stand-in traces nothing (no hit). */
    public static EntityKineticBullet.EntityResult getHitResult(Projectile bullet, Entity entity, Vec3 start, Vec3 end) {
        return null;
    }
}
