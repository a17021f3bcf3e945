// Stand-in for TacZ: the kill event its bullets post (nothing in this mod listens to it).
package com.tacz.guns.api.event.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

/** Posted on the Forge bus when a bullet's damage killed the entity. */
public class EntityKillByGunEvent extends Event {
    /**
     * All arguments are dropped; TacZ's event keeps them.
     */
    public EntityKillByGunEvent(Entity bullet, LivingEntity killedEntity, LivingEntity attacker, ResourceLocation gunId,
            boolean headShot, LogicalSide side) {
    }
}
