// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class MortarShellEntity extends FastThrowableProjectile {
    public MortarShellEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    protected void m_8060_(BlockHitResult result) {
    }

    protected void m_5790_(EntityHitResult result) {
    }
}
