/*
 * Fills vehicles with starting ammunition once, and checks the result across every registered
 * entity type whose m_135827_ is "mcsp". provision writes item stacks into a vehicle's item
 * storage (or, for the TOS launcher, into its barrel slots), refreshes each gun's counts and
 * records the PROVISIONED marker in persistent data so later calls return early. validate creates
 * each such entity, provisions it, asserts that every ammo-using gun has ammo and item reserves,
 * then checks that a second provision does not restore a spent item. defaultCount supplies the
 * target quantities.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

import tech.mcsp.mcsp.entity.Tos1aEntity;

final class VehicleAmmo {
    /**
     * Persistent-data key; a stored value of 2 or more means provisioning is complete.
     */
    private static final String PROVISIONED = "WarfareDefaultAmmo";

    static int validate(ServerLevel level) {
        int checked = 0;
        for (var id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (!id.m_135827_().equals("mcsp")) continue;
            Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(id).m_20615_(level);
            try {
                // Non-vehicle types are skipped, but the finally block still discards the created
                // entity.
                if (!(entity instanceof VehicleEntity vehicle)) continue;
                provision(vehicle);
                for (var gun : vehicle.getGunDataMap().values()) {
                    var consumers = gun.compute().getAmmoConsumers();
                    if (consumers.isEmpty()) continue;
                    if (gun.currentAvailableAmmo(vehicle) <= 0) throw new IllegalStateException(id + ": empty starting weapon");
                    for (var consumer : consumers) {
                        if (consumer.type == AmmoConsumer.AmmoConsumeType.ITEM && consumer.count(gun, vehicle) <= 0) {
                            throw new IllegalStateException(id + ": missing reserve " + consumer.ammo);
                        }
                    }
                    checked++;
                }
                int filledSlot = -1;
                for (int i = 0; i < vehicle.m_6643_(); i++) {
                    if (!vehicle.m_8020_(i).m_41619_()) {
                        filledSlot = i;
                        break;
                    }
                }
                // Spend one item, then make sure a second provision does not top it back up
                if (filledSlot >= 0) {
                    vehicle.m_7407_(filledSlot, 1);
                    String consumed = inventory(vehicle);
                    provision(vehicle);
                    if (!consumed.equals(inventory(vehicle))) {
                        throw new IllegalStateException(id + ": ammo refilled twice");
                    }
                }
            } finally {
                if (entity != null) {
                    entity.m_146870_();
                    entity.invalidateCaps();
                }
            }
        }
        return checked;
    }

    private static String inventory(VehicleEntity vehicle) {
        var builder = new StringBuilder();
        // Each slot's string form is joined with ';', so two snapshots compare equal only when
        // every slot matches.
        for (int i = 0; i < vehicle.m_6643_(); i++) builder.append(vehicle.m_8020_(i).toString()).append(';');
        return builder.toString();
    }

    static int defaultCount(String id, int magazine) {
        return switch (id) {
            case "mcsp:bullet762" -> 512;
            case "mcsp:30mm_ap", "mcsp:25mm_ap" -> 128;
            case "mcsp:125mm_ap" -> 24;
            case "mcsp:125mm_he" -> 16;
            case "mcsp:tow_2" -> 8;
            case "mcsp:mlrs_shells" -> 21;
            // Unlisted ids get twice the magazine clamped to 16..512: magazine 5 gives 16, 30
            // gives 60 and 400 gives 512.
            default -> Math.min(512, Math.max(16, magazine * 2));
        };
    }

    static void provision(VehicleEntity vehicle) {
        if (vehicle.getPersistentData().m_128451_(PROVISIONED) >= 2) return;
        if (vehicle instanceof Tos1aEntity tos) {
            var data = tos.getGunData("TOS");
            if (data == null || data.selectedAmmoConsumer().stack().m_41619_()) throw new IllegalStateException("TOS launcher has no native rocket ammunition");
            for (int i = 0; i < tos.getMaxBarrel(); i++) {
                // Only empty slots below getMaxBarrel are filled, so rockets already loaded are
                // kept.
                if (tos.m_8020_(i).m_41619_()) tos.m_6836_(i, data.selectedAmmoConsumer().stack().m_255036_(1));
            }
            tos.syncAmmoFromItems();
            tos.getPersistentData().m_128405_(PROVISIONED, 2);
            return;
        }

        var storage = vehicle.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
        var guns = vehicle.getGunDataMap();
        if (storage == null) {
            // A vehicle with guns but no storage is left unmarked, so each later call checks it
            // again.
            if (guns.isEmpty()) vehicle.getPersistentData().m_128405_(PROVISIONED, 2);
            return;
        }
        var required = new LinkedHashMap<String, ItemStack>();
        for (var gun : guns.values()) {
            for (var consumer : gun.compute().getAmmoConsumers()) {
                if (consumer.type != AmmoConsumer.AmmoConsumeType.ITEM || consumer.stack().m_41619_()) continue;
                var stack = consumer.stack().m_41777_();
                var itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
                // Keys combine the item id with the stack's m_41783_ text, so the same item with a
                // different m_41783_ is tracked separately.
                var key = itemId + stack.m_41783_();
                var existing = required.get(key);
                int target = defaultCount(itemId, gun.compute().magazine);
                // Guns sharing an ammo key take the largest target instead of the sum: two guns
                // that both use mcsp:bullet762 need 512, not 1024.
                stack.m_41764_(Math.max(target, existing == null ? 0 : existing.m_41613_()));
                required.put(key, stack);
            }
        }
        for (var stack : required.values()) {
            int missing = stack.m_41613_();
            for (int i = 0; i < storage.getSlots(); i++) {
                var present = storage.getStackInSlot(i);
                // Matching stacks already in storage count toward the target, which keeps a repeat
                // call from adding more.
                if (ItemStack.m_150942_(present, stack)) missing -= present.m_41613_();
            }
            missing = Math.max(0, missing);
            if (missing == 0) continue;
            // Inserts are split into batches no larger than this; with 512 missing and a limit of
            // 64, eight batches are inserted.
            int maxSize = Math.min(stack.m_41741_(), vehicle.m_6893_());
            while (missing > 0) {
                int batch = Math.min(missing, maxSize);
                var remainder = ItemHandlerHelper.insertItemStacked(storage, stack.m_255036_(batch), false);
                missing -= batch;
                // A non-empty remainder means storage accepted less than the batch, so a warning
                // is logged and the rest of this item is abandoned, while the other items are
                // still attempted.
                if (!remainder.m_41619_()) {
                    System.getLogger("Warfare").log(System.Logger.Level.WARNING, "Vehicle {0}: insufficient storage for {1} starting ammo", vehicle.m_6095_().toString(), remainder.toString());
                    break;
                }
            }
        }
        for (var id : guns.keySet()) {
            vehicle.modifyGunData(id, data -> {
                // Guns that draw from backpack ammo are not reloaded, and every gun's backup count
                // is recomputed from the newly filled storage.
                if (data.ammo.get() == 0 && !data.useBackpackAmmo()) data.reloadAmmo(vehicle);
                data.backupAmmoCount.set(data.countBackupAmmo(vehicle));
            });
        }
        // The marker is written only after all the steps above succeed, so an exception leaves the
        // vehicle to be provisioned again.
        vehicle.getPersistentData().m_128405_(PROVISIONED, 2);
    }
}
