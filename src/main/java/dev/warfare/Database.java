/*
 * Keeps each player's profile, loadouts, inventory layouts and supply cooldowns in one SQLite file
 * over a single JDBC connection. The constructor creates or migrates the four tables, then passes
 * the same connection to a ProgressionStore, which the progression methods forward to. A players
 * row is created lazily by profile(), and save, reward, inventoryLayout and remember call it first
 * so that their later statements find a row. Loadout is an immutable record; each with* method
 * builds a copy through the canonical constructor. Every SQLException is rethrown as
 * IllegalStateException.
 */
package dev.warfare;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

public final class Database implements AutoCloseable {
    /**
     * The one connection that every method here and the ProgressionStore use; save and
     * resetLoadouts switch it out of autocommit for their transactions and switch it back in
     * finally.
     */
    private final Connection db;
    private final ProgressionStore progression;

    /**
     * If file has no parent, getParent returns null and createDirectories throws, which the catch
     * below wraps like any other startup failure.
     */
    public Database(Path file) {
        try {
            Files.createDirectories(file.getParent());
            // Loading the SQLite driver class lets DriverManager resolve the jdbc:sqlite: URL; if
            // the driver is absent, ClassNotFoundException is wrapped below.
            Class.forName("org.sqlite.JDBC");
            db = DriverManager.getConnection("jdbc:sqlite:" + file);
            try (var statement = db.createStatement()) {
                // WAL lets readers run alongside a writer, and busy_timeout makes SQLite wait up
                // to 5000 ms for a lock before it reports the database as busy.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA busy_timeout=5000");
                // CREATE TABLE IF NOT EXISTS makes this a no-op on an existing file, so columns
                // added later are patched in by the ALTER TABLE steps below instead.
                statement.execute("CREATE TABLE IF NOT EXISTS players (id TEXT PRIMARY KEY, xp INTEGER NOT NULL DEFAULT 0, currency INTEGER NOT NULL DEFAULT 0, kills INTEGER NOT NULL DEFAULT 0, deaths INTEGER NOT NULL DEFAULT 0, assists INTEGER NOT NULL DEFAULT 0, captures INTEGER NOT NULL DEFAULT 0, selected INTEGER NOT NULL DEFAULT 0)");
                statement.execute("CREATE TABLE IF NOT EXISTS loadouts (player TEXT NOT NULL, slot INTEGER NOT NULL, primary_gun INTEGER NOT NULL DEFAULT 0, secondary_gun INTEGER NOT NULL DEFAULT 2, equipment INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(player,slot))");
                statement.execute("CREATE TABLE IF NOT EXISTS inventory_layouts (player TEXT NOT NULL, slot INTEGER NOT NULL, layout TEXT NOT NULL, PRIMARY KEY(player,slot))");
                statement.execute("CREATE TABLE IF NOT EXISTS supply_cooldowns (player TEXT PRIMARY KEY, equipment_ready INTEGER NOT NULL DEFAULT 0, first_pile INTEGER NOT NULL DEFAULT 0, second_pile INTEGER NOT NULL DEFAULT 0)");
                var columns = new HashSet<String>();
                try (var rows = statement.executeQuery("PRAGMA table_info(players)")) {
                    while (rows.next()) {
                        columns.add(rows.getString("name"));
                    }
                }
                if (!columns.contains("name")) {
                    // SQLite requires a non-null default when adding a NOT NULL column, so
                    // existing rows get the empty string as their name.
                    statement.execute("ALTER TABLE players ADD COLUMN name TEXT NOT NULL DEFAULT ''");
                }
                var loadoutColumns = new HashSet<String>();
                try (var rows = statement.executeQuery("PRAGMA table_info(loadouts)")) {
                    while (rows.next()) loadoutColumns.add(rows.getString("name"));
                }
                // Captured before the loop adds columns: a file without secondary_optic runs the
                // attachment migration below once, and on later opens the column exists, so that
                // migration is skipped.
                var migrateLegacyAttachments = !loadoutColumns.contains("secondary_optic");
                for (var column : List.of("optic", "muzzle", "grip", "armor", "secondary_optic", "secondary_muzzle", "secondary_grip", "laser", "magazine", "secondary_laser", "secondary_magazine", "utility", "secondary_utility", "melee", "patch")) {
                    if (!loadoutColumns.contains(column)) {
                        // Defaults for new columns: utility and melee 1, secondary_utility 3,
                        // every other listed column 0; for example, a file without melee gets 1 on
                        // every existing row.
                        int defaultVal = column.equals("utility") || column.equals("melee") ? 1
                                : column.equals("secondary_utility") ? 3 : 0;
                        statement.execute("ALTER TABLE loadouts ADD COLUMN " + column + " INTEGER NOT NULL DEFAULT " + defaultVal);
                    }
                }
                // Pre-existing rows seed class_id from the primary weapon and the
                // old equipment column. Runs only when the column was just added.
                if (!loadoutColumns.contains("class_id")) {
                    statement.execute("ALTER TABLE loadouts ADD COLUMN class_id INTEGER NOT NULL DEFAULT 0");
                    // The CASE tests run in order, so primary_gun 50 wins over the kit: a row with
                    // primary_gun 50 and equipment 2 gets class 1, not 3.
                    statement.execute("UPDATE loadouts SET class_id=CASE WHEN primary_gun=50 THEN 1 WHEN equipment=1 THEN 2 WHEN equipment=2 THEN 3 ELSE 0 END");
                }
                // Runs on every open; after the first pass no row holds 11, so repeating these two
                // updates changes nothing.
                statement.execute("UPDATE loadouts SET utility=0 WHERE utility=11");
                statement.execute("UPDATE loadouts SET secondary_utility=0 WHERE secondary_utility=11");
                if (migrateLegacyAttachments) {
                    // Overwrites the zero defaults just added, using the old equipment value; for
                    // example, equipment 0 with primary_gun 5 gives laser 1, magazine 0,
                    // secondary_muzzle 0 and secondary_magazine 2. The 7-argument Loadout
                    // constructor derives the same fields, but passes them through
                    // LoadoutCatalog.compatible.
                    statement.execute("UPDATE loadouts SET " +
                            "secondary_muzzle=CASE WHEN equipment=1 THEN 3 ELSE 0 END," +
                            "laser=CASE WHEN equipment=0 AND primary_gun!=0 THEN 1 ELSE 0 END," +
                            "magazine=CASE WHEN equipment=2 THEN 1 ELSE 0 END," +
                            "secondary_magazine=CASE WHEN equipment=0 THEN 2 ELSE 0 END");
                }
            }
            // Built last, so the store receives a connection whose schema is already in place.
            progression = new ProgressionStore(this, db);
        } catch (Exception exception) {
            // Driver, directory, connection and SQL failures all end up here, so construction
            // either completes or throws.
            throw new IllegalStateException("Cannot open Warfare database", exception);
        }
    }

    /**
     * These progression methods forward their arguments unchanged to the ProgressionStore; their
     * rules live there.
     */
    public ProgressionData progression(UUID id) {
        return progression.snapshot(id);
    }

    public boolean purchase(UUID id, int category, int item, int currency) {
        return progression.purchase(id, category, item, currency);
    }

    public void challenge(UUID id, boolean complete, boolean bonusComplete, boolean bonusFailed, int addedProgress) {
        progression.challenge(id, complete, bonusComplete, bonusFailed, addedProgress);
    }

    public void invalidateProgression() {
        progression.invalidate();
    }

    public void gunKill(UUID id, int gun) {
        progression.kill(id, gun);
    }

    public void forgetProgression(UUID id) {
        progression.forget(id);
    }

    /**
     * Reads the stored loadout, or the default when the slot has no row, and hands it to
     * ProgressionCatalog.sanitize with a fresh progression snapshot; slot is not range-checked, so
     * a slot such as 9 simply yields the default.
     */
    public Loadout equipped(UUID id, int slot) {
        return ProgressionCatalog.sanitize(loadout(id, slot), progression(id));
    }

    /**
     * The check against the player's current progression is left to ProgressionCatalog.require;
     * what happens on failure is decided there.
     */
    public void requireUnlocked(UUID id, Loadout loadout) {
        ProgressionCatalog.require(loadout, progression(id));
    }

    /**
     * Mirrors the players row apart from id and name; the level is not stored but computed from xp
     * on each call.
     */
    public record Profile(int xp, int currency, int kills, int deaths, int assists, int captures, int selected) {
        public int level() {
            return Levels.forXp(xp);
        }
    }

    /**
     * All values are catalog indexes; because every with* method goes through the canonical
     * constructor, equipment is re-derived from classId and utilities are re-normalized on every
     * copy.
     */
    public record Loadout(int primary, int secondary, int equipment, int optic, int muzzle, int grip, int armor,
                          int secondaryOptic, int secondaryMuzzle, int secondaryGrip,
                          int laser, int magazine, int secondaryLaser, int secondaryMagazine,
                          int utility, int secondaryUtility, int melee, int patch, int classId) {
        /**
         * The canonical constructor. {@code equipment} is derived from
         * {@code classId} via {@link ClassRules#medicalKit}, so the passed kit
         * is ignored; {@code utility}/{@code secondaryUtility} are normalized
         * by {@link EquipmentCatalog#normalizeUtility}.
         */
        public Loadout(int primary, int secondary, int equipment, int optic, int muzzle, int grip, int armor,
                       int secondaryOptic, int secondaryMuzzle, int secondaryGrip,
                       int laser, int magazine, int secondaryLaser, int secondaryMagazine,
                       int utility, int secondaryUtility, int melee, int patch, int classId) {
            this.primary = primary; this.secondary = secondary;
            this.equipment = ClassRules.medicalKit(classId);
            this.optic = optic; this.muzzle = muzzle; this.grip = grip;
            this.armor = armor;
            this.secondaryOptic = secondaryOptic; this.secondaryMuzzle = secondaryMuzzle; this.secondaryGrip = secondaryGrip;
            this.laser = laser; this.magazine = magazine;
            this.secondaryLaser = secondaryLaser; this.secondaryMagazine = secondaryMagazine;
            this.utility = EquipmentCatalog.normalizeUtility(utility, false);
            this.secondaryUtility = EquipmentCatalog.normalizeUtility(secondaryUtility, true);
            this.melee = melee;
            this.patch = patch;
            this.classId = classId;
        }

        /** Legacy 18-arg constructor: the class is inferred from the primary
         *  weapon (weapon 50 means class 1, anything else class 0). */
        public Loadout(int primary, int secondary, int equipment, int optic, int muzzle, int grip, int armor,
                       int secondaryOptic, int secondaryMuzzle, int secondaryGrip,
                       int laser, int magazine, int secondaryLaser, int secondaryMagazine,
                       int utility, int secondaryUtility, int melee, int patch) {
            this(primary, secondary, equipment, optic, muzzle, grip, armor, secondaryOptic, secondaryMuzzle, secondaryGrip, laser, magazine, secondaryLaser, secondaryMagazine, utility, secondaryUtility, melee, patch, primary == 50 ? 1 : 0);
        }

        /** Legacy 14-arg constructor: fills utility, secondary utility, melee
         *  and patch with their defaults. */
        public Loadout(int primary, int secondary, int equipment, int optic, int muzzle, int grip, int armor,
                       int secondaryOptic, int secondaryMuzzle, int secondaryGrip,
                       int laser, int magazine, int secondaryLaser, int secondaryMagazine) {
            // The defaults are utility 1, secondary utility 3, melee 1 and patch 0, the same
            // values the schema migration gives those columns.
            this(primary, secondary, equipment, optic, muzzle, grip, armor, secondaryOptic, secondaryMuzzle, secondaryGrip, laser, magazine, secondaryLaser, secondaryMagazine, 1, 3, 1, 0);
        }

        /** Legacy 7-arg constructor: derives the secondary attachments, laser
         *  and magazines from the old equipment choice, matching the database
         *  migration of older rows. */
        public Loadout(int primary, int secondary, int equipment, int optic, int muzzle, int grip, int armor) {
            // For example, equipment 1 gives secondaryMuzzle = compatible(secondary, MUZZLES, 3)
            // and leaves laser, magazine and secondaryMagazine at 0; the equipment argument only
            // steers these picks, because the canonical constructor then replaces it with the
            // class kit.
            this(primary, secondary, equipment, optic, muzzle, grip, armor,
                    0, equipment == 1 ? LoadoutCatalog.compatible(secondary, LoadoutCatalog.MUZZLES, 3) : 0, 0,
                    equipment == 0 ? LoadoutCatalog.compatible(primary, LoadoutCatalog.LASERS, 1) : 0,
                    equipment == 2 ? LoadoutCatalog.compatible(primary, LoadoutCatalog.MAGAZINES, 1) : 0,
                    0, equipment == 0 ? LoadoutCatalog.compatible(secondary, LoadoutCatalog.MAGAZINES, 2) : 0);
        }

        public Loadout(int primary, int secondary, int equipment, int optic, int muzzle, int grip) {
            this(primary, secondary, equipment, optic, muzzle, grip, 0);
        }

        /**
         * loadout() uses (0, 2, 0) as the default for an empty slot; with equipment 0 it goes
         * through the 7-argument constructor, so laser and secondaryMagazine come from
         * LoadoutCatalog.compatible.
         */
        public Loadout(int primary, int secondary, int equipment) {
            this(primary, secondary, equipment, 0, 0, 0, 0);
        }

        /**
         * Kinds 0 to 4 are optic, muzzle, grip, laser and magazine, in the same order as the
         * catalogs array in withWeapon; any other kind, such as 7 or -1, reads the magazine field.
         */
        public int attachment(boolean primaryWeapon, int kind) {
            return switch (kind) {
                case 0 -> primaryWeapon ? optic : secondaryOptic;
                case 1 -> primaryWeapon ? muzzle : secondaryMuzzle;
                case 2 -> primaryWeapon ? grip : secondaryGrip;
                case 3 -> primaryWeapon ? laser : secondaryLaser;
                default -> primaryWeapon ? magazine : secondaryMagazine;
            };
        }

        /**
         * Replaces exactly one field chosen by weapon and kind; a kind outside 0 to 4 matches no
         * condition and returns an equal copy, unlike attachment(), which reads the magazine for
         * such a kind.
         */
        public Loadout withAttachment(boolean primaryWeapon, int kind, int value) {
            return new Loadout(primary, secondary, equipment,
                    primaryWeapon && kind == 0 ? value : optic,
                    primaryWeapon && kind == 1 ? value : muzzle,
                    primaryWeapon && kind == 2 ? value : grip,
                    armor,
                    !primaryWeapon && kind == 0 ? value : secondaryOptic,
                    !primaryWeapon && kind == 1 ? value : secondaryMuzzle,
                    !primaryWeapon && kind == 2 ? value : secondaryGrip,
                    primaryWeapon && kind == 3 ? value : laser,
                    primaryWeapon && kind == 4 ? value : magazine,
                    !primaryWeapon && kind == 3 ? value : secondaryLaser,
                    !primaryWeapon && kind == 4 ? value : secondaryMagazine,
                    utility, secondaryUtility, melee, patch, classId);
        }

        /**
         * The weapon is swapped first; then each of the five attachment kinds for that weapon is
         * replaced by LoadoutCatalog.compatible for the new weapon, with the current value passed
         * in. The other weapon's attachments are not touched.
         */
        public Loadout withWeapon(boolean primaryWeapon, int weapon) {
            var loadout = new Loadout(primaryWeapon ? weapon : primary, primaryWeapon ? secondary : weapon,
                    equipment, optic, muzzle, grip, armor, secondaryOptic, secondaryMuzzle, secondaryGrip,
                    laser, magazine, secondaryLaser, secondaryMagazine, utility, secondaryUtility, melee, patch, classId);
            var catalogs = new String[][]{LoadoutCatalog.OPTICS, LoadoutCatalog.MUZZLES, LoadoutCatalog.GRIPS,
                    LoadoutCatalog.LASERS, LoadoutCatalog.MAGAZINES};
            for (int kind = 0; kind < catalogs.length; kind++) {
                // Each step reads from the loadout rebuilt in the previous step, so the kinds are
                // settled one by one in order 0 to 4.
                loadout = loadout.withAttachment(primaryWeapon, kind,
                        LoadoutCatalog.compatible(weapon, catalogs[kind], loadout.attachment(primaryWeapon, kind)));
            }
            // Picking weapon 50 as primary also switches the class to 1.
            return primaryWeapon && weapon == 50
                    ? loadout.withClass(1) : loadout;
        }

        /** Switch class: the melee is forced from the class and the medical
         *  kit follows it in the constructor; leaving class 1 while holding
         *  primary weapon 50 resets the primary to weapon 0. */
        public Loadout withClass(int newClassId) {
            var switched = new Loadout(primary, secondary, equipment, optic, muzzle, grip, armor,
                    secondaryOptic, secondaryMuzzle, secondaryGrip, laser, magazine, secondaryLaser,
                    secondaryMagazine, utility, secondaryUtility, ClassRules.melee(newClassId), patch, newClassId);
            // This recursion ends: withWeapon(true, 0) never calls withClass again because the
            // weapon is not 50. For example, class 1 holding primary 50 switched to class 0 gives
            // primary 0, with its attachments recomputed for weapon 0.
            return newClassId == 1 || primary != 50 ? switched
                    : switched.withWeapon(true, 0);
        }

        public Loadout withKit(int newEquipment) {
            return new Loadout(primary, secondary, newEquipment, optic, muzzle, grip,
                    armor, secondaryOptic, secondaryMuzzle, secondaryGrip,
                    laser, magazine, secondaryLaser, secondaryMagazine, utility, secondaryUtility, melee, patch, classId);
        }

        /**
         * The canonical constructor still reapplies the class kit and utility normalization to the
         * copy.
         */
        public Loadout withArmor(int newArmor) {
            return new Loadout(primary, secondary, equipment, optic, muzzle, grip, newArmor,
                    secondaryOptic, secondaryMuzzle, secondaryGrip,
                    laser, magazine, secondaryLaser, secondaryMagazine, utility, secondaryUtility, melee, patch, classId);
        }
    }

    /**
     * Replaces only the four extra fields and keeps classId, so the derived equipment stays the
     * same while the new utilities are normalized again.
     */
    public static Loadout extras(Loadout loadout, int utility, int secondaryUtility, int melee, int patch) {
        return new Loadout(loadout.primary, loadout.secondary, loadout.equipment, loadout.optic, loadout.muzzle,
                loadout.grip, loadout.armor, loadout.secondaryOptic, loadout.secondaryMuzzle, loadout.secondaryGrip,
                loadout.laser, loadout.magazine, loadout.secondaryLaser, loadout.secondaryMagazine,
                utility, secondaryUtility, melee, patch, loadout.classId());
    }

    /**
     * INSERT OR IGNORE adds a row with all counters 0 and name '' the first time an id is seen, so
     * even a plain read creates a player who then appears in users().
     */
    public Profile profile(UUID id) {
        try {
            try (var create = db.prepareStatement("INSERT OR IGNORE INTO players(id) VALUES(?)")) {
                create.setString(1, id.toString());
                create.executeUpdate();
            }
            try (var select = db.prepareStatement("SELECT * FROM players WHERE id=?")) {
                select.setString(1, id.toString());
                try (var rows = select.executeQuery()) {
                    // The result of next() is not checked because the insert above has just
                    // ensured the row exists.
                    rows.next();
                    return new Profile(rows.getInt("xp"), rows.getInt("currency"), rows.getInt("kills"),
                            rows.getInt("deaths"), rows.getInt("assists"), rows.getInt("captures"),
                            rows.getInt("selected"));
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Fired when a positive reward raises the player's level, with the new
     *  level. */
    private BiConsumer<UUID, Integer> levelListener = (id, level) -> {};

    /**
     * A new registration replaces the previous listener; null is rejected, so reward can call the
     * listener without checking.
     */
    void levelListener(BiConsumer<UUID, Integer> listener) {
        levelListener = Objects.requireNonNull(listener);
    }

    /**
     * Column names cannot be bound as parameters, so stat is concatenated into the SQL, and the
     * whitelist limits it to four counter columns; xp and currency are added as given, including
     * negative values, and the named counter goes up by 1.
     */
    public void reward(UUID id, int xp, int currency, String stat) {
        if (!Set.of("kills", "deaths", "assists", "captures").contains(stat)) {
            throw new IllegalArgumentException(stat);
        }
        // Reading the level first also creates the players row, so the UPDATE below matches
        // exactly one row.
        var before = profile(id).level();
        try (var update = db.prepareStatement("UPDATE players SET xp=xp+?,currency=currency+?," +
                stat + "=" + stat + "+1 WHERE id=?")) {
            update.setInt(1, xp);
            update.setInt(2, currency);
            update.setString(3, id.toString());
            update.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
        // Announce the highest level reached, once.
        if (xp > 0) {
            // The second read happens only for positive xp, so a loss of xp never fires the
            // listener, and a jump over several levels fires a single call with the final level.
            var after = profile(id).level();
            if (after > before) levelListener.accept(id, after);
        }
    }

    /**
     * Returns the stored row without any progression check and inserts nothing when the slot is
     * empty; the canonical constructor still re-derives equipment from class_id and normalizes the
     * stored utilities.
     */
    public Loadout loadout(UUID id, int slot) {
        try (var select = db.prepareStatement("SELECT * FROM loadouts WHERE player=? AND slot=?")) {
            select.setString(1, id.toString());
            select.setInt(2, slot);
            try (var rows = select.executeQuery()) {
                return rows.next()
                        ? new Loadout(rows.getInt("primary_gun"), rows.getInt("secondary_gun"),
                        rows.getInt("equipment"), rows.getInt("optic"), rows.getInt("muzzle"),
                        rows.getInt("grip"), rows.getInt("armor"),
                        rows.getInt("secondary_optic"), rows.getInt("secondary_muzzle"), rows.getInt("secondary_grip"),
                        rows.getInt("laser"), rows.getInt("magazine"),
                        rows.getInt("secondary_laser"), rows.getInt("secondary_magazine"),
                        rows.getInt("utility"), rows.getInt("secondary_utility"), rows.getInt("melee"), rows.getInt("patch"),
                        rows.getInt("class_id"))
                        : new Loadout(0, 2, 0);
            }
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Validation comes before any write, so an invalid slot or loadout leaves the database
     * unchanged.
     */
    public void save(UUID id, int slot, Loadout loadout) {
        if (slot < 0 || slot > 2 || !LoadoutCatalog.valid(loadout)) {
            throw new IllegalArgumentException("Invalid loadout");
        }
        // Ensures the players row exists so that the selected update below has a row to change.
        profile(id);
        try {
            // The loadout row and the selected slot are written in one transaction, so either both
            // change or neither does.
            db.setAutoCommit(false);
            // INSERT OR REPLACE overwrites whatever row the (player, slot) key already holds; the
            // 21 parameters follow the column list in order.
            try (var save = db.prepareStatement("INSERT OR REPLACE INTO loadouts (player,slot,primary_gun,secondary_gun,equipment,optic,muzzle,grip,armor,secondary_optic,secondary_muzzle,secondary_grip,laser,magazine,secondary_laser,secondary_magazine,utility,secondary_utility,melee,patch,class_id) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                save.setString(1, id.toString());
                save.setInt(2, slot);
                save.setInt(3, loadout.primary());
                save.setInt(4, loadout.secondary());
                // The stored equipment is the value derived from classId in the constructor, not
                // one passed in by the caller.
                save.setInt(5, loadout.equipment());
                save.setInt(6, loadout.optic());
                save.setInt(7, loadout.muzzle());
                save.setInt(8, loadout.grip());
                save.setInt(9, loadout.armor());
                save.setInt(10, loadout.secondaryOptic());
                save.setInt(11, loadout.secondaryMuzzle());
                save.setInt(12, loadout.secondaryGrip());
                save.setInt(13, loadout.laser());
                save.setInt(14, loadout.magazine());
                save.setInt(15, loadout.secondaryLaser());
                save.setInt(16, loadout.secondaryMagazine());
                save.setInt(17, loadout.utility());
                save.setInt(18, loadout.secondaryUtility());
                save.setInt(19, loadout.melee());
                save.setInt(20, loadout.patch());
                save.setInt(21, loadout.classId());
                save.executeUpdate();
            }
            try (var state = db.prepareStatement("UPDATE players SET selected=? WHERE id=?")) {
                state.setInt(1, slot);
                state.setString(2, id.toString());
                state.executeUpdate();
            }
            db.commit();
        } catch (SQLException exception) {
            try {
                // A failing rollback is attached as suppressed, so the original SQL error stays
                // the one that is reported.
                db.rollback();
            } catch (SQLException rollback) {
                exception.addSuppressed(rollback);
            }
            throw new IllegalStateException(exception);
        } finally {
            try {
                // Restoring autocommit makes later single statements, such as those in profile and
                // reward, commit immediately again.
                db.setAutoCommit(true);
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /**
     * Returns an empty map when no layout is stored; otherwise it parses the JSON object, checks
     * it again with InventoryLayout.validate, and returns an unmodifiable copy.
     */
    public Map<String, Integer> inventoryLayout(UUID id, int slot) {
        checkLayoutSlot(slot);
        try (var select = db.prepareStatement("SELECT layout FROM inventory_layouts WHERE player=? AND slot=?")) {
            select.setString(1, id.toString());
            select.setInt(2, slot);
            try (var rows = select.executeQuery()) {
                if (!rows.next()) return Map.of();
                var object = JsonParser.parseString(rows.getString(1)).getAsJsonObject();
                var map = new LinkedHashMap<String, Integer>();
                // intValueExact throws ArithmeticException for values such as 2.5 or 3000000000;
                // this is not an SQLException, so it reaches the caller unwrapped.
                for (var entry : object.entrySet()) map.put(entry.getKey(), entry.getValue().getAsBigDecimal().intValueExact());
                InventoryLayout.validate(map);
                return Map.copyOf(map);
            }
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Checks slot and layout, ensures the players row, then replaces any layout stored for that
     * slot; unlike save, it leaves the selected slot unchanged.
     */
    public void inventoryLayout(UUID id, int slot, Map<String, Integer> layout) {
        checkLayoutSlot(slot);
        InventoryLayout.validate(layout);
        profile(id);
        try (var save = db.prepareStatement("INSERT OR REPLACE INTO inventory_layouts(player,slot,layout) VALUES(?,?,?)")) {
            save.setString(1, id.toString());
            save.setInt(2, slot);
            // Gson writes the map as a JSON object of name-to-number entries, which is the shape
            // the reader above parses.
            save.setString(3, new Gson().toJson(layout));
            save.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Same 0 to 2 range that save accepts for loadout slots.
     */
    private static void checkLayoutSlot(int slot) {
        if (slot < 0 || slot > 2) throw new IllegalArgumentException("Invalid loadout slot");
    }

    /**
     * Ensures the row first; users() sorts by this name, and a null name would break the NOT NULL
     * constraint and surface as IllegalStateException.
     */
    public void remember(UUID id, String name) {
        profile(id);
        try (var update = db.prepareStatement("UPDATE players SET name=? WHERE id=?")) {
            update.setString(1, name);
            update.setString(2, id.toString());
            update.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Lists every players row, including those created only by profile reads, ordered by name and
     * then id, so rows still holding '' come first.
     */
    public List<Map<String, Object>> users() {
        var users = new ArrayList<Map<String, Object>>();
        try (var statement = db.createStatement(); var rows = statement.executeQuery("SELECT * FROM players ORDER BY name,id")) {
            while (rows.next()) {
                var user = new LinkedHashMap<String, Object>();
                user.put("id", rows.getString("id"));
                user.put("name", rows.getString("name"));
                for (var column : List.of("xp", "currency", "kills", "deaths", "assists", "captures", "selected")) {
                    user.put(column, rows.getInt(column));
                }
                // Level is computed here and not stored, in the same way as Profile.level.
                user.put("level", Levels.forXp(rows.getInt("xp")));
                users.add(user);
            }
            return users;
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Six counters must lie in 0 to 100000000 and selected in 0 to 2; unlike the other writers it
     * does not create a row, so an unknown id is rejected.
     */
    public void editUser(UUID id, Profile profile) {
        for (int value : new int[]{profile.xp(), profile.currency(), profile.kills(), profile.deaths(),
                profile.assists(), profile.captures()}) {
            if (value < 0 || value > 100000000) throw new IllegalArgumentException("Profile values must be 0..100000000");
        }
        if (profile.selected() < 0 || profile.selected() > 2) throw new IllegalArgumentException("Loadout slot must be 0..2");
        try (var update = db.prepareStatement("UPDATE players SET xp=?,currency=?,kills=?,deaths=?,assists=?,captures=?,selected=? WHERE id=?")) {
            // Binds parameters 1 to 7 in column order, leaving i at 8 for the id in the WHERE
            // clause.
            int i = 1;
            for (int value : new int[]{profile.xp(), profile.currency(), profile.kills(), profile.deaths(),
                    profile.assists(), profile.captures(), profile.selected()}) update.setInt(i++, value);
            update.setString(i, id.toString());
            // An update count other than 1 means no player has this id.
            if (update.executeUpdate() != 1) throw new IllegalArgumentException("Unknown user");
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Deletes all three loadout slots and resets the selection to 0 in one transaction; inventory
     * layouts are kept, and loadout() then returns the default for every slot.
     */
    public void resetLoadouts(UUID id) {
        // Existence is checked by scanning users() rather than calling profile(), so an unknown id
        // is rejected instead of created.
        if (users().stream().noneMatch(user -> user.get("id").equals(id.toString()))) {
            throw new IllegalArgumentException("Unknown user");
        }
        try {
            db.setAutoCommit(false);
            try (var delete = db.prepareStatement("DELETE FROM loadouts WHERE player=?")) {
                delete.setString(1, id.toString());
                delete.executeUpdate();
            }
            try (var update = db.prepareStatement("UPDATE players SET selected=0 WHERE id=?")) {
                update.setString(1, id.toString());
                update.executeUpdate();
            }
            db.commit();
        } catch (SQLException exception) {
            try {
                db.rollback();
            } catch (SQLException rollback) {
                exception.addSuppressed(rollback);
            }
            throw new IllegalStateException(exception);
        } finally {
            try {
                db.setAutoCommit(true);
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /**
     * Returns SupplyCooldowns.EMPTY when the player has no row and never inserts one.
     */
    public SupplyCooldowns supplies(UUID id) {
        try (var select = db.prepareStatement("SELECT * FROM supply_cooldowns WHERE player=?")) {
            select.setString(1, id.toString());
            try (var rows = select.executeQuery()) {
                return rows.next() ? new SupplyCooldowns(rows.getLong("equipment_ready"), rows.getLong("first_pile"),
                        rows.getLong("second_pile")) : SupplyCooldowns.EMPTY;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Replaces the whole row for the player; no players row is needed first, because this table
     * has no link to it in the schema shown.
     */
    public void supplies(UUID id, SupplyCooldowns cooldowns) {
        try (var save = db.prepareStatement("INSERT OR REPLACE INTO supply_cooldowns(player,equipment_ready,first_pile,second_pile) VALUES(?,?,?,?)")) {
            save.setString(1, id.toString());
            save.setLong(2, cooldowns.equipmentReady());
            save.setLong(3, cooldowns.firstPile());
            save.setLong(4, cooldowns.secondPile());
            save.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Closes the connection that the ProgressionStore also uses; calls made afterwards hit a
     * closed connection and surface as IllegalStateException.
     */
    @Override
    public void close() {
        try {
            db.close();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
