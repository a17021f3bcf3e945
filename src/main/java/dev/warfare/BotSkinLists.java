/*
 * Holds two lists of player names whose skins bots wear, one per team, checked when built. parse
 * turns a JSON array of name arrays into an instance and drops repeated names, and team() returns
 * one team's list.
 */
package dev.warfare;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/** Player names whose skins a map's bots wear, one list per team. */
record BotSkinLists(List<List<String>> teams) {
    static final int LIMIT = 64;
    static final BotSkinLists EMPTY = new BotSkinLists(List.of(List.of(), List.of()));

    BotSkinLists {
        if (teams == null || teams.size() != 2) throw new IllegalArgumentException("Two team skin lists required");
        // Both lists are copied into unmodifiable lists before they are checked, so later changes
        // by the caller cannot slip past the limit or the name rule.
        teams = List.of(List.copyOf(teams.get(0)), List.copyOf(teams.get(1)));
        for (List<String> team : teams) {
            if (team.size() > LIMIT) throw new IllegalArgumentException("Maximum " + LIMIT + " skins per team");
            // Each name must be 3 to 16 letters, digits or underscores, so "Steve_1" passes and
            // "ab" fails.
            for (String name : team)
                if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new IllegalArgumentException("Invalid skin player name: " + name);
        }
    }

    List<String> team(int team) {
        // Any index other than 0 or 1 gets an empty list instead of an exception.
        return team == 0 || team == 1 ? teams.get(team) : List.of();
    }

    /** Parses {@code [[names of team 0], [names of team 1]]}; repeated names are kept once. */
    static BotSkinLists parse(JsonArray teams) {
        if (teams == null) throw new IllegalArgumentException("Two team skin lists required");
        List<List<String>> lists = new ArrayList<>();
        for (JsonElement team : teams) {
            List<String> names = new ArrayList<>();
            // Repeats are dropped before the 64-name limit is checked, keeping first-seen order:
            // ["abc","abc","xyz"] becomes ["abc","xyz"].
            for (JsonElement name : team.getAsJsonArray()) if (!names.contains(name.getAsString())) names.add(name.getAsString());
            lists.add(names);
        }
        // An outer array without exactly two elements fails in the constructor.
        return new BotSkinLists(lists);
    }
}
