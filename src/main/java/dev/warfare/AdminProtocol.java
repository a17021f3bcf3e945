/*
 * Validates and shapes the admin channel's messages and holds no mutable state. edit parses a
 * size-capped JSON editor request and admits it only if its "operation" is in a fixed allow-list.
 * success turns an accepted operation into the confirmation text sent back. request and snapshot
 * enforce bounds on other request fields and on outgoing JSON. Rejection is signalled by throwing
 * IllegalArgumentException, so callers must catch it to refuse a message.
 */
package dev.warfare;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Set;

public final class AdminProtocol {
    /**
     * Limit in UTF-8 bytes, not characters: 8192 ASCII characters pass, but 4097 two-byte
     * characters (8194 bytes) do not.
     */
    public static final int EDIT_LIMIT = 8192;
    /**
     * 1 << 20 is 1,048,576 bytes.
     */
    public static final int SNAPSHOT_LIMIT = 1 << 20;

    /**
     * Allow-list consulted by edit. Every name here also has a case in success, so any request
     * edit accepts can be confirmed; adding an operation needs an entry in both places.
     */
    private static final Set<String> OPERATIONS = Set.of(
        "voice-settings", "map-bot-skins", "map-environment", "progression-save", "progression-reset", "map-region-save",
        "map-region-delete", "emplacement-save", "emplacement-delete", "gear-preset-save",
        "gear-preset-delete", "map-gear-assignments", "map-team-names", "map-class-gear", "server-restart", "map-delete", "map-create", "map-editor-save", "map-edit-exit", "map-save",
        "map-settings", "map-load", "bot-counts", "match-restart", "match-pause", "match-duration",
        "world-save-backup", "user-save", "user-loadouts-reset", "user-kick", "zone-save",
        "zone-delete", "spawn-save", "vehicle-save", "vehicle-delete", "mortar-save",
        "mortar-delete"
    );

    /**
     * The size check runs on the encoded bytes before parsing, so oversized text is never parsed.
     * The parsed object is returned unchanged, and only "operation" is checked; every other field
     * is left to the caller.
     */
    public static JsonObject edit(String text) {
        if (text.getBytes(StandardCharsets.UTF_8).length > EDIT_LIMIT) throw new IllegalArgumentException("Request too large");
        JsonElement parsed = JsonParser.parseString(text);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Expected an editor request");
        JsonObject json = parsed.getAsJsonObject();
        JsonElement operation = json.get("operation");
        // The operation must be a JSON string. A number or boolean is rejected even if its text
        // matched a name, because isString is tested before getAsString.
        if (operation == null || !operation.isJsonPrimitive() || !operation.getAsJsonPrimitive().isString()
                || !OPERATIONS.contains(operation.getAsString())) {
            throw new IllegalArgumentException("Unknown admin operation");
        }
        return json;
    }

    /**
     * Maps an operation to its confirmation text. Any name not listed throws.
     */
    public static String success(String operation) {
        return switch (operation) {
            case "voice-settings" -> "Voice distances saved";
            case "map-bot-skins" -> "Bot skin lists saved; applies on next bot spawn";
            case "map-environment" -> "Map starting time and weather saved; applies next battlefield load";
            case "progression-save" -> "Progression requirements saved";
            case "progression-reset" -> "Progression defaults restored";
            case "map-region-save" -> "Map region saved from WorldEdit selection";
            case "map-region-delete" -> "Map region deleted";
            case "gear-preset-save" -> "Gear preset saved; reload a kit to apply";
            case "gear-preset-delete" -> "Gear preset deleted";
            case "map-gear-assignments" -> "Team class gear assignments saved; reload a kit to apply";
            case "map-team-names" -> "Map team names saved";
            case "map-class-gear" -> "Issued class armour saved; reload a kit to apply";
            case "server-restart" -> "Minecraft server restart queued";
            case "map-delete" -> "Map deleted";
            case "map-create" -> "Void map created";
            case "map-editor-save" -> "Editor template saved";
            case "map-edit-exit" -> "Editor mode ended";
            case "map-save" -> "Battlefield save queued";
            case "map-settings" -> "Battlefield settings saved";
            case "map-load" -> "Battlefield load queued";
            case "bot-counts" -> "Team bot limits saved";
            case "match-restart" -> "Match restart queued";
            case "match-pause" -> "Match pause state updated";
            case "match-duration" -> "Match duration saved";
            case "world-save-backup" -> "Regeneration backup queued";
            case "user-save" -> "User profile saved";
            case "user-loadouts-reset" -> "Loadouts reset";
            case "user-kick" -> "Player kicked";
            case "zone-save" -> "Zone saved";
            case "zone-delete" -> "Zone deleted";
            case "spawn-save" -> "Team spawn saved";
            case "vehicle-save" -> "Vehicle spawn saved";
            case "vehicle-delete" -> "Vehicle spawn deleted";
            case "mortar-save" -> "Mortar saved";
            case "emplacement-save" -> "Emplacement saved";
            case "emplacement-delete" -> "Emplacement deleted";
            case "mortar-delete" -> "Mortar deleted";
            default -> throw new IllegalArgumentException("Unknown admin operation");
        };
    }

    /**
     * Returns nothing and only throws. kind must be 0, 1 or 2, id zero or more, and name at most
     * EDIT_LIMIT UTF-8 bytes. Every breach gives the same message, so a caller cannot tell which
     * field failed.
     */
    public static void request(int kind, int id, String name) {
        if (kind < 0 || kind > 2 || id < 0 || name.getBytes(StandardCharsets.UTF_8).length > EDIT_LIMIT) {
            throw new IllegalArgumentException("Invalid admin request");
        }
    }

    /**
     * Returns the very bytes that were measured, so the caller sends exactly what passed the
     * check. For example, 600,000 two-byte characters encode to 1,200,000 bytes and are rejected.
     */
    public static byte[] snapshot(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > SNAPSHOT_LIMIT) throw new IllegalArgumentException("Admin snapshot too large");
        return bytes;
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private AdminProtocol() {
    }
}
