/*
 * Registers a single-stack radio item, adds it to a creative tab and manages the radio in player
 * inventories. include appends a radio to a squad leader's organized gear. has scans every
 * inventory slot. reconcile keeps exactly one radio for players who should have it and removes
 * radios from everyone else. register must run on the mod bus before ITEM.get() is used.
 */
package dev.warfare;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Single-stack squad radio item and the rules for keeping it in a player's inventory. */
public final class MilitaryRadio {
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "warfare");

    public static final RegistryObject<Item> ITEM = ITEMS.register("military_radio", () ->
            new Item(new Item.Properties().m_41487_(1)));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // The radio is added only to the creative tab whose key matches
            // CreativeModeTabs.f_256869_.
            if (event.getTabKey().equals(CreativeModeTabs.f_256869_)) event.accept(ITEM);
        });
    }

    /**
     * Players who are not leaders get the base object back unchanged. Leaders get new lists with
     * the radio and the "squad-radio" role added at the same end position, so items and roles stay
     * index-aligned.
     */
    static Gear.Organized include(Gear.Organized base, boolean squadLeader) {
        if (!squadLeader) return base;
        ArrayList<ItemStack> items = new ArrayList<>(base.items());
        ArrayList<String> roles = new ArrayList<>(base.roles());
        items.add(new ItemStack(ITEM.get()));
        roles.add("squad-radio");
        return new Gear.Organized(List.copyOf(items), List.copyOf(roles));
    }

    static boolean has(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        // The scan stops at the first slot that holds a radio.
        for (int slot = 0; slot < inv.m_6643_(); slot++) if (inv.m_8020_(slot).m_150930_(ITEM.get())) return true;
        return false;
    }

    /** Keeps exactly one radio with a count of one when requested, and removes all radios otherwise. */
    static void reconcile(ServerPlayer player, boolean requested) {
        int retained = 0; boolean changed = false; Inventory inv = player.m_150109_();
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            ItemStack stack = inv.m_8020_(slot);
            if (!stack.m_150930_(ITEM.get())) continue;
            // For example, with radios in slots 3 and 7 and requested true, slot 3 is kept with
            // its count forced to 1 and slot 7 is emptied; with requested false, both are emptied.
            if (!requested || retained > 0) { inv.m_6836_(slot, ItemStack.f_41583_); changed = true; }
            else { retained++; if (stack.m_41613_() != 1) { stack.m_41764_(1); changed = true; } }
        }
        // A new radio is inserted only when none was kept and the m_6084_ check passes; changed
        // then follows whether the insertion succeeded.
        if (requested && retained == 0 && player.m_6084_()) {
            changed = inv.m_36054_(new ItemStack(ITEM.get()));
            if (!changed && !player.getPersistentData().m_128471_("WarfareRadioSpaceWarning")) {
                player.getPersistentData().m_128379_("WarfareRadioSpaceWarning", true);
                player.m_213846_(Messages.warning("Free one inventory slot to receive your squad radio."));
            }
        }
        // The flag is cleared once a radio is present or no longer wanted, so a later shortage
        // warns again.
        if (!requested || has(player)) player.getPersistentData().m_128473_("WarfareRadioSpaceWarning");
        // The inventory and menu are refreshed only when a slot actually changed.
        if (changed) { inv.m_6596_(); player.f_36096_.m_38946_(); }
    }

    private MilitaryRadio() {}
}
