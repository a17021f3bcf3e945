/*
 * Holds the markers and region boxes an editor outline shows for one map, with an empty map
 * meaning nothing is shown. from builds a snapshot from a map's stored data, encode writes it to a
 * network buffer, and decode reads it back. Every path ends in the canonical constructor, so the
 * same limits on names, dimension, counts and coordinates hold for built and received snapshots.
 * encode and decode must stay in step field by field, in the same order and with the same string
 * bounds.
 */
package dev.warfare;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

public record EditorOutlineSnapshot(String map, String dimension,
        List<Marker> markers, List<MapRegions.Region> regions) {
    /**
     * Cap on marker count, equal to the sum of the group limits used in from (64 + 2 + 128 + 128 =
     * 322), so a full build never exceeds what decode accepts.
     */
    public static final int LIMIT = 64 + 128 + 128 + 2;

    /**
     * Builds a snapshot with no regions.
     */
    public EditorOutlineSnapshot(String map, String dimension, List<Marker> markers) {
        this(map, dimension, markers, List.of());
    }

    /**
     * The only valid shape for an empty map name: the constructor rejects an empty map paired with
     * any dimension, marker or region.
     */
    public static final EditorOutlineSnapshot CLEAR =
            new EditorOutlineSnapshot("", "", List.of());

    /**
     * Marker with kind 0 to 4 and team -1 to 1, where -1 is used as "no team" by from; any value
     * outside the checked ranges throws, so a bad marker can never be stored.
     */
    public record Marker(int kind, int team, String name, double x, double y, double z,
            double radius) {
        public Marker {
            // The name must be non-null, at most 64 characters and free of control characters, the
            // position must be finite with |x| and |z| at most 2.9999984E7 and y in [-64, 320),
            // and the radius must lie in [0.5, 128].
            if (kind < 0 || kind > 4 || team < -1 || team > 1 || name == null
                    || name.length() > 64 || name.chars().anyMatch(Character::isISOControl)
                    || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 2.9999984E7 || Math.abs(z) > 2.9999984E7
                    || y < -64 || y >= 320 || !Double.isFinite(radius)
                    || radius < .5 || radius > 128)
                throw new IllegalArgumentException("Invalid editor marker");
        }
    }

    /**
     * The lists are copied before the checks, so later changes to the caller's lists can't alter a
     * validated snapshot. A non-empty map must be 1 to 32 characters of lowercase letters, digits,
     * '_' or '-', not starting with '_' or '-', and its dimension is fixed by the name: map
     * "desert" requires "warfare:editor_desert".
     */
    public EditorOutlineSnapshot {
        markers = List.copyOf(markers);
        regions = List.copyOf(regions);
        if (regions.size() > 64)
            throw new IllegalArgumentException("Too many editor regions");
        if (map == null || dimension == null || markers.size() > LIMIT || (map.isEmpty()
                ? !dimension.isEmpty() || !markers.isEmpty() || !regions.isEmpty()
                : !map.matches("[a-z0-9][a-z0-9_-]{0,31}")
                        || !dimension.equals("warfare:editor_" + map)))
            throw new IllegalArgumentException("Invalid editor context");
    }

    /**
     * Writes map and dimension, then a marker count with each marker's fields, then a region count
     * with each region's name, type and min and max corners.
     */
    static void encode(EditorOutlineSnapshot snapshot, FriendlyByteBuf out) {
        out.m_130072_(snapshot.map, 32);
        out.m_130072_(snapshot.dimension, 64);
        out.m_130130_(snapshot.markers.size());
        for (var marker : snapshot.markers) {
            out.m_130130_(marker.kind);
            out.writeInt(marker.team);
            out.m_130072_(marker.name, 64);
            out.writeDouble(marker.x);
            out.writeDouble(marker.y);
            out.writeDouble(marker.z);
            out.writeDouble(marker.radius);
        }
        out.m_130130_(snapshot.regions.size());
        for (var region : snapshot.regions) {
            out.m_130072_(region.name(), 48);
            out.m_130072_(region.type(), 5);
            out.writeDouble(region.minX());
            out.writeDouble(region.minY());
            out.writeDouble(region.minZ());
            out.writeDouble(region.maxX());
            out.writeDouble(region.maxY());
            out.writeDouble(region.maxZ());
        }
    }

    static EditorOutlineSnapshot decode(FriendlyByteBuf input) {
        var map = input.m_130136_(32);
        var dimension = input.m_130136_(64);
        int count = input.m_130242_();
        // The count is checked before it is used as the list capacity, so a negative count or one
        // above 322 is rejected without a large allocation.
        if (count < 0 || count > LIMIT)
            throw new IllegalArgumentException("Too many editor markers");
        var markers = new ArrayList<Marker>(count);
        // Each Marker constructor validates its fields, so one bad marker in the buffer makes the
        // whole decode throw.
        for (int index = 0; index < count; index++)
            markers.add(new Marker(input.m_130242_(), input.readInt(),
                    input.m_130136_(64), input.readDouble(), input.readDouble(),
                    input.readDouble(), input.readDouble()));
        int regionCount = input.m_130242_();
        if (regionCount < 0 || regionCount > 64)
            throw new IllegalArgumentException("Too many editor regions");
        var regions = new ArrayList<MapRegions.Region>();
        for (int index = 0; index < regionCount; index++)
            regions.add(new MapRegions.Region(input.m_130136_(48),
                    input.m_130136_(5),
                    input.readDouble(), input.readDouble(), input.readDouble(),
                    input.readDouble(), input.readDouble(), input.readDouble()));
        // Revalidates map, dimension and region count as a whole; a region count above 64 has
        // already been rejected.
        return new EditorOutlineSnapshot(map, dimension, markers, regions);
    }

    /**
     * Turns the four stored marker groups into markers of kinds 0 to 3 by group index and copies
     * the stored regions, then ties the dimension to the map name.
     */
    static EditorOutlineSnapshot from(String map, Map<String, Object> data) {
        var markers = new ArrayList<Marker>();
        var gson = new Gson();
        String[] groups = {"zones", "spawns", "vehicleSpawns", "mortars"};
        int[] limits = {64, 2, 128, 128};
        for (int group = 0; group < groups.length; group++) {
            var element = gson.toJsonTree(data.get(groups[group]));
            // A missing group becomes a JSON null, which is not an array, so it is skipped.
            if (!element.isJsonArray())
                continue;
            var values = element.getAsJsonArray();
            // The cap applies to entries read, not markers kept: with 70 zones, entries 64 to 69
            // are never looked at, even if some earlier ones are dropped.
            for (int marker = 0,
                    max = Math.min(values.size(), limits[group]); marker < max;
                    marker++) {
                var object = values.get(marker).getAsJsonObject();
                try {
                    // A mortar entry whose type is "ammo" becomes kind 4; any other entry keeps
                    // its group index as its kind.
                    int kind = group == 3 && object.has("type")
                            && object.get("type").getAsString().equals("ammo") ? 4
                                    : group;
                    String name = object.has("name") ? object.get("name").getAsString()
                            : groups[group];
                    int team = object.has("team") ? object.get("team").getAsInt() : -1;
                    // Zones and mortars read their radius with a default of 12; spawns and vehicle
                    // spawns use a fixed 1.5.
                    double radius = group == 0 || group == 3 ? ZoneSize.read(object, 12)
                            : 1.5;
                    // An entry missing x, y or z, or one that fails Marker validation, throws into
                    // the catch below and is left out.
                    markers.add(new Marker(kind, team, name, object.get("x")
                            .getAsDouble(), object.get("y").getAsDouble(),
                            object.get("z").getAsDouble(), radius));
                } catch (IllegalArgumentException | IllegalStateException
                        | NullPointerException ignored) {
                }
            }
        }
        var regions = new ArrayList<MapRegions.Region>();
        var regionElement = gson.toJsonTree(data.get("regions"));
        // Regions are taken as Gson parses them, with no per-entry filtering, so more than 64
        // makes the constructor throw.
        if (regionElement.isJsonArray()) for (var element : regionElement
                .getAsJsonArray())
            regions.add(gson.fromJson(element, MapRegions.Region.class));
        return new EditorOutlineSnapshot(map, "warfare:editor_" + map, markers,
                regions);
    }
}
