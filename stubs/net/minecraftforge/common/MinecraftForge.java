// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: server, player, entity and level events. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
