package dev.warfare;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A player's saved inventory arrangement per loadout: kit role (e.g. "primary", "primary-ammo.0")
 * to layout index. Indexes 0..8 are the hotbar, 9..35 the main inventory and 36 the off hand.
 */
final class InventoryLayout {
    /**
     * Layout indexes 0..36; index 36 is mapped to the off hand by inventorySlot.
     */
    static final int SIZE = 37;
    private static final int OFFHAND_SLOT = 40;

    /**
     * One layout index per kit item, -1 for an empty item or one that finds no room. Saved
     * positions come first; every other item keeps its kit position (item i at index i) when free,
     * else takes the first free inventory index. The off hand is only used when saved.
     */
    static int[] plan(List<String> roles, List<Boolean> present, Map<String, Integer> saved) {
        if (roles.size() != present.size()) throw new IllegalArgumentException("Kit roles and items differ");
        int[] slots = new int[roles.size()];
        Arrays.fill(slots, -1);
        boolean[] used = new boolean[SIZE];
        for (int i = 0; i < slots.length; i++) {
            Integer index = saved.get(roles.get(i));
            // An out-of-range or already taken saved index is ignored. When two roles share one,
            // the earlier role in kit order keeps it. Absent items never claim a slot.
            if (present.get(i) && index != null && index >= 0 && index < SIZE && !used[index]) {
                slots[i] = index;
                used[index] = true;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (!present.get(i) || slots[i] >= 0) continue;
            // The kit position is tried only below 36, so the off hand is never a fallback.
            int index = i < SIZE - 1 && !used[i] ? i : -1;
            // The scan stops at the first free index, because index is then no longer negative. It
            // also skips 36.
            for (int free = 0; index < 0 && free < SIZE - 1; free++) if (!used[free]) index = free;
            // With all 36 inventory indexes taken, the item stays at -1.
            if (index < 0) continue;
            slots[i] = index;
            used[index] = true;
        }
        return slots;
    }

    /** The vanilla inventory slot for a layout index: 0..35 as they are, 36 the off hand (40). */
    static int inventorySlot(int index) {
        if (index < 0 || index >= SIZE) throw new IllegalArgumentException("Invalid inventory layout slot");
        // For example, index 8 gives slot 8 and index 36 gives slot 40.
        return index == SIZE - 1 ? OFFHAND_SLOT : index;
    }

    /** The saved layout updated with new positions; an old role whose index is now taken is dropped. */
    static Map<String, Integer> merge(Map<String, Integer> existing, Map<String, Integer> update) {
        var merged = new LinkedHashMap<String, Integer>();
        for (var entry : existing.entrySet())
            if (!update.containsKey(entry.getKey()) && !update.containsValue(entry.getValue())) merged.put(entry.getKey(), entry.getValue());
        merged.putAll(update);
        // This throws when the update itself breaks the rules, for example two roles on one index.
        validate(merged);
        return merged;
    }

    /** Roles 1..64 printable characters, indexes 0..36, no index used twice. */
    static void validate(Map<String, Integer> layout) {
        // More than 37 entries cannot all have distinct indexes, so they are rejected early.
        if (layout == null || layout.size() > SIZE) throw new IllegalArgumentException("Invalid inventory layout");
        var indexes = new HashSet<Integer>();
        for (var entry : layout.entrySet()) {
            String role = entry.getKey();
            Integer index = entry.getValue();
            // A false return from indexes.add marks a repeated index.
            if (role == null || role.isBlank() || role.length() > 64 || role.chars().anyMatch(Character::isISOControl)
                    || index == null || index < 0 || index >= SIZE || !indexes.add(index))
                throw new IllegalArgumentException("Invalid inventory layout");
        }
    }

    private InventoryLayout() {
    }
}
