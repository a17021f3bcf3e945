// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.item.gun;

import net.minecraft.world.item.Item;

public class GunItem extends Item {
    public GunItem(Item.Properties properties) {
        super(properties);
    }
}
