// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.item.common.ammo;

import net.minecraft.world.item.Item;

public class MortarShell extends Item {
    public MortarShell(Item.Properties properties) {
        super(properties);
    }
}
