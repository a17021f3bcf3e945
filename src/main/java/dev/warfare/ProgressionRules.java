package dev.warfare;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlock rules an admin may change (progression.json): prices of weapons ("weapons", keyed by
 * weapon index) and attachments ("attachments", keyed "slot:index", the same for every gun) and
 * patch challenges ("patches", keyed by patch index). Anything not listed keeps its default.
 */
public final class ProgressionRules {
    /** Totals a player must reach for a patch; every one of them counts. */
    public record Challenge(int kills, int headshots, int vehicles, int seconds) {
        /**
         * Every total must be reached, and a zero field needs nothing.
         */
        public boolean met(ChallengeStats stats) {
            return stats.kills() >= kills && stats.headshots() >= headshots && stats.vehicles() >= vehicles
                    && stats.seconds() >= seconds;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * This caps costs, kills and counts; seconds may go up to 100 times this.
     */
    private static final int LIMIT = 1_000_000;

    public static final ProgressionRules DEFAULT = new ProgressionRules(Map.of(), Map.of(), Map.of());
    /**
     * The field is volatile so a swap made by activate is seen by other threads.
     */
    private static volatile ProgressionRules active = DEFAULT;

    private final Map<String, ProgressionCatalog.Requirement> weapons;
    private final Map<String, ProgressionCatalog.Requirement> attachments;
    private final Map<String, Challenge> patches;

    private ProgressionRules(Map<String, ProgressionCatalog.Requirement> weapons,
            Map<String, ProgressionCatalog.Requirement> attachments, Map<String, Challenge> patches) {
        // Sorted keys give json() a stable order. The order is by string, so "10" sorts before
        // "2".
        this.weapons = new TreeMap<>(weapons);
        this.attachments = new TreeMap<>(attachments);
        this.patches = new TreeMap<>(patches);
    }

    public static ProgressionRules active() {
        return active;
    }

    /** Network.sync resends the rules when the active instance changes. */
    public static void activate(ProgressionRules rules) {
        if (rules == null) throw new IllegalArgumentException("Progression rules required");
        active = rules;
    }

    /** A missing file means the defaults. */
    public static ProgressionRules load(Path file) throws IOException {
        if (!Files.exists(file)) return DEFAULT;
        try {
            // Only IllegalArgumentException is rewrapped; read errors already arrive as
            // IOException.
            return parse(Files.readString(file));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid " + file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    public void save(Path file) throws IOException {
        Battlefields.write(file, json());
    }

    public String json() {
        // Gson writes the three private maps under their field names, the shape parse reads back.
        return GSON.toJson(this);
    }

    /** Reads and checks rules written by json(); throws IllegalArgumentException when they do not fit the catalog. */
    public static ProgressionRules parse(String json) {
        ProgressionRules read;
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) throw new IllegalArgumentException("Progression rules must be an object");
            // Absent tables come back null and are replaced with empty maps below.
            read = GSON.fromJson(root, ProgressionRules.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Malformed progression rules", e);
        }
        var weapons = read.weapons == null ? Map.<String, ProgressionCatalog.Requirement>of() : read.weapons;
        var attachments = read.attachments == null ? Map.<String, ProgressionCatalog.Requirement>of() : read.attachments;
        var patches = read.patches == null ? Map.<String, Challenge>of() : read.patches;
        weapons.forEach((key, requirement) -> {
            // This is called only to check the gun index; its result is unused.
            ProgressionCatalog.gun(index(key));
            check(requirement);
            // Weapons are priced by cost and level alone.
            if (requirement.kills() != 0) throw new IllegalArgumentException("Weapons have no kill requirement");
        });
        attachments.forEach((key, requirement) -> {
            String[] parts = key.split(":", -1);
            if (parts.length != 2) throw new IllegalArgumentException("Attachment key must be slot:index");
            int slot = index(parts[0]), item = index(parts[1]);
            // Index 0 is the factory option, which is always free, so it cannot be given a price.
            if (slot >= ProgressionCatalog.ATTACHMENTS.length || item == 0 || item >= ProgressionCatalog.ATTACHMENTS[slot].length)
                throw new IllegalArgumentException("Unknown attachment " + key);
            check(requirement);
        });
        patches.forEach((key, challenge) -> {
            int patch = index(key);
            // Patch 0 means none and needs nothing, so it cannot be given a challenge.
            if (patch == 0 || patch >= EquipmentCatalog.PATCH_IDS.length) throw new IllegalArgumentException("Unknown patch " + key);
            // Seconds may go up to 100 times the cap, that is 100,000,000.
            if (challenge == null || challenge.kills() < 0 || challenge.headshots() < 0 || challenge.vehicles() < 0
                    || challenge.seconds() < 0 || challenge.kills() > LIMIT || challenge.headshots() > LIMIT
                    || challenge.vehicles() > LIMIT || challenge.seconds() > 100 * LIMIT)
                throw new IllegalArgumentException("Invalid challenge for patch " + key);
        });
        return new ProgressionRules(weapons, attachments, patches);
    }

    private static int index(String key) {
        try {
            int value = Integer.parseInt(key);
            // Keys must be plain decimal, so "+1", "007" and "-0" are refused and each entry has
            // exactly one spelling.
            if (value < 0 || !key.equals(Integer.toString(value))) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid key " + key);
        }
    }

    private static void check(ProgressionCatalog.Requirement requirement) {
        if (requirement == null || requirement.cost() < 0 || requirement.cost() > LIMIT || requirement.level() < 1
                || requirement.level() > Levels.MAX || requirement.kills() < 0 || requirement.kills() > LIMIT)
            throw new IllegalArgumentException("Cost 0.." + LIMIT + ", level 1.." + Levels.MAX + " and kills 0.." + LIMIT + " required");
    }

    /**
     * A reset restores every default. Otherwise each of "weapons", "attachments" and "patches" the
     * request carries replaces that whole table; tables it leaves out are kept.
     */
    public ProgressionRules edit(JsonObject request, boolean reset) {
        if (reset) return DEFAULT;
        // Going through JSON means the result is checked exactly like a loaded file.
        JsonObject merged = JsonParser.parseString(json()).getAsJsonObject();
        for (String table : new String[]{"weapons", "attachments", "patches"}) {
            // A table sent as JSON null reads back as empty.
            if (request.has(table)) merged.add(table, request.get(table));
        }
        return parse(merged.toString());
    }

    public ProgressionCatalog.Requirement weapon(int gun) {
        ProgressionCatalog.gun(gun);
        // Starter guns always use their defaults, even when the table lists them.
        if (ProgressionCatalog.STARTERS.contains(gun)) return ProgressionCatalog.defaultWeapon(gun);
        var requirement = weapons.get(Integer.toString(gun));
        return requirement != null ? requirement : ProgressionCatalog.defaultWeapon(gun);
    }

    /** Throws when the attachment does not exist or fit the gun; the factory option is always free. */
    public ProgressionCatalog.Requirement attachment(int gun, int slot, int index) {
        ProgressionCatalog.attachment(gun, slot, index);
        // Index 0 never consults the table.
        var requirement = index == 0 ? null : attachments.get(slot + ":" + index);
        return requirement != null ? requirement : ProgressionCatalog.defaultAttachmentPrice(gun, slot, index);
    }

    public Challenge patch(int patch) {
        var challenge = patches.get(Integer.toString(patch));
        // Patch 0 ignores the table, which parse already refuses to fill for it.
        return challenge != null && patch != 0 ? challenge : defaultPatch(patch);
    }

    /**
     * Patch 0 (none) needs nothing. The others cycle through kills, headshots, vehicles destroyed
     * and minutes in matches, growing every four patches: patch 1 needs 20 kills, patch 2 five
     * headshots, patch 3 one vehicle, patch 4 thirty minutes, patch 5 forty kills and so on.
     */
    public static Challenge defaultPatch(int patch) {
        if (patch < 0 || patch >= EquipmentCatalog.PATCH_IDS.length) throw new IllegalArgumentException("Unknown patch");
        if (patch == 0) return new Challenge(0, 0, 0, 0);
        // Tier 1 covers patches 1–4 and tier 2 covers 5–8: (5 + 3) / 4 = 2.
        int tier = (patch + 3) / 4;
        return switch (patch % 4) {
            case 1 -> new Challenge(20 * tier, 0, 0, 0);
            case 2 -> new Challenge(0, 5 * tier, 0, 0);
            case 3 -> new Challenge(0, 0, tier, 0);
            // This is 1800 seconds per tier: 30 minutes for patch 4 and 60 for patch 8.
            default -> new Challenge(0, 0, 0, 1800 * tier);
        };
    }
}
