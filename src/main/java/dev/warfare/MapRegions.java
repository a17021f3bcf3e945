package dev.warfare;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Named boxes of a map, saved as a JSON list in its {@code regions.json}: "red" regions are out of
 * bounds for deployed players, "green" ones are safe from explosives. Edits return a new value.
 */
public record MapRegions(List<Region> regions) {
    /**
     * The constructor enforces this cap, so load, put and remove all throw once the list would
     * grow past 64. A put that replaces a same-named region does not grow it.
     */
    public static final int LIMIT = 64;
    public static final MapRegions EMPTY = new MapRegions(List.of());

    /** A box from the min corner (inclusive) to the max corner (exclusive). */
    public record Region(String name, String type, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Region {
            // The name is the key that put and remove match on, compared exactly.
            if (name == null || name.isBlank() || name.length() > 48 || name.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("Region name must be 1–48 printable characters");
            if (!"red".equals(type) && !"green".equals(type)) throw new IllegalArgumentException("Region type must be red or green");
            double[] bounds = {minX, minY, minZ, maxX, maxY, maxZ};
            // Finiteness is tested first because NaN would pass the ordering check below, where
            // every comparison with NaN is false.
            for (double value : bounds) if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid region bounds");
            if (minX >= maxX || minY >= maxY || minZ >= maxZ) throw new IllegalArgumentException("Invalid region bounds");
        }

        boolean contains(double x, double y, double z) {
            // Each axis is half-open, so two regions sharing a face never both contain a point on
            // that face.
            return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
        }
    }

    public MapRegions {
        // The copy makes the record immutable, and a null list or null element throws here.
        regions = List.copyOf(regions);
        if (regions.size() > LIMIT) throw new IllegalArgumentException("Maximum " + LIMIT + " regions");
    }

    /** A missing file reads as no regions. */
    static MapRegions load(Path file) {
        try {
            // JSON null makes fromJson return null, which List.of rejects. That and any other
            // runtime error surface as IllegalStateException.
            return Files.exists(file) ? new MapRegions(List.of(new Gson().fromJson(Files.readString(file), Region[].class))) : EMPTY;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read map regions", e);
        }
    }

    static void save(Path file, MapRegions regions) throws IOException {
        Battlefields.write(file, new GsonBuilder().setPrettyPrinting().create().toJson(regions.regions()));
    }

    /** Adds the region, replacing one with the same name. */
    MapRegions put(Region region) {
        List<Region> next = new ArrayList<>(regions);
        // Removing before appending moves a replaced region to the end of the list.
        next.removeIf(existing -> existing.name().equals(region.name()));
        next.add(region);
        return new MapRegions(next);
    }

    /**
     * Removes every region with that name, and throws IllegalArgumentException when there is none.
     */
    MapRegions remove(String name) {
        List<Region> next = new ArrayList<>(regions);
        if (!next.removeIf(existing -> existing.name().equals(name))) throw new IllegalArgumentException("Unknown region");
        return new MapRegions(next);
    }

    boolean contains(String type, double x, double y, double z) {
        // A match in any region of the type is enough, and regions may overlap.
        for (Region region : regions) if (region.type().equals(type) && region.contains(x, y, z)) return true;
        return false;
    }
}
