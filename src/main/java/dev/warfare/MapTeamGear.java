/*
 * Holds, per map, one gear preset id for each team and soldier class. legacy builds a single list
 * from each class's armour and uses it for both teams, parse reads a JSON array of string arrays,
 * and both pass through the constructor's team and class count checks.
 */
package dev.warfare;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/** Gear preset id per team (0, 1) and soldier class (ClassRules order) for one map. */
record MapTeamGear(List<List<String>> presetIds) {
    MapTeamGear {
        if (presetIds == null || presetIds.size() != 2) throw new IllegalArgumentException("Two teams of gear presets required");
        // Both team lists are copied into immutable lists before their sizes are checked, so later
        // edits to the caller's lists cannot reach this record; List.copyOf throws on a null list
        // or id.
        presetIds = List.of(List.copyOf(presetIds.get(0)), List.copyOf(presetIds.get(1)));
        for (List<String> team : presetIds)
            if (team.size() != ClassRules.NAMES.length) throw new IllegalArgumentException("One gear preset per class required");
    }

    /** Both teams get the built-in preset of each class's armour set. */
    static MapTeamGear legacy(MapClassGear gear) {
        List<String> team = new ArrayList<>();
        for (int classId = 0; classId < ClassRules.NAMES.length; classId++) team.add(GearPresets.builtIn(gear.armor(classId)));
        // One list serves both teams; the constructor copies it per team.
        return new MapTeamGear(List.of(team, team));
    }

    static MapTeamGear parse(JsonArray presetIds) {
        if (presetIds == null) throw new IllegalArgumentException("Two teams of gear presets required");
        List<List<String>> teams = new ArrayList<>();
        for (JsonElement team : presetIds) {
            List<String> ids = new ArrayList<>();
            // A team entry that is not an array, or an id that is not a string, throws here; wrong
            // counts are left to the constructor.
            for (JsonElement id : team.getAsJsonArray()) ids.add(id.getAsString());
            teams.add(ids);
        }
        return new MapTeamGear(teams);
    }
}
