// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.api.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the Forge bus when one of the mod's projectiles hits something. */
public class ProjectileHitEvent extends Event {
    private final Entity projectile;

    protected ProjectileHitEvent(Entity projectile) {
        this.projectile = projectile;
    }

    public Entity getProjectile() {
        return projectile;
    }

    public static class HitBlock extends ProjectileHitEvent {
        private final BlockPos pos;

        public HitBlock(Entity projectile, BlockPos pos) {
            super(projectile);
            this.pos = pos;
        }

        public BlockPos getPos() {
            return pos;
        }
    }
}
