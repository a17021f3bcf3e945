package dev.warfare;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Vehicle spawn points in {@code vehicle-spawns.json}: {@code {"points":[...]}}. Field names are the
 * keys of the admin "vehicle-save" request, so a point serialised with Gson is a valid request.
 */
final class VehicleSpawnStore {
    static final class Point {
        String name, type, dimension;
        double x, y, z;
        float yaw;
        /** 0 and 1 are the teams, -1 is neutral. */
        int team = -1;
        /**
         * This is the default when a file omits the field. It lies inside validate's 5–3600 range.
         */
        int respawnSeconds = 60;
        /**
         * Zero means no requirement; a point is gated only when one of these is above zero.
         */
        int requiredScore, requiredElapsedSeconds;
        boolean requireBoth;
        UUID vehicle;

        /** For Gson, so fields missing from a file keep their defaults. */
        private Point() {
        }

        Point(String name, String type, String dimension, double x, double y, double z, float yaw, int team, int respawnSeconds) {
            this.name = name;
            this.type = type;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.team = team;
            this.respawnSeconds = respawnSeconds;
        }
    }

    /** A missing file reads as an empty, mutable list. */
    static List<Point> load(Path file) throws IOException {
        return MortarStore.points(file, Point.class, "vehicle spawn");
    }

    static void save(Path file, Collection<Point> points) throws IOException {
        JsonObject root = new JsonObject();
        // List.copyOf snapshots the collection before it is serialised, and throws on a null
        // element.
        root.add("points", new Gson().toJsonTree(List.copyOf(points)));
        Battlefields.write(file, new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    /** Same ranges as the /warfare admin vehicle commands. */
    static void validate(Point point) {
        // Length counts UTF-16 chars, so 1–32 chars. Blank names and any ISO control character are
        // refused.
        if (point.name == null || point.name.isBlank() || point.name.length() > 32 || point.name.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Vehicle spawn name must be 1–32 printable characters");
        // The type must be lowercase namespace:path, e.g. "example:tank". Only the path part may
        // contain '/'.
        if (point.type == null || !point.type.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Invalid vehicle type");
        if (point.dimension == null || point.dimension.isBlank()) throw new IllegalArgumentException("Missing dimension");
        // NaN and infinities fail isFinite. Only x and z are bounded, to ±29,999,984 blocks; y is
        // checked for finiteness alone.
        if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)
                || Math.abs(point.x) > 29_999_984 || Math.abs(point.z) > 29_999_984 || !Float.isFinite(point.yaw))
            throw new IllegalArgumentException("Position outside world bounds");
        // -1 is neutral, and 0 and 1 are the two teams, as in Point.team.
        if (point.team < -1 || point.team > 1) throw new IllegalArgumentException("Team must be russia, ukraine or neutral");
        // These limits must match the admin commands the class comment refers to. Changing them
        // here alone lets files hold values the commands refuse.
        if (point.respawnSeconds < 5 || point.respawnSeconds > 3600) throw new IllegalArgumentException("Respawn must be 5–3600 seconds");
        if (point.requiredScore < 0 || point.requiredScore > 1_000_000) throw new IllegalArgumentException("Required score must be 0–1000000");
        if (point.requiredElapsedSeconds < 0 || point.requiredElapsedSeconds > 3600)
            throw new IllegalArgumentException("Required time must be 0–3600 seconds");
    }

    private VehicleSpawnStore() {
    }
}
