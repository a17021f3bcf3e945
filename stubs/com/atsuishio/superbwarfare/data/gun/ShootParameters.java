// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.data.gun;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record ShootParameters(Object ammoSupplier, Entity shooter, Level level, Vec3 shootPosition,
        Vec3 shootDirection, GunData data, double spread, boolean zoom, UUID targetEntityUUID, Vec3 targetPos) {
}
