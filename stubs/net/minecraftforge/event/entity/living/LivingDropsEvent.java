// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Cancelled: nothing is dropped. */
@Cancelable
public class LivingDropsEvent extends LivingEvent {
    /**
     * Ignores drops; Forge keeps them for getDrops.
     */
    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        super(entity);
    }
}
