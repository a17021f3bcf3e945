package dev.warfare;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

import net.minecraft.world.phys.Vec3;

/** Block columns to try when spawning at an objective: 2 to 8 blocks from its core, in random order. */
final class ObjectiveSpawns {
    private static final int INNER = 2, OUTER = 8, TRIES = 48;

    record Column(int x, int z) {
    }

    private ObjectiveSpawns() {
    }

    static List<Column> candidates(double x, double z, RandomGenerator random) {
        // Floor rather than a cast, so negative coordinates map to the block they lie in: -0.5
        // becomes -1.
        int centreX = (int) Math.floor(x), centreZ = (int) Math.floor(z);
        List<Column> columns = new ArrayList<>();
        for (int dx = -OUTER; dx <= OUTER; dx++) for (int dz = -OUTER; dz <= OUTER; dz++) {
            int squared = dx * dx + dz * dz;
            // The ring is inclusive at both radii and holds 188 columns, more than TRIES.
            if (squared >= INNER * INNER && squared <= OUTER * OUTER) columns.add(new Column(centreX + dx, centreZ + dz));
        }
        // Fisher-Yates, then only the first few are offered.
        for (int i = columns.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            var swap = columns.get(i);
            columns.set(i, columns.get(j));
            columns.set(j, swap);
        }
        // At most 48 columns are returned, as an immutable list.
        return List.copyOf(columns.subList(0, Math.min(TRIES, columns.size())));
    }

    /** Feet in the middle of the column at the given height. */
    static Vec3 feet(Column column, double y) {
        // The extra 0.5 puts the feet in the middle of the block column.
        return new Vec3(column.x() + 0.5, y, column.z() + 0.5);
    }
}
