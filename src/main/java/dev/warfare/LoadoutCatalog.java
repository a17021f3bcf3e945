package dev.warfare;

import java.util.Locale;
import java.util.random.RandomGenerator;
import java.util.stream.IntStream;

/**
 * The TacZ weapons, attachments, issued armour and medical kits a loadout picks from. Indices are
 * stored in the database and sent over the network, so entries are only ever appended.
 */
public final class LoadoutCatalog {
    /**
     * {@code slots} names the attachment kinds the gun takes, one letter each: O optic, M muzzle,
     * G grip, L laser, X extended magazine.
     */
    public record Weapon(String id, String name, String category, String ammo, int magazine, String slots) {
    }

    // Positions the code fixes: Database's default loadout is 0 + 2 (rifle and pistol);
    // ProgressionCatalog's starters are 12, 18, 24 (primary), 37, 38, 41, 43 (sidearm), 46 and 49;
    // 49 is the launcher a Heavy carries until it owns 50, the RPG only a Heavy may pick.
    public static final Weapon[] WEAPONS = {
            new Weapon("tacz:ak47", "AK-47", "RIFLE", "tacz:762x39", 30, "OMGX"),
            new Weapon("tacz:m4a1", "M4A1", "RIFLE", "tacz:556x45", 30, "OMGLX"),
            new Weapon("tacz:glock_17", "Glock 17", "PISTOL", "tacz:9mm", 17, "OMLX"),
            new Weapon("tacz:hk416d", "HK416D", "RIFLE", "tacz:556x45", 30, "OMGLX"),
            new Weapon("tacz:scar_l", "SCAR-L", "RIFLE", "tacz:556x45", 30, "OMGLX"),
            new Weapon("tacz:scar_h", "SCAR-H", "RIFLE", "tacz:308", 20, "OMGLX"),
            new Weapon("tacz:aug", "AUG", "RIFLE", "tacz:556x45", 30, "OMGLX"),
            new Weapon("tacz:g36k", "G36K", "RIFLE", "tacz:556x45", 30, "OMGLX"),
            new Weapon("tacz:qbz_95", "QBZ-95", "RIFLE", "tacz:58x42", 30, "OMGLX"),
            new Weapon("tacz:qbz_191", "QBZ-191", "RIFLE", "tacz:58x42", 30, "OMGLX"),
            new Weapon("tacz:m16a4", "M16A4", "RIFLE", "tacz:556x45", 30, "OMGLX"),
            new Weapon("tacz:fn_fal", "FN FAL", "RIFLE", "tacz:308", 20, "OMGLX"),
            new Weapon("tacz:m700", "M700", "SNIPER", "tacz:30_06", 5, "OMX"),
            new Weapon("tacz:hk_g3", "HK G3", "RIFLE", "tacz:308", 20, "OMGLX"),
            new Weapon("tacz:ai_awp", "AI AWP", "SNIPER", "tacz:338", 5, "OMX"),
            new Weapon("tacz:m95", "M95", "SNIPER", "tacz:50bmg", 5, "OMX"),
            new Weapon("tacz:m107", "M107", "SNIPER", "tacz:50bmg", 10, "OMX"),
            new Weapon("tacz:mk14", "MK14 EBR", "SNIPER", "tacz:308", 20, "OMGLX"),
            new Weapon("tacz:hk_mp5a5", "MP5A5", "SMG", "tacz:9mm", 30, "OMGLX"),
            new Weapon("tacz:ump45", "UMP45", "SMG", "tacz:45acp", 25, "OMGLX"),
            new Weapon("tacz:uzi", "Uzi", "SMG", "tacz:9mm", 32, "OMX"),
            new Weapon("tacz:vector45", "Vector", "SMG", "tacz:45acp", 25, "OMGLX"),
            new Weapon("tacz:p90", "P90", "SMG", "tacz:57x28", 50, "OMLX"),
            new Weapon("tacz:spr15hb", "SPR15HB", "SNIPER", "tacz:556x45", 20, "OMGLX"),
            new Weapon("tacz:m16a1", "M16A1", "RIFLE", "tacz:556x45", 20, "OMX"),
            new Weapon("tacz:type_81", "Type 81", "RIFLE", "tacz:762x39", 30, "OMGX"),
            new Weapon("tacz:sks_tactical", "SKS Tactical", "RIFLE", "tacz:762x39", 10, "OMGLX"),
            new Weapon("tacz:m249", "M249", "MG", "tacz:556x45", 100, "OMGLX"),
            new Weapon("tacz:fn_evolys", "FN EVOLYS", "MG", "tacz:556x45", 100, "OMGLX"),
            new Weapon("tacz:minigun", "Minigun", "MG", "tacz:308", 200, ""),
            new Weapon("tacz:aa12", "AA-12", "SHOTGUN", "tacz:12g", 8, "OLX"),
            new Weapon("tacz:db_short", "Sawed-off Double Barrel", "SHOTGUN", "tacz:12g", 2, ""),
            new Weapon("tacz:db_long", "Double Barrel", "SHOTGUN", "tacz:12g", 2, ""),
            new Weapon("tacz:spas_12", "SPAS-12", "SHOTGUN", "tacz:12g", 8, "OL"),
            new Weapon("tacz:m1014", "M1014", "SHOTGUN", "tacz:12g", 7, "OGL"),
            new Weapon("tacz:hk_mp7", "MP7", "SMG", "tacz:46x30", 40, "OMGLX"),
            new Weapon("tacz:ak12", "AK-12", "RIFLE", "tacz:545x39", 30, "OMGLX"),
            new Weapon("tacz:springfield1873", "Springfield 1873", "SNIPER", "tacz:45_70", 1, ""),
            new Weapon("tacz:m870", "M870", "SHOTGUN", "tacz:12g", 6, "OL"),
            new Weapon("tacz:m60", "M60", "MG", "tacz:308", 100, "OGX"),
            new Weapon("tacz:m24", "M24", "SNIPER", "tacz:308", 5, "OMX"),
            new Weapon("tacz:rpk", "RPK", "MG", "tacz:762x39", 75, "OMGX"),
            new Weapon("tacz:p320", "P320", "PISTOL", "tacz:45acp", 10, "OMLX"),
            new Weapon("tacz:m1911", "M1911", "PISTOL", "tacz:45acp", 7, "OMLX"),
            new Weapon("tacz:deagle", "Desert Eagle", "PISTOL", "tacz:50ae", 7, "OLX"),
            new Weapon("tacz:b93r", "B93R", "PISTOL", "tacz:9mm", 20, "OMLX"),
            new Weapon("tacz:cz75", "CZ75", "PISTOL", "tacz:9mm", 16, "OMLX"),
            new Weapon("tacz:deagle_golden", "Golden Desert Eagle", "PISTOL", "tacz:50ae", 7, "OLX"),
            new Weapon("tacz:timeless50", "Timeless 50", "PISTOL", "tacz:50ae", 7, "OLX"),
            new Weapon("tacz:m320", "M320", "LAUNCHER", "tacz:40mm", 1, ""),
            new Weapon("tacz:rpg7", "RPG-7", "LAUNCHER", "tacz:rpg_rocket", 1, "")
    };

    /** Primary weapon pages in the loadout menu; each matches a weapon category. */
    public static final String[] PRIMARY_CATEGORIES = {"Rifle", "SMG", "Shotgun", "Sniper", "MG", "Launcher"};
    /**
     * This is built during class initialisation from WEAPONS, so it must stay declared after
     * WEAPONS. It lists pistol indices in ascending order.
     */
    public static final int[] SECONDARIES = indices("PISTOL");

    // Attachment tables: index 0 is the factory configuration. The order of the five tables is the
    // slot order of Database.Loadout.attachment (optic, muzzle, grip, laser, magazine).
    public static final String[] OPTICS = {"", "tacz:sight_rmr_dot", "tacz:sight_sro_dot", "tacz:sight_exp3_dot",
            "tacz:sight_uh1_dot", "tacz:scope_acog_ta31", "tacz:scope_elcan_4x", "tacz:scope_vudu",
            "tacz:scope_lpvo_1_6", "tacz:scope_standard_8x", "tacz:scope_mk5hd"};
    /**
     * Each *_NAMES table is parallel to its id table and must keep the same length and order.
     */
    public static final String[] OPTIC_NAMES = {"Iron sights", "RMR red dot", "SRO red dot", "EXPS3 holographic",
            "UH-1 holographic", "ACOG 4x", "ELCAN 4x", "Vudu 1-6x", "LPVO 1-6x", "8x scope", "Mark 5HD"};
    public static final String[] MUZZLES = {"", "tacz:muzzle_brake_cthulhu", "tacz:muzzle_compensator_trident",
            "tacz:muzzle_silencer_ptilopsis", "tacz:muzzle_silencer_mirage", "tacz:muzzle_silencer_vulture"};
    public static final String[] MUZZLE_NAMES = {"Factory muzzle", "Cthulhu muzzle brake", "Trident compensator",
            "Ptilopsis suppressor", "Mirage suppressor", "Vulture suppressor"};
    public static final String[] GRIPS = {"", "tacz:grip_magpul_afg_2", "tacz:grip_rk0"};
    public static final String[] GRIP_NAMES = {"No grip", "AFG angled grip", "RK0 vertical grip"};
    public static final String[] LASERS = {"", "tacz:laser_compact", "tacz:laser_lopro", "tacz:laser_peq15"};
    public static final String[] LASER_NAMES = {"No laser", "Compact laser", "LoPro laser", "PEQ-15"};
    public static final String[] MAGAZINES = {"", "tacz:extended_mag_1", "tacz:extended_mag_2", "tacz:extended_mag_3"};
    public static final String[] MAGAZINE_NAMES = {"Standard magazine", "Extended magazine I",
            "Extended magazine II", "Extended magazine III"};

    /**
     * TABLES, SLOT_LETTERS and FITS share one slot order. The slot number passed to
     * loadout.attachment indexes all three.
     */
    private static final String[][] TABLES = {OPTICS, MUZZLES, GRIPS, LASERS, MAGAZINES};
    /**
     * The letter at a slot's position is what a weapon's slots string must contain to take that
     * attachment kind.
     */
    private static final String SLOT_LETTERS = "OMGLX";
    /** Weapon categories each attachment fits, parallel to TABLES (index 0 fits everything). */
    private static final String[][] FITS = {
            {"", "PISTOL SMG RIFLE SHOTGUN MG SNIPER", "PISTOL SMG RIFLE SHOTGUN MG SNIPER", "SMG RIFLE SHOTGUN MG",
                    "SMG RIFLE SHOTGUN MG", "RIFLE MG SNIPER", "RIFLE MG SNIPER", "RIFLE MG SNIPER", "RIFLE MG SNIPER",
                    "SNIPER", "SNIPER"},
            {"", "RIFLE MG SNIPER", "SMG RIFLE MG", "PISTOL SMG", "SMG RIFLE SNIPER", "RIFLE MG SNIPER"},
            {"", "SMG RIFLE SHOTGUN MG", "SMG RIFLE SHOTGUN MG"},
            {"", "PISTOL SMG RIFLE SHOTGUN MG", "SMG RIFLE SHOTGUN MG", "RIFLE MG SNIPER"},
            {"", "PISTOL SMG RIFLE SHOTGUN MG SNIPER", "PISTOL SMG RIFLE SHOTGUN MG SNIPER",
                    "PISTOL SMG RIFLE SHOTGUN MG SNIPER"}};

    // Armour sets (HELMETS[i] with VESTS[i]); Gear reads ids without a namespace as "brimm:".
    // The code names no Brimm armour id, so only the mod's own UA set is listed.
    public static final String[] HELMETS = {"warfare:ua_helmet"};
    /**
     * The armour index must be below the shorter of HELMETS and VESTS.
     */
    public static final String[] VESTS = {"warfare:ua_vest"};

    // Indexed by ClassRules.medicalKit: 0 infantry and heavy, 1 scout, 2 support.
    public static final int[] RESERVES = {180, 150, 240};
    /**
     * The four medical tables are parallel to RESERVES and share its index.
     */
    public static final int[] BANDAGES = {2, 1, 3};
    public static final int[] PLASTERS = {1, 1, 2};
    public static final int[] MORPHINE = {1, 1, 2};

    private LoadoutCatalog() {
    }

    /** The weapons listed on one primary page of the loadout menu. */
    public static int[] primaryChoices(int category) {
        // The upper-cased page name must equal a Weapon category exactly, as in "Launcher" and
        // "LAUNCHER". An out-of-range page throws.
        return indices(PRIMARY_CATEGORIES[category].toUpperCase(Locale.ROOT));
    }

    private static int[] indices(String category) {
        // The result is in ascending catalog order, so appended weapons land at the end of their
        // page.
        return IntStream.range(0, WEAPONS.length).filter(weapon -> WEAPONS[weapon].category().equals(category)).toArray();
    }

    /** The factory option (empty id) fits every gun; an unknown gun or attachment fits nothing. */
    public static boolean supports(int weapon, String attachment) {
        // The factory option passes even for an out-of-range weapon.
        if (attachment.isEmpty()) return true;
        if (weapon < 0 || weapon >= WEAPONS.length) return false;
        for (int slot = 0; slot < TABLES.length; slot++) {
            // The scan starts at 1 because index 0 is the empty factory id handled above.
            for (int index = 1; index < TABLES[slot].length; index++) {
                if (TABLES[slot][index].equals(attachment)) {
                    Weapon gun = WEAPONS[weapon];
                    // The space padding makes this a whole-word match, so "MG" does not match
                    // inside "SMG". The gun must also have the slot letter.
                    return gun.slots().indexOf(SLOT_LETTERS.charAt(slot)) >= 0
                            && (" " + FITS[slot][index] + " ").contains(" " + gun.category() + " ");
                }
            }
        }
        return false;
    }

    /** The index when that attachment of the table fits the weapon, otherwise 0 (factory). */
    public static int compatible(int weapon, String[] table, int index) {
        // An out-of-range or unfitting index falls back to 0, the factory option.
        return index >= 0 && index < table.length && supports(weapon, table[index]) ? index : 0;
    }

    /**
     * A pistol as sidearm, a non-pistol as primary (weapon 50 only for a Heavy), attachments that
     * exist and fit their gun, a known armour set and valid class and extras.
     */
    public static boolean valid(Database.Loadout loadout) {
        // A null loadout is rejected before any field is read.
        if (loadout == null || !ClassRules.valid(loadout.classId()) || !EquipmentCatalog.valid(loadout)) return false;
        // Any non-pistol passes here, launchers included; the Heavy rule is checked next.
        if (!known(loadout.primary()) || WEAPONS[loadout.primary()].category().equals("PISTOL")) return false;
        if (!known(loadout.secondary()) || !WEAPONS[loadout.secondary()].category().equals("PISTOL")) return false;
        // Per the catalog comment, 50 is the RPG, which only a Heavy may pick.
        if (loadout.primary() == 50 && loadout.classId() != ClassRules.HEAVY) return false;
        // This is the same bound as MapClassGear.sets().
        if (loadout.armor() < 0 || loadout.armor() >= Math.min(HELMETS.length, VESTS.length)) return false;
        // All five attachment slots are checked on the primary, then on the sidearm.
        for (boolean primary : new boolean[]{true, false}) {
            int gun = primary ? loadout.primary() : loadout.secondary();
            for (int slot = 0; slot < TABLES.length; slot++) {
                int index = loadout.attachment(primary, slot);
                // Index 0 always passes, because its id is the empty string.
                if (index < 0 || index >= TABLES[slot].length || !supports(gun, TABLES[slot][index])) return false;
            }
        }
        return true;
    }

    private static boolean known(int weapon) {
        return weapon >= 0 && weapon < WEAPONS.length;
    }

    /** A bot's kit: a random class, gun, sidearm and fitting attachments on the primary. */
    public static Database.Loadout random(RandomGenerator random) {
        // Pistols and launchers are excluded, so a bot never draws weapon 49 or 50 as its primary.
        int[] primaries = IntStream.range(0, WEAPONS.length).filter(weapon -> {
            String category = WEAPONS[weapon].category();
            return !category.equals("PISTOL") && !category.equals("LAUNCHER");
        }).toArray();
        int primary = primaries[random.nextInt(primaries.length)];
        var loadout = new Database.Loadout(primary, SECONDARIES[random.nextInt(SECONDARIES.length)], 0)
                .withClass(random.nextInt(ClassRules.NAMES.length));
        for (int slot = 0; slot < TABLES.length; slot++) {
            int[] options = AttachmentChoices.compatible(primary, TABLES[slot]);
            // random.nextInt needs a non-empty options array, or this throws.
            loadout = loadout.withAttachment(true, slot, options[random.nextInt(options.length)]);
        }
        return loadout;
    }
}
