/*
 * Builds, once at class load, a read-only snapshot of the default unlock rules: weapon prices,
 * attachment prices per slot, which attachments each weapon accepts, and patch challenges. It
 * reads the default formulas in ProgressionCatalog and ProgressionRules rather than the active
 * rules. catalog returns the same immutable map on every call.
 */
package dev.warfare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Static catalog of default weapon, attachment and patch unlock requirements. */
public final class ProgressionAdmin {
    private static final Map<String, Object> CATALOG = build();

    private ProgressionAdmin() {
    }

    public static Map<String, Object> catalog() {
        return CATALOG;
    }

    private static Map<String, Object> build() {
        List<Map<String, Object>> weapons = new ArrayList<>();
        Map<String, List<String>> compatibility = new LinkedHashMap<>();
        for (int weapon = 0; weapon < LoadoutCatalog.WEAPONS.length; weapon++) {
            LoadoutCatalog.Weapon type = LoadoutCatalog.WEAPONS[weapon];
            ProgressionCatalog.Requirement requirement = ProgressionCatalog.defaultWeapon(weapon);
            // kills is always 0 here because default weapon requirements carry no kill count;
            // starter weapons show cost 0 and level 1.
            weapons.add(Map.of("id", weapon, "name", type.name(), "starter", ProgressionCatalog.STARTERS.contains(weapon),
                    "cost", requirement.cost(), "level", requirement.level(), "kills", 0));
            List<String> keys = new ArrayList<>();
            for (int slot = 0; slot < ProgressionCatalog.ATTACHMENTS.length; slot++) {
                for (int index = 0; index < ProgressionCatalog.ATTACHMENTS[slot].length; index++) {
                    // Keys are slot:index without the gun prefix, unlike ProgressionCatalog.key,
                    // because the map is already grouped by the weapon id string.
                    if (LoadoutCatalog.supports(weapon, ProgressionCatalog.ATTACHMENTS[slot][index])) keys.add(slot + ":" + index);
                }
            }
            compatibility.put(Integer.toString(weapon), List.copyOf(keys));
        }
        String[][] attachmentNames = {LoadoutCatalog.OPTIC_NAMES, LoadoutCatalog.MUZZLE_NAMES, LoadoutCatalog.GRIP_NAMES,
                LoadoutCatalog.LASER_NAMES, LoadoutCatalog.MAGAZINE_NAMES};
        List<List<Map<String, Object>>> attachments = new ArrayList<>();
        for (int slot = 0; slot < attachmentNames.length; slot++) {
            List<Map<String, Object>> options = new ArrayList<>();
            // Indexes ProgressionCatalog.ATTACHMENTS with the bounds of the name list, so each
            // name array must be no longer than its matching id array.
            for (int index = 0; index < attachmentNames[slot].length; index++) {
                // Price each attachment against the first weapon that accepts it; skip ones no weapon accepts.
                int compatibleGun = 0;
                while (compatibleGun < LoadoutCatalog.WEAPONS.length
                        && !LoadoutCatalog.supports(compatibleGun, ProgressionCatalog.ATTACHMENTS[slot][index])) compatibleGun++;
                // Skipped attachments leave gaps, so each entry keeps its own id; for example, if
                // index 2 fits no weapon, the slot lists ids 0, 1 and 3.
                if (compatibleGun == LoadoutCatalog.WEAPONS.length) continue;
                // The default price depends only on slot, index and attachment id, so any
                // compatible gun gives the same numbers; the gun is needed only to pass the fit
                // check.
                ProgressionCatalog.Requirement requirement = ProgressionCatalog.defaultAttachmentPrice(compatibleGun, slot, index);
                options.add(Map.of("id", index, "name", attachmentNames[slot][index], "cost", requirement.cost(),
                        "level", requirement.level(), "kills", requirement.kills()));
            }
            attachments.add(List.copyOf(options));
        }
        List<Map<String, Object>> patches = new ArrayList<>();
        for (int patch = 0; patch < EquipmentCatalog.PATCH_IDS.length; patch++) {
            ProgressionRules.Challenge challenge = ProgressionRules.defaultPatch(patch);
            patches.add(Map.of("id", patch, "name", EquipmentCatalog.PATCH_NAMES[patch], "kills", challenge.kills(),
                    "headshots", challenge.headshots(), "vehicles", challenge.vehicles(), "minutes", challenge.seconds() / 60));
        }
        // Map.of and Map.copyOf give no iteration order, so the weapon-ordered compatibility map
        // loses its insertion order here; Map.of also rejects null values such as a missing name.
        return Map.of("weapons", List.copyOf(weapons), "attachments", List.copyOf(attachments),
                "compatibility", Map.copyOf(compatibility), "patches", List.copyOf(patches));
    }
}
