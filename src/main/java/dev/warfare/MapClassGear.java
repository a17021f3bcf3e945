/*
 * Maps each soldier class to the armour set it is issued, stored as indexes into the parallel
 * helmet and vest tables. parse turns a JSON array from the map settings into a record, rejecting
 * fractional or out-of-range values, and the constructor copies the list and checks it has one
 * entry per class; armor reads a class's set and options lists the sets for the admin panel.
 */
package dev.warfare;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Issued armour set per soldier class (index into LoadoutCatalog.HELMETS and VESTS, which run in
 * parallel), in ClassRules order.
 */
record MapClassGear(List<Integer> armorSets) {
    /**
     * Every class gets set 0, the first helmet and vest.
     */
    static final MapClassGear DEFAULT = new MapClassGear(List.of(0, 0, 0, 0));

    MapClassGear {
        armorSets = List.copyOf(armorSets);
        if (armorSets.size() != ClassRules.NAMES.length) throw new IllegalArgumentException("One armour set per class required");
    }

    int armor(int classId) {
        if (!ClassRules.valid(classId)) throw new IllegalArgumentException("Unknown class");
        return armorSets.get(classId);
    }

    /**
     * The shorter table bounds the count, so every valid set has both pieces; with one entry each,
     * only 0 passes.
     */
    static int sets() {
        return Math.min(LoadoutCatalog.HELMETS.length, LoadoutCatalog.VESTS.length);
    }

    static MapClassGear parse(JsonArray armorSets) {
        if (armorSets == null || armorSets.size() != ClassRules.NAMES.length) throw new IllegalArgumentException("One armour set per class required");
        List<Integer> sets = new ArrayList<>();
        for (var element : armorSets) {
            // intValueExact throws on a value like 1.5 instead of truncating it.
            int set = element.getAsBigDecimal().intValueExact();
            if (set < 0 || set >= sets()) throw new IllegalArgumentException("Unknown armour set");
            sets.add(set);
        }
        return new MapClassGear(sets);
    }

    /** The armour sets an admin can choose from. */
    static List<Map<String, Object>> options() {
        List<Map<String, Object>> options = new ArrayList<>();
        for (int set = 0; set < sets(); set++) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("id", set);
            option.put("helmet", LoadoutCatalog.HELMETS[set]);
            option.put("vest", LoadoutCatalog.VESTS[set]);
            options.add(option);
        }
        return options;
    }
}
