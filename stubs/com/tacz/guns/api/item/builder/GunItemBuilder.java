// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.item.ModernKineticGunItem;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation id;
    private int ammoCount;
    private boolean ammoInBarrel;
    private FireMode fireMode = FireMode.AUTO;
    private final Map<AttachmentType, ResourceLocation> attachments = new EnumMap<>(AttachmentType.class);

    private GunItemBuilder() {}

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public GunItemBuilder setAmmoCount(int count) {
        this.ammoCount = count;
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean inBarrel) {
        this.ammoInBarrel = inBarrel;
        return this;
    }

    public GunItemBuilder setFireMode(FireMode mode) {
        this.fireMode = mode;
        return this;
    }

    public GunItemBuilder putAttachment(AttachmentType type, ResourceLocation attachment) {
        attachments.put(type, attachment);
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(ModernKineticGunItem.INSTANCE);
        CompoundTag tag = stack.m_41784_();
        if (id != null) tag.m_128359_("GunId", id.toString());
        tag.m_128405_("GunCurrentAmmoCount", ammoCount);
        tag.m_128379_("HasBulletInBarrel", ammoInBarrel);
        tag.m_128359_("GunFireMode", fireMode.name());
        attachments.forEach((type, attachment) -> tag.m_128359_("Attachment" + type.name(), attachment.toString()));
        return stack;
    }
}
