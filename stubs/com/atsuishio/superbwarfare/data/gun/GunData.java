// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A vehicle gun: rounds in the magazine ({@code ammo}) and reserve rounds taken from the vehicle's
 * slots by the selected ammo consumer.
 */
public class GunData {
    public final IntValue ammo = new IntValue();
    public final IntValue backupAmmoCount = new IntValue();
    private final Computed computed = new Computed();
    private final VehicleEntity vehicle;
    private int selected;

    public GunData(VehicleEntity vehicle) {
        this.vehicle = vehicle;
    }

    public Computed compute() {
        return computed;
    }

    public AmmoConsumer selectedAmmoConsumer() {
        var consumers = computed.getAmmoConsumers();
        return consumers.isEmpty() ? null : consumers.get(Math.min(selected, consumers.size() - 1));
    }

    public void changeAmmoConsumer(int index, VehicleEntity vehicle) {
        if (index >= 0 && index < computed.getAmmoConsumers().size()) selected = index;
    }

    public int countBackupAmmo(VehicleEntity vehicle) {
        AmmoConsumer consumer = selectedAmmoConsumer();
        return consumer == null ? 0 : consumer.count(this, vehicle);
    }

    public int currentAvailableAmmo(VehicleEntity vehicle) {
        return ammo.get() + countBackupAmmo(vehicle);
    }

    public boolean useBackpackAmmo() {
        return false;
    }

    public boolean shouldStartReloading(VehicleEntity vehicle) {
        return ammo.get() < computed.magazine && countBackupAmmo(vehicle) > 0;
    }

    public void startReload() {
        reloadAmmo(vehicle);
    }

    public boolean shouldStartBolt() {
        return false;
    }

    public void startBolt() {
    }

    /** Moves reserve rounds from the vehicle's slots into the magazine. */
    public void reloadAmmo(VehicleEntity vehicle) {
        AmmoConsumer consumer = selectedAmmoConsumer();
        if (consumer == null || vehicle == null) return;
        int wanted = computed.magazine - ammo.get();
        for (int i = 0; i < vehicle.m_6643_() && wanted > 0; i++) {
            ItemStack item = vehicle.m_8020_(i);
            if (item.m_41619_() || item.m_41720_() != consumer.stack().m_41720_()) continue;
            int taken = Math.min(wanted, item.m_41613_());
            item.m_41774_(taken);
            ammo.set(ammo.get() + taken);
            wanted -= taken;
        }
        backupAmmoCount.set(countBackupAmmo(vehicle));
    }

    public static final class Computed {
        public int magazine;
        private final List<AmmoConsumer> ammoConsumers = new ArrayList<>();

        public List<AmmoConsumer> getAmmoConsumers() {
            return ammoConsumers;
        }
    }

    public static final class IntValue {
        private int value;

        public int get() {
            return value;
        }

        public void set(int value) {
            this.value = value;
        }
    }
}
