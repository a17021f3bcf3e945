/*
 * Holds the starter weapons, the attachment id table and the formulas for default unlock prices,
 * and checks loadouts against a player's ProgressionData. Lookups through weapon and
 * attachmentPrice go to the active ProgressionRules, while the default methods compute the
 * baseline from catalog position and attachment id. sanitize downgrades a loadout to what the
 * player owns, whereas require throws on the first locked or invalid part.
 */
package dev.warfare;

import java.util.Set;

/**
 * Unlock requirements for weapons and their attachments.
 */
public final class ProgressionCatalog {
    public record Requirement(int cost, int level, int kills) {
    }

    /**
     * Starter ids are free and always owned; 24 and 43 are the fallback primary and sidearm that
     * sanitize uses.
     */
    public static final Set<Integer> STARTERS = Set.of(24, 18, 38, 12, 41, 46, 37, 43, 49);
    public static final int PRIMARY_STARTER = 24;
    public static final int SIDEARM_STARTER = 43;
    /**
     * Row order fixes the slot numbers as 0 optics, 1 muzzles, 2 grips, 3 lasers and 4 magazines,
     * which the tier switch and the attachment keys rely on.
     */
    public static final String[][] ATTACHMENTS = {LoadoutCatalog.OPTICS, LoadoutCatalog.MUZZLES, LoadoutCatalog.GRIPS,
            LoadoutCatalog.LASERS, LoadoutCatalog.MAGAZINES};
    private ProgressionCatalog() {
    }

    /** Returns weapon 50 when {@code unlockedLauncher} is set, otherwise weapon 49. */
    public static int classLauncher(boolean unlockedLauncher) {
        return unlockedLauncher ? 50 : 49;
    }

    /**
     * Range check only: throws for ids outside the weapon table and returns nothing.
     */
    public static void gun(int id) {
        if (id < 0 || id >= LoadoutCatalog.WEAPONS.length) throw new IllegalArgumentException("Unknown weapon");
    }

    public static int gunId(String wire) {
        // Linear scan over wire ids; returns -1 when none matches.
        for (int index = 0; index < LoadoutCatalog.WEAPONS.length; index++) if (LoadoutCatalog.WEAPONS[index].id().equals(wire)) return index;
        return -1;
    }

    public static Requirement weapon(int id) {
        return ProgressionRules.active().weapon(id);
    }

    public static Requirement defaultWeapon(int id) {
        gun(id);
        if (STARTERS.contains(id)) return new Requirement(0, 1, 0);
        String category = LoadoutCatalog.WEAPONS[id].category();
        int rank = 0;
        // Rank counts the non-starter weapons of the same category up to and including this id, so
        // the first paid weapon of a category has rank 1.
        for (int index = 0; index <= id; index++) {
            if (!STARTERS.contains(index) && LoadoutCatalog.WEAPONS[index].category().equals(category)) rank++;
        }
        int baseCost = category.equals("PISTOL") ? 250
                : category.equals("MG") || category.equals("SNIPER") ? 700
                : category.equals("LAUNCHER") ? 900 : 400;
        // For example, the second paid pistol has rank 2, so it costs 250 + 400 = 650 at level 6;
        // the level stops at 35 from rank 17 on.
        return new Requirement(baseCost + rank * 200, Math.min(35, 2 + rank * 2), 0);
    }

    public static String attachment(int gun, int slot, int index) {
        gun(gun);
        // Validates gun, slot and index, then whether the attachment fits the weapon, throwing
        // IllegalArgumentException for each failure.
        if (slot < 0 || slot >= ATTACHMENTS.length || index < 0 || index >= ATTACHMENTS[slot].length) {
            throw new IllegalArgumentException("Unknown attachment");
        }
        String id = ATTACHMENTS[slot][index];
        if (!LoadoutCatalog.supports(gun, id)) throw new IllegalArgumentException("Attachment does not fit this weapon");
        return id;
    }

    public static Requirement attachmentPrice(int gun, int slot, int index) {
        return ProgressionRules.active().attachment(gun, slot, index);
    }

    public static Requirement defaultAttachmentPrice(int gun, int slot, int index) {
        String id = attachment(gun, slot, index);
        // Index 0 is the stock option in every slot and is always free.
        if (index == 0) return new Requirement(0, 1, 0);
        // The tier comes from substrings of the id; magazines, in the default branch, go by a _2
        // or _3 suffix, and every grip is tier 2.
        int tier = switch (slot) {
            case 0 -> id.contains("8x") || id.contains("mk5hd") || id.contains("vudu") || id.contains("lpvo") ? 3
                    : id.contains("scope_") ? 2 : 1;
            case 1 -> id.contains("silencer") ? 3 : id.contains("compensator") ? 2 : 1;
            case 2 -> 2;
            case 3 -> id.contains("peq15") || id.contains("lopro") ? 2 : 1;
            default -> id.endsWith("_3") ? 3 : id.endsWith("_2") ? 2 : 1;
        };
        // Cost is 100 plus 100 per tier, with 100 more for optics, and kills are 5 per tier plus
        // 5; a tier 3 optic costs 500 and needs 20 kills, while a tier 1 muzzle costs 200 and
        // needs 10.
        return new Requirement(100 + tier * 100 + (slot == 0 ? 100 : 0), 1, tier * 5 + 5);
    }

    public static String key(int gun, int slot, int index) {
        // This gun:slot:index form is what ProgressionData stores and validates.
        return gun + ":" + slot + ":" + index;
    }

    /** Replaces invalid or locked selections with the starter weapons, stock attachments and no patch. */
    public static Database.Loadout sanitize(Database.Loadout loadout, ProgressionData data) {
        // An invalid loadout is replaced whole by the starters with no patch before any ownership
        // check.
        Database.Loadout safe = LoadoutCatalog.valid(loadout) ? loadout : new Database.Loadout(PRIMARY_STARTER, SIDEARM_STARTER, 0);
        if (!data.gun(safe.primary())) safe = safe.withWeapon(true, PRIMARY_STARTER);
        if (!data.gun(safe.secondary())) safe = safe.withWeapon(false, SIDEARM_STARTER);
        // Attachments are checked after the weapon swaps, so they are judged against the gun that
        // will actually be kept.
        for (boolean primary : new boolean[]{true, false}) {
            int gun = primary ? safe.primary() : safe.secondary();
            for (int slot = 0; slot < ATTACHMENTS.length; slot++) {
                if (!data.attachment(gun, slot, safe.attachment(primary, slot))) {
                    safe = safe.withAttachment(primary, slot, 0);
                }
            }
        }
        // Keeps utility, secondary utility and melee, and only clears the patch to 0, which is
        // always owned.
        if (!data.patch(safe.patch())) safe = Database.extras(safe, safe.utility(), safe.secondaryUtility(), safe.melee(), 0);
        return safe;
    }

    /** Rejects loadouts that are invalid or use anything still locked. */
    public static void require(Database.Loadout loadout, ProgressionData data) {
        // Checks stop at the first failure, in this order: validity, patch, primary and its
        // attachments, then secondary and its attachments.
        if (!LoadoutCatalog.valid(loadout)) throw new IllegalArgumentException("Invalid loadout");
        if (!data.patch(loadout.patch())) throw new IllegalArgumentException("Complete this patch challenge first");
        for (boolean primary : new boolean[]{true, false}) {
            int gun = primary ? loadout.primary() : loadout.secondary();
            if (!data.gun(gun)) throw new IllegalArgumentException("Unlock " + LoadoutCatalog.WEAPONS[gun].name() + " first");
            for (int slot = 0; slot < ATTACHMENTS.length; slot++) {
                if (!data.attachment(gun, slot, loadout.attachment(primary, slot))) {
                    throw new IllegalArgumentException("Unlock the selected attachment for " + LoadoutCatalog.WEAPONS[gun].name() + " first");
                }
            }
        }
    }
}
