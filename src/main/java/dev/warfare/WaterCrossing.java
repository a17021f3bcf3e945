/*
 * Tracks a swim toward a target and judges whether leaving the water counts as forward progress.
 * Each tick, observe starts a crossing on the first wet call and fixes the entry, goal and unit
 * heading. It ends the crossing only after ten distinct dry ticks.
 */
package dev.warfare;

/** Detects a forward-progress swim and the confirmed exit on the far shore. */
final class WaterCrossing {
    private boolean active;
    private boolean haveDry;
    private int dryTicks;
    private long lastDryTick = Long.MIN_VALUE;
    private double dryX, dryZ, entryX, entryZ, goalX, goalZ, headingX, headingZ;

    void observe(long tick, boolean inWater, double x, double z, double targetX, double targetZ) {
        if (inWater) {
            dryTicks = 0;
            if (!active) {
                active = true;
                entryX = haveDry ? dryX : x;
                entryZ = haveDry ? dryZ : z;
                goalX = targetX;
                goalZ = targetZ;
                double dx = goalX - entryX, dz = goalZ - entryZ, length = Math.hypot(dx, dz);
                headingX = length > 0.01 ? dx / length : 0;
                headingZ = length > 0.01 ? dz / length : 0;
            }
            return;
        }
        // Repeated dry calls within one tick count once toward the ten.
        if (lastDryTick == tick) return;
        lastDryTick = tick;
        if (!active || ++dryTicks >= 10) {
            active = false;
            haveDry = true;
            dryX = x;
            dryZ = z;
        }
    }

    boolean active() { return active; }
    double goalX() { return goalX; }
    double goalZ() { return goalZ; }

    boolean forwardExit(double x, double z) {
        if (!active) return true;
        double progress = (x - entryX) * headingX + (z - entryZ) * headingZ;
        // Example: entry (0,0), goal (10,0), at (3,0) gives progress 3 and 7+1 < 10, so true.
        return progress >= 2.0 && Math.hypot(x - goalX, z - goalZ) + 1.0 < Math.hypot(entryX - goalX, entryZ - goalZ);
    }
}
