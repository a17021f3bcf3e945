// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.world.item.ItemStack;

/** One kind of ammunition a vehicle gun takes; ITEM ammunition is counted in the vehicle's slots. */
public class AmmoConsumer {
    public final AmmoConsumeType type;
    public final String ammo;
    private final ItemStack stack;

    public AmmoConsumer(AmmoConsumeType type, String ammo, ItemStack stack) {
        this.type = type;
        this.ammo = ammo;
        this.stack = stack;
    }

    public ItemStack stack() {
        return stack;
    }

    public int count(GunData data, VehicleEntity vehicle) {
        if (stack.m_41619_()) return 0;
        int count = 0;
        for (int i = 0; i < vehicle.m_6643_(); i++) {
            ItemStack item = vehicle.m_8020_(i);
            if (!item.m_41619_() && item.m_41720_() == stack.m_41720_()) count += item.m_41613_();
        }
        return count;
    }

    public enum AmmoConsumeType {
        ITEM
    }
}
