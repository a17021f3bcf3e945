// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class HitboxHelper {
    private HitboxHelper() {}

    /** The box a bullet is tested against: here simply the target's bounding box. */
    public static AABB getFixedBoundingBox(Entity target, Entity shooter) {
        return target.m_20191_();
    }
}
