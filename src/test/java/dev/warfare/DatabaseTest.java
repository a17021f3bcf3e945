/*
 * Tests Database on a SQLite file in a temporary directory and reopens the file to stand for a
 * restart. It covers profiles, loadouts, inventory layouts, weapon and attachment purchases gated
 * by kills, challenge credit for patches, a one-time migration of the legacy tables, admin edits
 * and the default price catalog. open() closes any earlier instance first, so each test keeps one
 * handle at a time, and the handle left open is closed after each test. Raw SQL through JDBC
 * writes rows directly into the same file.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {
    /**
     * AK and M4 are weapon ids 0 and 1, and ACOG is optic id 5.
     */
    private static final int AK = 0, M4 = 1, M1911 = ProgressionCatalog.SIDEARM_STARTER, STARTER = ProgressionCatalog.PRIMARY_STARTER, ACOG = 5;
    @TempDir Path dir;
    private final UUID id = UUID.randomUUID();
    private Database db;

    /** The weapons with stock attachments only. */
    private static Database.Loadout stock(int primary) {
        return new Database.Loadout(primary, M1911, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 1, 0, 0);
    }

    private Path file() {
        return dir.resolve("config/warfare/players.sqlite");
    }

    /**
     * Stores the new instance in db, so later calls and the cleanup use the latest handle.
     */
    private Database open() {
        if (db != null) db.close();
        return db = new Database(file());
    }

    @AfterEach
    void close() {
        if (db != null) db.close();
    }

    /**
     * Runs one statement on its own JDBC connection; JDBC parameters are numbered from 1, hence i
     * + 1.
     */
    private void sql(String sql, Object... values) throws Exception {
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + file()); var statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.execute();
        }
    }

    @Test
    void playerProgressIsKeptAcrossRestarts() {
        open().remember(id, "Alice");
        db.reward(id, 300, 120, "captures");
        var loadout = stock(STARTER).withClass(2);
        db.save(id, 2, loadout);
        db.inventoryLayout(id, 2, Map.of("primary", 3, "medical", 36));

        open();
        // Profile fields follow the legacy column order: xp, currency, kills, deaths, assists,
        // captures and the selected slot. The reward added one capture, and saving slot 2 selected
        // it.
        assertEquals(new Database.Profile(300, 120, 0, 0, 0, 1, 2), db.profile(id));
        assertEquals(loadout, db.loadout(id, 2));
        assertEquals(loadout, db.equipped(id, 2));
        assertEquals(1, db.loadout(id, 2).equipment(), "the medical kit follows class 2");
        assertEquals(Map.of("primary", 3, "medical", 36), db.inventoryLayout(id, 2));
        var user = db.users().get(0);
        // The level is derived from the xp by Levels.forXp, not stored on its own.
        assertEquals(List.of(id.toString(), "Alice", 300, Levels.forXp(300)),
                List.of(user.get("id"), user.get("name"), user.get("xp"), user.get("level")));
    }

    @Test
    void attachmentPurchaseNeedsTheWeaponAndKillsWithIt() {
        open().profile(id);
        // The profile call creates the row; the xp at the level 30 threshold and 5000 currency
        // keep level and price from deciding the refusals below.
        db.editUser(id, new Database.Profile(Levels.threshold(30), 5_000, 0, 0, 0, 0, 0));
        var acog = ProgressionCatalog.attachmentPrice(AK, 0, ACOG);
        int gun = ProgressionCatalog.weapon(AK).cost();

        assertEquals("Unlock this weapon first",
                assertThrows(IllegalArgumentException.class, () -> db.purchase(id, AK, 0, ACOG)).getMessage());
        db.gunKill(id, AK);
        // A kill before the weapon is owned is not counted.
        assertEquals(0, db.progression(id).kills(AK), "kills count only with owned weapons");
        // Slot -1 with attachment 0 buys the weapon itself.
        assertTrue(db.purchase(id, AK, -1, 0));
        // Stops one kill short of the ACOG requirement.
        for (int kill = 1; kill < acog.kills(); kill++) db.gunKill(id, AK);
        assertEquals("Requires " + acog.kills() + " enemy kills with this weapon",
                assertThrows(IllegalArgumentException.class, () -> db.purchase(id, AK, 0, ACOG)).getMessage());
        // Only the weapon's cost has been charged, so the refused attachment took nothing.
        assertEquals(5_000 - gun, db.profile(id).currency(), "a refused purchase charges nothing");

        db.gunKill(id, AK);
        assertTrue(db.purchase(id, AK, 0, ACOG));
        assertEquals(5_000 - gun - acog.cost(), db.profile(id).currency());
        var scoped = stock(AK).withAttachment(true, 0, ACOG);
        db.requireUnlocked(id, scoped);
        db.save(id, 0, scoped);
        assertEquals(ACOG, db.equipped(id, 0).optic());

        // Slot 5, a nonzero attachment in slot -1 and weapon 99 are each refused.
        assertThrows(IllegalArgumentException.class, () -> db.purchase(id, AK, 5, 1));
        assertThrows(IllegalArgumentException.class, () -> db.purchase(id, AK, -1, 3));
        assertThrows(IllegalArgumentException.class, () -> db.purchase(id, 99, -1, 0));
    }

    @Test
    void challengeCreditUnlocksPatches() {
        int kills = ProgressionRules.active().patch(1).kills();
        var patched = Database.extras(stock(STARTER), 1, 3, 1, 1);
        open().save(id, 0, patched);
        for (int kill = 1; kill < kills; kill++) db.challenge(id, true, false, false, 0);
        assertFalse(db.progression(id).patch(1));
        assertThrows(IllegalArgumentException.class, () -> db.requireUnlocked(id, patched));
        // Until patch 1 is unlocked, the equipped loadout reads patch 0 even though patched was
        // saved.
        assertEquals(0, db.equipped(id, 0).patch());

        db.challenge(id, true, false, false, 0);
        assertTrue(db.progression(id).patch(1));
        db.requireUnlocked(id, patched);
        assertEquals(1, db.equipped(id, 0).patch());
        // The credit is read from a freshly reopened database.
        assertEquals(kills, open().progression(id).challenges().kills(), "credit is kept after a restart");

        assertThrows(IllegalArgumentException.class, () -> db.challenge(id, false, true, false, 0));
        assertThrows(IllegalArgumentException.class, () -> db.challenge(id, false, false, false, 3_601));
        // The last argument must lie in 0..3600, so 3601 and -1 fail; the line before is refused
        // with a different flag combination.
        assertThrows(IllegalArgumentException.class, () -> db.challenge(id, false, false, false, -1));
    }

    @Test
    void legacyDatabaseIsMigratedOnce() throws Exception {
        java.nio.file.Files.createDirectories(file().getParent());
        // The legacy tables lack every column the current loadout uses beyond the two weapons and
        // the equipment.
        sql("CREATE TABLE players (id TEXT PRIMARY KEY, xp INTEGER DEFAULT 0, currency INTEGER DEFAULT 0, kills INTEGER DEFAULT 0, "
                + "deaths INTEGER DEFAULT 0, assists INTEGER DEFAULT 0, captures INTEGER DEFAULT 0, selected INTEGER DEFAULT 0)");
        sql("CREATE TABLE loadouts (player TEXT, slot INTEGER, primary_gun INTEGER, secondary_gun INTEGER, equipment INTEGER, PRIMARY KEY(player,slot))");
        sql("INSERT INTO players(id, xp) VALUES(?, 900)", id.toString());
        // Slot 0 holds AK and M1911 with equipment 0; slot 1 holds M4 and M1911 with equipment 2.
        sql("INSERT INTO loadouts VALUES(?, 0, ?, ?, 0), (?, 1, ?, ?, 2)", id.toString(), AK, M1911, id.toString(), M4, M1911);

        open();
        var first = db.loadout(id, 0);
        // After migration slot 0 reads class 0, laser 0 and secondary magazine 2, and slot 1 reads
        // class 3, equipment 2 and magazine 1.
        assertEquals(List.of(0, 0, 2), List.of(first.classId(), first.laser(), first.secondaryMagazine()));
        var second = db.loadout(id, 1);
        assertEquals(List.of(3, 2, 1), List.of(second.classId(), second.equipment(), second.magazine()));
        var owned = db.progression(id);
        assertTrue(owned.gun(AK) && owned.gun(M4), "weapons in saved loadouts stay usable");
        assertTrue(owned.attachment(M4, 4, 1) && owned.attachment(M1911, 4, 2));
        assertEquals(second, db.equipped(id, 1));
        db.remember(id, "Old Timer");
        assertEquals("Old Timer", db.users().get(0).get("name"));
        assertEquals(900, db.profile(id).xp());

        // Setting db to null keeps open() from closing this handle a second time; the rows below
        // are inserted while no Database is open.
        db.close();
        db = null;
        var later = UUID.randomUUID();
        sql("INSERT INTO players(id) VALUES(?)", later.toString());
        sql("INSERT INTO loadouts(player, slot, primary_gun, secondary_gun) VALUES(?, 0, 3, ?)", later.toString(), M1911);
        // The later player's weapon 3 is not granted, and the equipped primary falls back to the
        // starter weapon.
        assertFalse(open().progression(later).gun(3), "the one-time grant does not run again");
        assertEquals(STARTER, db.equipped(later, 0).primary());
    }

    @Test
    void adminUserEditsAndTheirRefusals() {
        open().save(id, 1, stock(STARTER));
        db.editUser(id, new Database.Profile(10, 20, 30, 40, 50, 60, 2));
        assertEquals(new Database.Profile(10, 20, 30, 40, 50, 60, 2), db.profile(id));
        db.resetLoadouts(id);
        assertEquals(0, db.profile(id).selected());
        // After the reset, slot 1 reads back as the three-argument Loadout(0, 2, 0), and the
        // selected slot returns to 0.
        assertEquals(new Database.Loadout(0, 2, 0), db.loadout(id, 1));

        var stranger = UUID.randomUUID();
        var blank = new Database.Profile(0, 0, 0, 0, 0, 0, 0);
        assertEquals("Unknown user", assertThrows(IllegalArgumentException.class, () -> db.editUser(stranger, blank)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> db.resetLoadouts(stranger));
        // The refused edit and reset for the stranger add no row.
        assertEquals(1, db.users().size(), "no row is made for an unknown user");
        // Xp above 100,000,000, negative currency and selected slot 3 are each refused.
        for (var bad : List.of(new Database.Profile(100_000_001, 0, 0, 0, 0, 0, 0), new Database.Profile(0, -1, 0, 0, 0, 0, 0),
                new Database.Profile(0, 0, 0, 0, 0, 0, 3))) assertThrows(IllegalArgumentException.class, () -> db.editUser(id, bad));
        // The refused edits leave the earlier xp of 10 untouched.
        assertEquals(10, db.profile(id).xp());
        assertThrows(IllegalArgumentException.class, () -> db.save(id, 3, stock(STARTER)));
        assertThrows(IllegalArgumentException.class, () -> db.inventoryLayout(id, 3));
        // Slot 3 has no inventory layout, and two entries on the same index are refused.
        assertThrows(IllegalArgumentException.class, () -> db.inventoryLayout(id, 0, Map.of("a", 1, "b", 1)));
    }

    @Test
    void defaultPricesAndTheAdminCatalogAgree() {
        // A Requirement holds cost, level and kills, the same order as the catalog map below: the
        // M1911 costs 0 at level 1 with no kills.
        assertEquals(new ProgressionCatalog.Requirement(0, 1, 0), ProgressionCatalog.defaultWeapon(M1911));
        assertEquals(new ProgressionCatalog.Requirement(400, 1, 15), ProgressionCatalog.defaultAttachmentPrice(AK, 0, ACOG));
        // Slot 3 attachment 1 has no default price on the AK.
        assertThrows(IllegalArgumentException.class, () -> ProgressionCatalog.defaultAttachmentPrice(AK, 3, 1));

        var catalog = ProgressionAdmin.catalog();
        var weapons = (List<?>) catalog.get("weapons");
        assertEquals(LoadoutCatalog.WEAPONS.length, weapons.size());
        for (int gun = 0; gun < weapons.size(); gun++) {
            assertEquals(ProgressionCatalog.defaultWeapon(gun).cost(), ((Map<?, ?>) weapons.get(gun)).get("cost"));
            // Each compatibility key has the form "slot:attachment", and the call throws if that
            // pair has no default price.
            for (Object key : (List<?>) ((Map<?, ?>) catalog.get("compatibility")).get(Integer.toString(gun))) {
                String[] parts = key.toString().split(":");
                ProgressionCatalog.defaultAttachmentPrice(gun, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            }
        }
        // Attachment list 0 holds the optics.
        var optics = (List<?>) ((List<?>) catalog.get("attachments")).get(0);
        assertTrue(optics.contains(Map.of("id", ACOG, "name", LoadoutCatalog.OPTIC_NAMES[ACOG], "cost", 400, "level", 1, "kills", 15)));
    }
}
