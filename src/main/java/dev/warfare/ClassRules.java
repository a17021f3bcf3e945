/*
 * Maps class ids 0 to 3 to names, descriptions and per-class numbers for medical kits, melee code,
 * speed, battery, range and reserve cap, plus refill arithmetic.
 */
package dev.warfare;

public final class ClassRules {
    public static final int INFANTRY = 0;
    public static final int HEAVY = 1;
    public static final int SCOUT = 2;
    public static final int SUPPORT = 3;
    public static final String[] NAMES = {"Infantry", "Heavy", "Scout", "Support"};
    public static final String[] DESCRIPTIONS = {
            "Attack drone / 192m / 2min / baton",
            "RPG: 3 rockets / hammer / 10% slower",
            "Thermal tags / 512m / 5min / knife / less ammo",
            "2 ammo piles / 8 mortar shells / repair crowbar"};

    public static final int TAG_TICKS = 200;
    public static final int PILE_USES = 2;
    public static final int ROCKETS = 3;
    public static final int MORTAR_SHELLS = 8;

    /**
     * Scout gets 1, Support 2, every other id 0.
     */
    public static int medicalKit(int classId) {
        return classId == SCOUT ? 1 : classId == SUPPORT ? 2 : 0;
    }

    public static boolean valid(int classId) {
        return classId >= INFANTRY && classId < NAMES.length;
    }

    /**
     * Any id other than 1 to 3, invalid ones included, gets 9.
     */
    public static int melee(int classId) {
        return classId == HEAVY ? 2 : classId == SCOUT ? 1 : classId == SUPPORT ? 8 : 9;
    }

    public static double speed(int classId) {
        return classId == HEAVY ? -0.1 : 0;
    }

    public static int battery(int classId) {
        // Scout 6000, Infantry 2400, every other id 0.
        return classId == SCOUT ? 6000 : classId == INFANTRY ? 2400 : 0;
    }

    public static double range(int classId) {
        // Every other id, invalid ones included, falls to 256.
        return classId == SCOUT ? 512 : classId == INFANTRY ? 192 : 256;
    }

    public static int reserve(int classId, int reserve) {
        // Only Scout has its reserve capped at 120.
        return classId == SCOUT ? Math.min(120, reserve) : reserve;
    }

    /** Rounds that can be added without exceeding capacity, never negative. */
    public static int refillRounds(int current, int capacity, int requested) {
        // Negative current or requested values count as zero; e.g. current 25, capacity 30,
        // requested 10 gives min(10, 5) = 5, and current 35 gives 0.
        return Math.min(Math.max(0, requested), Math.max(0, capacity - Math.max(0, current)));
    }

    public static boolean refillable(String publicTypeName) {
        // Every type name except LAUNCHER is refillable.
        return !publicTypeName.equals("LAUNCHER");
    }

    private ClassRules() {
    }
}
