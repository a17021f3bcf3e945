package dev.warfare;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/** A map's starting time of day and weather, kept in its {@code environment.json}. */
record MapEnvironment(String time, String weather) {
    /** Day times in ticks, named as the vanilla /time set presets. */
    private static final Map<String, Long> TIMES = Map.of("day", 1000L, "noon", 6000L, "night", 13000L, "midnight", 18000L);
    /** Weather lasts an hour of game time before the game's own cycle resumes. */
    private static final int WEATHER_TICKS = 72_000;
    /**
     * The default passes through the same checks as any loaded environment.
     */
    static final MapEnvironment DEFAULT = new MapEnvironment("day", "clear");

    MapEnvironment {
        // Only the four named presets are accepted, since apply looks the time up in TIMES.
        if (!TIMES.containsKey(time)) throw new IllegalArgumentException("Time must be day, noon, night or midnight");
        if (!"clear".equals(weather) && !"rain".equals(weather) && !"thunder".equals(weather))
            throw new IllegalArgumentException("Weather must be clear, rain or thunder");
    }

    /** A missing file reads as the default environment. */
    static MapEnvironment load(Path file) {
        try {
            return Files.exists(file) ? new Gson().fromJson(Files.readString(file), MapEnvironment.class) : DEFAULT;
        } catch (IOException | RuntimeException e) {
            // I/O and parse failures both surface as one IllegalStateException with the cause
            // attached.
            throw new IllegalStateException("Cannot read map environment", e);
        }
    }

    static void save(Path file, MapEnvironment environment) throws IOException {
        Battlefields.write(file, new Gson().toJson(environment));
    }

    void apply(ServerLevel level) {
        // The lookup always finds a value, because the constructor only admits keys of TIMES.
        level.m_8615_(TIMES.get(time));
        switch (weather) {
            case "clear" -> level.m_8606_(WEATHER_TICKS, 0, false, false);
            case "rain" -> level.m_8606_(0, WEATHER_TICKS, true, false);
            // Anything that is not clear or rain is thunder, since the constructor admits only
            // these three values.
            default -> level.m_8606_(0, WEATHER_TICKS, true, true);
        }
    }
}
