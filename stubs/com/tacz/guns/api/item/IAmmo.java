// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** An ammo item; its id lives in the stack's tag. */
public interface IAmmo {
    default ResourceLocation getAmmoId(ItemStack ammo) {
        CompoundTag tag = ammo.m_41783_();
        return tag == null || !tag.m_128441_("AmmoId") ? IGun.EMPTY_ID : new ResourceLocation(tag.m_128461_("AmmoId"));
    }
}
