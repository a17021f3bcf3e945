/*
 * Holds the two teams' full names and short tags. Each must be non-blank, free of control
 * characters and within its length. The two-argument constructor makes the tags with tag before
 * the canonical constructor checks all four values. read builds either form from JSON and turns
 * any read or parse failure into an IllegalStateException.
 */
package dev.warfare;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/** Display names of team 0 and team 1: full names up to 32 characters, short tags up to 8. */
public record TeamNames(String team0, String team1, String short0, String short1) {
    public static final TeamNames DEFAULT = new TeamNames("Russia", "Ukraine", "RU", "UA");

    public TeamNames {
        check(team0, 32);
        check(team1, 32);
        check(short0, 8);
        check(short1, 8);
    }

    /** Short tags are the first three letters or digits of each name, upper-cased. */
    public TeamNames(String team0, String team1) {
        this(team0, team1, tag(team0), tag(team1));
    }

    /** Teams outside 0..1 read as neutral. */
    public String name(int team) {
        return team == 0 ? team0 : team == 1 ? team1 : "Neutral";
    }

    public String shortName(int team) {
        return team == 0 ? short0 : team == 1 ? short1 : "N";
    }

    public List<String> list() {
        return List.of(team0, team1);
    }

    public List<String> shortList() {
        return List.of(short0, short1);
    }

    /** Reads a map's {@code teams.json}; a missing file gives the default names. */
    public static TeamNames read(Path file) {
        try {
            if (!Files.exists(file)) return DEFAULT;
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String team0 = json.get("team0").getAsString(), team1 = json.get("team1").getAsString();
            // Both tags are needed to use the saved ones; if either is missing, the tags are made
            // from the names.
            return json.has("short0") && json.has("short1")
                    ? new TeamNames(team0, team1, json.get("short0").getAsString(), json.get("short1").getAsString())
                    : new TeamNames(team0, team1);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read team names", e);
        }
    }

    private static String tag(String name) {
        // The name is checked here because tag runs before the canonical constructor. A null or
        // blank name then fails with the team-name message.
        check(name, 32);
        String letters = name.codePoints().filter(Character::isLetterOrDigit)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        // A name with no letters or digits keeps up to its first eight stripped characters, with
        // the case unchanged. For example, "--" stays "--".
        if (letters.isEmpty()) return name.strip().substring(0, Math.min(8, name.strip().length()));
        // The cut counts code points, so a surrogate pair is never split. For example, "Ukraine"
        // gives "UKR" and "No 1" gives "NO1".
        return letters.substring(0, letters.offsetByCodePoints(0, Math.min(3, letters.codePointCount(0, letters.length())))).toUpperCase(Locale.ROOT);
    }

    private static void check(String name, int limit) {
        if (name == null || name.isBlank() || name.length() > limit || name.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Team names must be 1–" + limit + " printable characters");
    }
}
