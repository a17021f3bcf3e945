/*
 * Maps an index, taken modulo 56, to one of 7 radii times 8 turns in eighth-circle steps around
 * goalAngle, with side mirroring the turn. For example, index 9 gives radius 8 and turn 1, so the
 * angle is goalAngle + side·π/4.
 */
package dev.warfare;

final class BotLandDetour {
    static final int CANDIDATES = 56;
    private static final int[] RADII = { 4, 8, 12, 16, 24, 32, 48 };
    private static final int[] TURNS = { 2, 1, 3, 0, -1, -2, -3, 4 };

    record Offset(double x, double z) {}

    static Offset candidate(int index, int side, double goalAngle) {
        int slot = Math.floorMod(index, CANDIDATES);
        int radius = RADII[slot / TURNS.length];
        int turn = TURNS[slot % TURNS.length];
        double angle = goalAngle + side * turn * Math.PI / 4.0;
        return new Offset(
            Math.cos(angle) * radius, Math.sin(angle) * radius);
    }

    private BotLandDetour() {}
}
