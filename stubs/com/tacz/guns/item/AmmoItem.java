// Stand-in for TacZ: the ammo item that AmmoItemBuilder stacks carry.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IAmmo;

import net.minecraft.world.item.Item;

public class AmmoItem extends Item implements IAmmo {
    public static final AmmoItem INSTANCE = new AmmoItem();

    public AmmoItem() {
        super(new Item.Properties());
    }
}
