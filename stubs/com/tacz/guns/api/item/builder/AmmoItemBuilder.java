// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.item.AmmoItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AmmoItemBuilder {
    private ResourceLocation id;
    private int count = 1;

    private AmmoItemBuilder() {}

    public static AmmoItemBuilder create() {
        return new AmmoItemBuilder();
    }

    public AmmoItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public AmmoItemBuilder setCount(int count) {
        this.count = count;
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(AmmoItem.INSTANCE, count);
        if (id != null) stack.m_41784_().m_128359_("AmmoId", id.toString());
        return stack;
    }
}
