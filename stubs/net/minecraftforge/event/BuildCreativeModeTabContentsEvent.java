// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<?> tabKey;
    private final List<Item> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<?> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<?> getTabKey() {
        return tabKey;
    }

    /**
     * Items only go into a private list that nothing reads; Forge adds them to the tab.
     */
    public void accept(Supplier<? extends Item> item) {
        entries.add(item.get());
    }

    public void m_246326_(Item item) {
        entries.add(item);
    }
}
