/*
 * Tests per-map settings that persist as files under the world's storage directory. Each test
 * writes through one store and reads back through a new instance built on the same folder, which
 * is how a restart is covered. Bad input must throw IllegalArgumentException and leave the saved
 * file byte for byte unchanged. A bad file on load either throws IllegalStateException (gear
 * presets, environment) or is dropped with warnings (bot skins). The environment reaches a level
 * only after Battlefields publishes the active map's configuration.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Per-map settings the admin saves through mapEdit and gearPresetEdit: armour presets, bot skins, environment. */
class MapSettingsTest {
    @TempDir Path folder;

    private Path world() {
        return folder.resolve("world");
    }

    private static JsonArray json(String text) {
        return JsonParser.parseString(text).getAsJsonArray();
    }

    @Test
    void savedPresetIsIssuedToItsTeamAndClassAfterARestart() throws IOException {
        // The set is the map ids the store accepts; other maps fall back to defaults or are
        // refused.
        var gear = new GearPresets(world(), Set.of("alpha", "bravo"));
        // gear-preset-save, then map-gear-assignments: team 0's scouts wear the preset.
        var request = JsonParser.parseString("{\"name\":\"Scout kit\",\"helmetSet\":0,\"vestSet\":1}").getAsJsonObject();
        var preset = GearPresets.parsePreset(request, false);
        gear.savePreset("scout-kit", preset.name(), preset.helmetSet(), preset.vestSet(), true);
        // The outer array holds two teams and each inner array four classes, so scout-kit goes to
        // team 0, class 2 on alpha.
        gear.assign("alpha", MapTeamGear.parse(json("[[\"armor-0\",\"armor-0\",\"scout-kit\",\"armor-0\"],[\"armor-0\",\"armor-0\",\"armor-0\",\"armor-0\"]]")));
        // The legacy form takes a single per-class list, and the team 1 check below shows it
        // applies to team 1 as well.
        gear.assign("bravo", MapTeamGear.legacy(MapClassGear.parse(json("[0,0,0,0]"))));

        var loaded = new GearPresets(world(), Set.of("alpha", "bravo"));
        // The order is armor(map, team, class): scout-kit's vestSet 1 becomes armour 1 and its
        // helmetSet 0 becomes helmet 0.
        assertEquals(List.of(1, 0), List.of(loaded.armor("alpha", 0, 2), loaded.helmet("alpha", 0, 2)));
        assertEquals(0, loaded.armor("alpha", 1, 2), "the other team keeps its own preset");
        assertEquals(0, loaded.armor("alpha", 0, 3));
        assertEquals(List.of("armor-0", "armor-0", "armor-0", "armor-0"), loaded.maps(Set.of("bravo")).get("bravo").get(1));
        // Charlie is not in the known set and has no assignment, so it gets MapClassGear.DEFAULT.
        assertEquals(MapClassGear.DEFAULT.armor(2), loaded.armor("charlie", 0, 2), "a map without assignment issues the default");
        // After the restart the preset list holds scout-kit followed by armor-0, in that order.
        assertEquals(List.of("scout-kit", "armor-0"), loaded.presets().stream().map(row -> row.get("id")).toList());
    }

    @Test
    void badOrAssignedPresetIsRefusedAndNothingChanges() throws IOException {
        var gear = new GearPresets(world(), Set.of("alpha"));
        gear.savePreset("scout-kit", "Scout kit", 0, 0, true);
        gear.assign("alpha", MapTeamGear.legacy(MapClassGear.DEFAULT));
        // The second assignment replaces the first and puts scout-kit on team 0, class 0, so the
        // preset is in use when its deletion is tried below.
        gear.assign("alpha", MapTeamGear.parse(json("[[\"scout-kit\",\"armor-0\",\"armor-0\",\"armor-0\"],[\"armor-0\",\"armor-0\",\"armor-0\",\"armor-0\"]]")));
        Path file = ServerStorage.directory(world()).resolve("gear-presets.json");
        // Snapshot of the file, compared after all the refused edits to prove that none of them
        // was written.
        String saved = Files.readString(file);

        var negative = JsonParser.parseString("{\"name\":\"Bad\",\"helmetSet\":-1,\"vestSet\":0}").getAsJsonObject();
        assertThrows(IllegalArgumentException.class, () -> GearPresets.parsePreset(negative, false));
        // Refused in turn: an id with a space and capitals, an id that already exists, and armor-0
        // saved with the last flag false.
        assertThrows(IllegalArgumentException.class, () -> gear.savePreset("Bad ID", "Bad", 0, 0, true));
        assertThrows(IllegalArgumentException.class, () -> gear.savePreset("scout-kit", "Again", 0, 0, true));
        assertThrows(IllegalArgumentException.class, () -> gear.savePreset("armor-0", "Mine", 0, 0, false));
        assertEquals("Gear preset is assigned to map alpha",
                assertThrows(IllegalArgumentException.class, () -> gear.deletePreset("scout-kit")).getMessage());
        // A class value of 9 is out of range, and each team row must have four entries.
        assertThrows(IllegalArgumentException.class, () -> MapClassGear.parse(json("[0,0,0,9]")));
        assertThrows(IllegalArgumentException.class, () -> MapTeamGear.parse(json("[[\"armor-0\"],[\"armor-0\"]]")));
        assertEquals(saved, Files.readString(file));

        // A fractional helmetSet in the file makes construction itself throw, rather than yield a
        // store.
        Files.writeString(file, "{\"presets\":[{\"id\":\"x\",\"name\":\"X\",\"helmetSet\":0.5,\"vestSet\":0}]}");
        assertThrows(IllegalStateException.class, () -> new GearPresets(world(), Set.of("alpha")));
    }

    @Test
    void botSkinListIsSavedAndWornByBotsOfItsTeam() throws IOException {
        var store = new BotSkinStore(world(), Set.of("alpha"));
        // map-bot-skins: repeated names are kept once.
        store.save("alpha", BotSkinLists.parse(json("[[\"Steve_01\",\"Alex\",\"Alex\"],[]]")));
        var lists = new BotSkinStore(world(), Set.of("alpha")).map("alpha");
        assertEquals(List.of(List.of("Steve_01", "Alex"), List.of()), lists.teams());

        // Bots.spawn -> Warfare.applyBotSkin -> BotSkins.spawn
        var level = new ServerLevel(new MinecraftServer(), Level.f_46428_);
        // A SoldierEntity type is built locally so two soldiers can be created in the level.
        EntityType<SoldierEntity> type = EntityType.Builder.<SoldierEntity>m_20704_(SoldierEntity::new, MobCategory.MISC).m_20712_("warfare:soldier");
        var skins = new BotSkins(level.m_7654_());
        var red = new SoldierEntity(type, level);
        var blue = new SoldierEntity(type, level);
        // The seeded Random(1) makes the pick repeatable; the third argument is the team index,
        // which selects the list.
        skins.spawn(red, lists, 0, new Random(1));
        skins.spawn(blue, lists, 1, new Random(1));
        // Red's persistent TAG holds one of team 0's names, while blue's team has no names, so no
        // TAG is written.
        assertTrue(List.of("Steve_01", "Alex").contains(red.getPersistentData().m_128461_(BotSkins.TAG)));
        assertFalse(blue.getPersistentData().m_128441_(BotSkins.TAG), "a team without skins keeps the default look");
    }

    @Test
    void badSkinNamesAreRefusedOnSaveAndDroppedWithAWarningOnLoad() throws IOException {
        var store = new BotSkinStore(world(), Set.of("alpha"));
        assertThrows(IllegalArgumentException.class, () -> BotSkinLists.parse(json("[[\"no spaces!\"],[]]")));
        // Saving for a map outside the known set is refused.
        assertThrows(IllegalArgumentException.class, () -> store.save("zulu", BotSkinLists.EMPTY));

        Path file = ServerStorage.directory(world()).resolve("bot-skins.json");
        Files.createDirectories(file.getParent());
        // Alpha's list holds the bad name "x", and "gone" is not a known map: loading drops all of
        // alpha's entry to EMPTY and records two warnings, alpha's first.
        Files.writeString(file, "{\"alpha\":[[\"Alex\",\"x\"],[]],\"gone\":[[\"Alex\"],[]]}");
        var loaded = new BotSkinStore(world(), Set.of("alpha"));
        assertEquals(BotSkinLists.EMPTY, loaded.map("alpha"));
        var warnings = loaded.warnings();
        assertEquals(2, warnings.size());
        assertTrue(warnings.get(0).contains("alpha") && warnings.get(0).contains("x"), warnings.get(0));
        assertEquals("Bot skins saved for unknown map gone", warnings.get(1));
    }

    /** Records the weather the environment sets; the stand-in level does not keep it. */
    private static final class Weather extends ServerLevel {
        /**
         * Each call appends its four arguments in order: clear ticks, rain ticks, raining,
         * thundering.
         */
        final List<Object> set = new ArrayList<>();

        Weather() {
            super(new MinecraftServer(), Level.f_46428_);
        }

        @Override
        public void m_8606_(int clearTicks, int rainTicks, boolean raining, boolean thundering) {
            set.addAll(List.of(clearTicks, rainTicks, raining, thundering));
        }
    }

    @Test
    void mapEnvironmentGoesLiveWithItsMapAndSetsTimeAndWeather() throws IOException {
        // `saveCurrent` is given a world folder that holds a region file.
        Files.createDirectories(world().resolve("region"));
        Files.write(world().resolve("region/r.0.0.mca"), new byte[0]);
        new Battlefields(world()).saveCurrent("alpha", "Alpha");
        // map-environment, then the world cycle publishes the active map and applies it.
        MapEnvironment.save(Battlefields.configuration(world(), "alpha", "environment.json"), new MapEnvironment("night", "thunder"));
        Battlefields.applyPublished(world());
        var level = new Weather();
        MapEnvironment.load(Battlefields.configuration(world(), "environment.json")).apply(level);
        // "night" leaves the level reporting 13000, and "thunder" sets 0 clear ticks and 72 000
        // rain ticks with rain and thunder on.
        assertEquals(13000L, level.m_46468_());
        assertEquals(List.of(0, 72_000, true, true), level.set);
    }

    @Test
    void badEnvironmentIsRefusedAndAMissingOneIsDefault() throws IOException {
        // Unknown names are refused by the constructor with IllegalArgumentException, a missing
        // file loads DEFAULT, and the same names read from a file throw IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> new MapEnvironment("dusk", "clear"));
        assertThrows(IllegalArgumentException.class, () -> new MapEnvironment("day", "snow"));
        Path file = folder.resolve("environment.json");
        assertEquals(MapEnvironment.DEFAULT, MapEnvironment.load(file));
        Files.writeString(file, "{\"time\":\"noon\",\"weather\":\"snow\"}");
        assertThrows(IllegalStateException.class, () -> MapEnvironment.load(file));
    }
}
