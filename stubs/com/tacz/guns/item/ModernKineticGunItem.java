// Stand-in for TacZ: the gun item that GunItemBuilder stacks carry.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;

import net.minecraft.world.item.Item;

public class ModernKineticGunItem extends Item implements IGun {
    public static final ModernKineticGunItem INSTANCE = new ModernKineticGunItem();

    public ModernKineticGunItem() {
        super(new Item.Properties());
    }
}
