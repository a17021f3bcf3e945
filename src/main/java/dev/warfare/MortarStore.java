package dev.warfare;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Mortar and ammo-pile emplacement points in {@code mortars.json}:
 * {@code {"schema":2,"points":[...]}}. Schema 2 marks entity links written by the current code.
 */
final class MortarStore {
    /**
     * The schema is written on every save, but reading here does not look at it.
     */
    static final int SCHEMA = 2;
    /** Points closer than this would share one operator or repair position. */
    private static final double SPACING = 4;

    static final class Point {
        String name, dimension;
        String type = "mortar";
        double x, y, z;
        double radius = 12;
        float yaw;
        int regenSeconds;
        float maxHealth, health;
        boolean capturable = true;
        UUID entity;
        long readyAt;

        /** For Gson, so fields missing from older files keep their defaults. */
        private Point() {
        }

        Point(String name, String dimension, double x, double y, double z, float yaw, int regenSeconds, float maxHealth) {
            this.name = name;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.regenSeconds = regenSeconds;
            this.maxHealth = maxHealth;
            // A new point starts at full health.
            this.health = maxHealth;
        }
    }

    /** A missing file reads as an empty, mutable list. */
    static List<Point> load(Path file) throws IOException {
        return points(file, Point.class, "mortar");
    }

    /** The "points" list of a point file; a missing file reads as an empty, mutable list. */
    static <T> List<T> points(Path file, Class<T> type, String kind) throws IOException {
        List<T> points = new ArrayList<>();
        if (!Files.exists(file)) return points;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // A file without "points" reads as empty. Each element is converted separately, and
            // one bad element fails the whole load.
            if (root.has("points")) for (JsonElement element : root.getAsJsonArray("points"))
                points.add(new Gson().fromJson(element, type));
        } catch (RuntimeException e) {
            // Parse and conversion errors are wrapped, while read errors from readString pass
            // through unchanged.
            throw new IOException("Invalid " + kind + " file " + file.getFileName(), e);
        }
        return points;
    }

    static void save(Path file, Collection<Point> points) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.add("points", new Gson().toJsonTree(List.copyOf(points)));
        Battlefields.write(file, new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    /** Checks the point's own values and its distance to the others; a point of the same name is being replaced. */
    static void validatePlacement(Point point, Collection<Point> others) {
        if (point.name == null || point.name.isBlank() || point.name.length() > 32 || point.name.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Emplacement name must be 1–32 printable characters");
        if (point.dimension == null || point.dimension.isBlank()) throw new IllegalArgumentException("Missing dimension");
        if (!"mortar".equals(point.type) && !"ammo".equals(point.type)) throw new IllegalArgumentException("Emplacement type must be mortar or ammo");
        if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)
                || Math.abs(point.x) > 29_999_984 || Math.abs(point.z) > 29_999_984 || !Float.isFinite(point.yaw))
            throw new IllegalArgumentException("Position outside world bounds");
        if (point.regenSeconds < 5 || point.regenSeconds > 3600) throw new IllegalArgumentException("Regeneration must be 5–3600 seconds");
        // The negated range makes a NaN health fail too.
        if (!(point.maxHealth >= 1 && point.maxHealth <= 10_000)) throw new IllegalArgumentException("Health must be 1–10000");
        ZoneSize.validate(point.radius);
        for (Point other : others) {
            // Skipping the same name lets a point move near its own old spot, and points in other
            // dimensions never clash.
            if (other.name.equals(point.name) || !other.dimension.equals(point.dimension)) continue;
            double dx = other.x - point.x, dy = other.y - point.y, dz = other.z - point.z;
            // Comparing squared distances avoids a square root; points exactly 4 blocks apart
            // pass.
            if (dx * dx + dy * dy + dz * dz < SPACING * SPACING)
                throw new IllegalArgumentException("Emplacements must be at least 4 blocks apart");
        }
    }

    private MortarStore() {
    }
}
