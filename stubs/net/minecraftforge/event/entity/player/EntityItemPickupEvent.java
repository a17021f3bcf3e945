// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.HasResult;

/** Cancelled: the item stays on the ground. */
@Cancelable
@HasResult
public class EntityItemPickupEvent extends PlayerEvent {
    /**
     * Ignores item; Forge keeps it for getItem.
     */
    public EntityItemPickupEvent(Player player, ItemEntity item) {
        super(player);
    }
}
