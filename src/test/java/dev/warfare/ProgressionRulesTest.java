/*
 * Exercises progression against a fresh SQLite database per test: kill rewards and level
 * announcements, level-gated purchases, loadouts limited to unlocked items, supply timers, and
 * rule edits that are saved, reloaded and checked. Rules are process-wide through
 * ProgressionRules.activate, so each test that edits them relies on the after-each step to restore
 * the defaults.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressionRulesTest {
    /**
     * Weapon id 0 is the one whose lock message names the AK-47, and 5 is used as the optic
     * attachment id.
     */
    private static final int AK = 0;
    private static final int ACOG = 5;

    @TempDir Path root;
    private Database db;
    /**
     * A new random player per test instance, so each test starts with no stored profile.
     */
    private final UUID id = UUID.randomUUID();

    @BeforeEach
    void open() {
        db = new Database(root.resolve("players.sqlite"));
    }

    @AfterEach
    void close() {
        db.close();
        // Put back the default rules so an edit made by one test cannot leak into the next.
        ProgressionRules.activate(ProgressionRules.DEFAULT);
    }

    /**
     * Overwrites the profile with the given xp and currency and all other counters set to zero.
     */
    private void credit(int xp, int currency) {
        db.profile(id);
        db.editUser(id, new Database.Profile(xp, currency, 0, 0, 0, 0, 0));
    }

    @Test
    void killsPayXpAndTheThirdAnnouncesLevelTwo() {
        List<Integer> announced = new ArrayList<>();
        db.levelListener((player, level) -> announced.add(level));
        var kill = KillRewards.forKill(false);
        // Three kills at 100 xp each reach 300 xp; the listener must hear level 2 exactly once.
        for (int i = 0; i < 3; i++) db.reward(id, kill.xp(), kill.currency(), "kills");

        assertEquals(List.of(2), announced);
        assertEquals(new Database.Profile(300, 300, 3, 0, 0, 0, 0), db.profile(id));
        // The category "xp" is refused and the stored xp stays at 300.
        assertThrows(IllegalArgumentException.class, () -> db.reward(id, 100, 100, "xp"));
        assertEquals(300, db.profile(id).xp());
    }

    @Test
    void purchaseIsRefusedBelowItsLevelThenAllowed() {
        // Weapon 0 is edited to cost 500 credits and need level 3, then made active.
        var request = JsonParser.parseString("{\"weapons\":{\"0\":{\"cost\":500,\"level\":3,\"kills\":0}}}").getAsJsonObject();
        ProgressionRules.activate(ProgressionRules.active().edit(request, false));
        // One xp short of level 3 with 800 credits: the refusal names both requirements.
        credit(Levels.threshold(3) - 1, 800);

        var refused = assertThrows(IllegalArgumentException.class, () -> db.purchase(id, AK, -1, 0));
        assertEquals("Requires level 3 and 500 credits", refused.getMessage());
        assertFalse(db.progression(id).gun(AK));

        credit(Levels.threshold(3), 800);
        assertTrue(db.purchase(id, AK, -1, 0));
        assertTrue(db.progression(id).gun(AK));
        // 800 credits minus the 500 cost leaves 300.
        assertEquals(300, db.profile(id).currency());
        assertFalse(db.purchase(id, AK, -1, 0), "owned weapons are not sold twice");
        assertEquals(300, db.profile(id).currency());
        // An attachment that does not fit the weapon is never for sale.
        assertThrows(IllegalArgumentException.class, () -> db.purchase(id, AK, 3, 1));
    }

    @Test
    void savedLoadoutIsEquippedOnlyWithWhatIsUnlocked() {
        // Asks for the AK with the optic on the primary (true) attachment slot 0, though the
        // player owns neither.
        var wanted = new Database.Loadout(AK, ProgressionCatalog.SIDEARM_STARTER, 0).withAttachment(true, 0, ACOG);
        db.save(id, 0, wanted);

        // The stored loadout keeps the request, but the equipped one falls back to the starter
        // primary with no optic.
        var equipped = db.equipped(id, 0);
        assertEquals(ProgressionCatalog.PRIMARY_STARTER, equipped.primary());
        assertEquals(0, equipped.optic());
        assertEquals(ProgressionCatalog.SIDEARM_STARTER, equipped.secondary());
        var locked = assertThrows(IllegalArgumentException.class, () -> db.requireUnlocked(id, wanted));
        assertEquals("Unlock AK-47 first", locked.getMessage());

        // A pistol is no primary, and a rifle scope does not fit a pistol.
        assertThrows(IllegalArgumentException.class, () -> db.save(id, 1, new Database.Loadout(2, 43, 0)));
        // Weapon 24 as primary and the optic on the secondary (false) slot of pistol 43.
        var scopedPistol = new Database.Loadout(24, 43, 0).withAttachment(false, 0, ACOG);
        assertThrows(IllegalArgumentException.class, () -> db.save(id, 1, scopedPistol));
        // Both refused saves leave slot 1 at its default loadout.
        assertEquals(new Database.Loadout(0, 2, 0), db.loadout(id, 1));
    }

    @Test
    void supplyCooldownBlocksEquipmentThenFreesIt() {
        // Any millisecond clock value works; only the differences from it matter.
        long now = 1_000_000L;
        db.supplies(id, db.supplies(id).equipmentRefilled(now).placed(now));

        var stored = db.supplies(id);
        // Equipment is still blocked one minute after a refill and free again at five minutes.
        assertFalse(stored.equipmentAvailable(now + 60_000));
        assertTrue(stored.equipmentAvailable(now + 5 * 60_000));
        assertEquals(0, stored.readyPiles(now + 60_000));
        // Redeeming a pile whose timer has not run out returns the same object unchanged.
        assertSame(stored, stored.redeemPile(now + 60_000), "an unfinished pile timer is not redeemed");
        assertEquals(1, stored.readyPiles(now + 2 * 60_000));
        assertEquals(0, stored.redeemPile(now + 2 * 60_000).readyPiles(now + 2 * 60_000));
    }

    @Test
    void editedRulesSurviveASaveAndBadRulesAreRefused() throws IOException {
        var file = root.resolve("progression.json");
        var request = JsonParser.parseString("{\"patches\":{\"1\":{\"kills\":3,\"headshots\":0,\"vehicles\":0,\"seconds\":0}}}").getAsJsonObject();
        // Patch 1 is set to need 3 kills and written to the file.
        ProgressionRules.DEFAULT.edit(request, false).save(file);

        var loaded = ProgressionRules.load(file);
        assertTrue(loaded.patch(1).met(new ChallengeStats(3, 0, 0, 0)));
        assertFalse(loaded.patch(1).met(new ChallengeStats(2, 0, 0, 0)));
        // Editing with true as the second argument yields the DEFAULT instance itself.
        assertSame(ProgressionRules.DEFAULT, loaded.edit(request, true));

        var unknownWeapon = JsonParser.parseString("{\"weapons\":{\"999\":{\"cost\":1,\"level\":1,\"kills\":0}}}").getAsJsonObject();
        assertThrows(IllegalArgumentException.class, () -> loaded.edit(unknownWeapon, false));
        // A negative cost in the file makes load fail with an IOException.
        Files.writeString(file, "{\"weapons\":{\"0\":{\"cost\":-5,\"level\":1}}}");
        assertThrows(IOException.class, () -> ProgressionRules.load(file));
    }
}
