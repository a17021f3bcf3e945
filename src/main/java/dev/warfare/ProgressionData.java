/*
 * Immutable snapshot of what a player has unlocked: owned weapon ids, attachment keys, per-weapon
 * kills, completed patches and challenge stats. The compact constructor copies and validates every
 * collection, and the query methods add the always-owned defaults (starters, stock index 0, patch
 * 0) on top.
 */
package dev.warfare;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public record ProgressionData(Set<Integer> guns, Set<String> attachments, Map<Integer, Integer> kills, Set<Integer> patches,
                              ChallengeStats challenges) {
    public ProgressionData(Set<Integer> guns, Set<String> attachments, Map<Integer, Integer> kills) {
        this(guns, attachments, kills, Set.of(), ChallengeStats.ZERO);
    }
    public ProgressionData {
        patches = Set.copyOf(patches);
        Objects.requireNonNull(challenges);
        for (int patch : patches) {
            if (patch < 0 || patch >= EquipmentCatalog.PATCH_IDS.length) throw new IllegalArgumentException("Invalid patch");
        }
        guns = Set.copyOf(guns);
        attachments = Set.copyOf(attachments);
        kills = Map.copyOf(kills);
        // The caps are checked before per-entry validation, so oversized snapshots are rejected
        // without scanning their entries.
        if (guns.size() > 128 || attachments.size() > 8192 || kills.size() > 128) {
            throw new IllegalArgumentException("Progression snapshot too large");
        }
        for (int gun : guns) ProgressionCatalog.gun(gun);
        for (var entry : kills.entrySet()) {
            ProgressionCatalog.gun(entry.getKey());
            if (entry.getValue() < 0) throw new IllegalArgumentException("Invalid weapon kills");
        }
        // The pattern checks shape only; for example, 12:0:3 passes, but the gun and index are not
        // tested against the catalog or against weapon fit.
        for (String key : attachments) if (!key.matches("[0-9]{1,3}:[0-4]:[0-9]{1,3}")) {
            throw new IllegalArgumentException("Invalid attachment key");
        }
    }

    /**
     * Owns nothing beyond the defaults that the query methods grant.
     */
    public static final ProgressionData EMPTY = new ProgressionData(Set.of(), Set.of(), Map.of());

    public boolean patch(int id) {
        return id == 0 || patches.contains(id);
    }
    public boolean gun(int id) {
        return ProgressionCatalog.STARTERS.contains(id) || guns.contains(id);
    }
    public boolean attachment(int gun, int slot, int index) {
        return index == 0 || attachments.contains(ProgressionCatalog.key(gun, slot, index));
    }
    public int kills(int gun) {
        return kills.getOrDefault(gun, 0);
    }
}
