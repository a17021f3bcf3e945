// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.item.AttachmentItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AttachmentItemBuilder {
    private ResourceLocation id;

    private AttachmentItemBuilder() {}

    public static AttachmentItemBuilder create() {
        return new AttachmentItemBuilder();
    }

    public AttachmentItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(AttachmentItem.INSTANCE);
        if (id != null) stack.m_41784_().m_128359_("AttachmentId", id.toString());
        return stack;
    }
}
