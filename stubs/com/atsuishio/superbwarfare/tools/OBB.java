// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A hull box given by centre and half extents (no rotation in the stand-in). */
public class OBB {
    private final Vec3 center;
    private final Vec3 extents;

    public OBB(Vec3 center, Vec3 extents) {
        this.center = center;
        this.extents = extents;
    }

    public static boolean isColliding(OBB obb, AABB box) {
        return new AABB(obb.center.f_82479_ - obb.extents.f_82479_, obb.center.f_82480_ - obb.extents.f_82480_,
            obb.center.f_82481_ - obb.extents.f_82481_, obb.center.f_82479_ + obb.extents.f_82479_,
            obb.center.f_82480_ + obb.extents.f_82480_, obb.center.f_82481_ + obb.extents.f_82481_).m_82381_(box);
    }
}
