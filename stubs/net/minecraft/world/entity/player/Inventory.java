// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 hotbar), then armour 36-39 (feet to head), then offhand 40. */
public class Inventory implements Container {
    /** items, armor, offhand, selected, player */
    public final List<ItemStack> f_35974_ = Arrays.asList(filled(36));
    public final List<ItemStack> f_35975_ = Arrays.asList(filled(4));
    public final List<ItemStack> f_35976_ = Arrays.asList(filled(1));
    public int f_35977_;
    public final Player f_35978_;
    private final List<List<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    public Inventory(Player player) { this.f_35978_ = player; }

    private static ItemStack[] filled(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return stacks;
    }


    /** pickSlot: the main-inventory slot's stack and the held one change places (the pick-item packet). */
    public void m_36038_(int slot) {
        // The game first moves the selection to a suitable hotbar slot; this stub swaps with the
        // current selection.
        ItemStack held = m_36056_();
        f_35974_.set(f_35977_, f_35974_.get(slot));
        f_35974_.set(slot, held);
    }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    @Override
    public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    @Override
    public ItemStack m_8020_(int slot) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) {
                // Null becomes EMPTY here; the game's non-null lists reject null.
                list.set(slot, stack == null ? ItemStack.f_41583_ : stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public void m_6211_() {
        for (List<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
    }

    /** add: fills matching stacks, then free main slots; true when anything was taken. */
    public boolean m_36054_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        int before = stack.m_41613_();
        // The game tops up the selected slot and the offhand first; this stub fills matching main
        // slots in index order and never the offhand.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack held = f_35974_.get(i);
            if (held.m_41619_() || !ItemStack.m_150942_(held, stack)) continue;
            int room = Math.min(held.m_41741_(), 64) - held.m_41613_();
            if (room <= 0) continue;
            int moved = Math.min(room, stack.m_41613_());
            held.m_41769_(moved);
            stack.m_41774_(moved);
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (!f_35974_.get(i).m_41619_()) continue;
            int moved = Math.min(stack.m_41741_(), stack.m_41613_());
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(moved);
            f_35974_.set(i, placed);
            stack.m_41774_(moved);
        }
        if (stack.m_41613_() > 0 && f_35978_ != null && f_35978_.m_150110_().f_35937_) stack.m_41764_(0);
        return stack.m_41619_() || stack.m_41613_() < before;
    }


    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < f_35974_.size(); i++) addSlot(list, i, f_35974_.get(i));
        for (int i = 0; i < f_35975_.size(); i++) addSlot(list, 100 + i, f_35975_.get(i));
        for (int i = 0; i < f_35976_.size(); i++) addSlot(list, 150 + i, f_35976_.get(i));
        return list;
    }

    private static void addSlot(ListTag list, int slot, ItemStack stack) {
        if (stack.m_41619_()) return;
        CompoundTag tag = new CompoundTag();
        // The game stores Slot as a byte; this stub writes and reads it as an int.
        tag.m_128405_("Slot", slot);
        stack.m_41739_(tag);
        list.add(tag);
    }

    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128451_("Slot");
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + f_35976_.size()) f_35976_.set(slot - 150, stack);
        }
    }
}
