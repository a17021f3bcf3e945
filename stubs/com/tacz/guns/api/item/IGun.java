// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A gun item; its id, ammo, fire mode and attachments live in the stack's tag. */
public interface IGun {
    ResourceLocation EMPTY_ID = new ResourceLocation("tacz", "empty");

    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof IGun gun ? gun : null;
    }

    default ResourceLocation getGunId(ItemStack gun) {
        return id(gun, "GunId");
    }

    default ResourceLocation getGunDisplayId(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        return tag != null && tag.m_128441_("GunDisplayId") ? id(gun, "GunDisplayId") : getGunId(gun);
    }

    default ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type) {
        return id(gun, "Attachment" + type.name());
    }

    default void setDummyAmmoAmount(ItemStack gun, int amount) {
        gun.m_41784_().m_128405_("DummyAmmo", amount);
    }

    default void setMaxDummyAmmoAmount(ItemStack gun, int amount) {
        gun.m_41784_().m_128405_("MaxDummyAmmo", amount);
    }

    private static ResourceLocation id(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128441_(key) ? EMPTY_ID : new ResourceLocation(tag.m_128461_(key));
    }
}
