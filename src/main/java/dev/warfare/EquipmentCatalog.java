/*
 * Index-based tables of loadout choices: utilities and melee weapons with display names and issue
 * counts, and patches as two arrays that match by position. A loadout stores indexes into these
 * tables, which valid checks against each table's length, and normalizeUtility maps an unset
 * utility index to a default. Index 0 of each table is the empty choice.
 */
package dev.warfare;

public final class EquipmentCatalog {
    /**
     * One choice: the item id (empty for "None"), the name shown to players, and how many are
     * issued.
     */
    public record Entry(String id, String name, int count) {
    }

    /**
     * Index 0 is "None", so 11 entries give valid picked indexes 1 to 10.
     */
    public static final Entry[] UTILITIES = {
            new Entry("", "None", 0),
            new Entry("hand_grenade", "Frag grenades", 2),
            new Entry("rgo_grenade", "RGO grenades", 2),
            new Entry("m18_smoke_grenade", "Smoke grenades", 2),
            new Entry("claymore_mine", "Claymores", 2),
            new Entry("blu_43_mine", "Anti-personnel mines", 3),
            new Entry("barbed_wire", "Barbed wire", 8),
            new Entry("c4_bomb", "C4 charges", 2),
            new Entry("lunge_mine", "Lunge mine", 1),
            new Entry("sandbag", "Sandbags", 8),
            new Entry("armor_plate", "Armour plates", 4)
    };
    /**
     * Unlike the other ids, the crowbar and baton ids carry the "warfare:" namespace.
     */
    public static final Entry[] MELEE = {
            new Entry("", "None", 0),
            new Entry("knife", "Knife", 1),
            new Entry("hammer", "Hammer", 1),
            new Entry("steel_hammer", "Steel hammer", 1),
            new Entry("diamond_hammer", "Diamond hammer", 1),
            new Entry("cemented_carbide_hammer", "Carbide hammer", 1),
            new Entry("netherite_hammer", "Netherite hammer", 1),
            new Entry("golden_hammer", "Golden hammer", 1),
            new Entry("warfare:crowbar", "Repair crowbar", 1),
            new Entry("warfare:baton", "Baton", 1)
    };
    /**
     * Matches PATCH_NAMES by index, 29 entries each, so an insert or removal must be made at the
     * same position in both arrays.
     */
    public static final String[] PATCH_IDS = {
            "",
            "american_flag_patch",
            "austrian_flag_patch",
            "battle_scarred_patch",
            "belgian_flag_patch",
            "belorussian_flag_patch",
            "british_flag_patch",
            "centurion_patch",
            "chinese_flag_patch",
            "covenant_patch",
            "crimson_patch",
            "crown_patch",
            "egyptian_flag_patch",
            "french_flag_patch",
            "german_flag_patch",
            "italian_flag_patch",
            "japanese_flag_patch",
            "kill_joy_patch",
            "new_york_patch",
            "omicron_patch",
            "operative_patch",
            "pakistani_flag_patch",
            "polish_flag_patch",
            "praetorian_patch",
            "russian_flag_patch",
            "stalwart_patch",
            "titan_ii_patch",
            "titan_patch",
            "urban_american_flag_patch"

    };
    /**
     * Display names for PATCH_IDS at the same index.
     */
    public static final String[] PATCH_NAMES = {
            "No patch",
            "American Flag Patch",
            "Austrian Flag Patch",
            "Battle-Scarred Patch (CS2)",
            "Belgian Flag Patch",
            "Belorussian Flag Patch",
            "British Flag Patch",
            "Centurion Patch",
            "Chinese Flag Patch",
            "Covenant Patch",
            "Crimson Patch",
            "Crown Patch (CS2)",
            "Egyptian Flag Patch",
            "French Flag Patch",
            "German Flag Patch",
            "Italian Flag Patch",
            "Japanese Flag Patch",
            "Kill Joy Patch (CS2)",
            "27th Infantry Patch",
            "Omicron Patch",
            "Operative Patch",
            "Pakistani Flag Patch",
            "Polish Flag Patch",
            "Praetorian Patch",
            "Russian Flag Patch",
            "Stalwart Patch",
            "Titan Patch II (CS2)",
            "Titan Patch (CS2)",
            "Urban American Flag Patch"

    };

    public static int normalizeUtility(int utility, boolean secondary) {
        // Index 0 and index 11, one past the last utility, are replaced by a default: 3 for the
        // secondary slot and 1 for the primary, so 11 with secondary true gives 3. Every other
        // value, including negatives, is returned unchanged.
        return utility != 0 && utility != UTILITIES.length ? utility : (secondary ? 3 : 1);
    }

    public static boolean valid(Database.Loadout loadout) {
        // Both utility slots must hold a real item from 1 to 10 and can't be "None", while melee
        // and patch may be 0, meaning no item.
        return loadout.utility() > 0 && loadout.utility() < UTILITIES.length
                && loadout.secondaryUtility() > 0 && loadout.secondaryUtility() < UTILITIES.length
                && loadout.melee() >= 0 && loadout.melee() < MELEE.length
                && loadout.patch() >= 0 && loadout.patch() < PATCH_IDS.length;
    }

    private EquipmentCatalog() {
    }
}
