/*
 * Builds 833 probe offsets: every column within Chebyshev radius 3, each with y from -6 to 10.
 * They are sorted by cost, where vertical distance weighs 0.35 per squared step. The stable sort
 * keeps generation order on ties, and the list is unmodifiable.
 */
package dev.warfare;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Precomputed nearby-ground probes, cheapest first. */
final class BotGroundSearch {
    record Offset(int x, int y, int z) {
        double cost() {
            return x * x + z * z + y * y * 0.35;
        }
    }

    static final List<Offset> OFFSETS;

    static {
        var offsets = new ArrayList<Offset>();
        for (int radius = 0; radius <= 3; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    for (int y = -6; y <= 10; y++) offsets.add(new Offset(x, y, z));
                }
            }
        }
        offsets.sort(Comparator.comparingDouble(Offset::cost));
        OFFSETS = List.copyOf(offsets);
    }

    private BotGroundSearch() {}
}
