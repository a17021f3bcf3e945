package dev.warfare;

/**
 * Keeps bots of one team from bunching up: a push away from friends standing too close, stable
 * capture spots on an objective and a reserve ring around it for the rest.
 */
final class BotSpacing {
    /** Friends closer than this (horizontally, within 2 blocks of height) push a bot away. */
    private static final double PERSONAL = 2.5;
    /** At most this many friends are counted per scan. */
    private static final int FRIENDS = 8;
    /** Capture spots per objective: 8 on an inner ring and 8 on an outer one. */
    private static final int SPOTS = 16;
    /**
     * In radians. Multiplying an index by it spreads consecutive indices around the circle.
     */
    private static final double GOLDEN_ANGLE = 2.399963;

    record Offset(double x, double z) {
    }

    /** The push from nearby friends found in one scan. */
    static final class Pressure {
        private int count;
        private double x, z;

        void reset() {
            count = 0;
            x = 0.0;
            z = 0.0;
        }

        boolean full() {
            return count >= FRIENDS;
        }

        /** d* point from the friend to this bot; ids only break ties between bots standing on the same spot. */
        void friend(int self, int other, double dx, double dy, double dz) {
            // Once eight friends count, the rest are ignored. Friends more than 2 blocks above or
            // below never push.
            if (full() || self == other || Math.abs(dy) > 2.0) return;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance >= PERSONAL) return;
            if (distance < 1.0E-3) {
                // Same spot: each side of the pair steps a different way.
                double angle = (Math.min(self, other) * 31 + Math.max(self, other)) * GOLDEN_ANGLE + (self < other ? 0.0 : Math.PI);
                // Both bots compute the same base angle from min/max of the ids. The extra π on
                // one side sends them in opposite directions.
                dx = Math.cos(angle);
                dz = Math.sin(angle);
                // Treated as 1 block apart: dx / distance stays a unit vector, and the push is
                // (2.5 − 1) / 2.5 × 1.5 = 0.9.
                distance = 1.0;
            }
            // The push grows from 0 at the edge to 1.5 blocks when touching.
            double push = (PERSONAL - Math.min(distance, PERSONAL)) / PERSONAL * 1.5;
            // Example: a friend 1.25 blocks away pushes (2.5 − 1.25) / 2.5 × 1.5 = 0.75 blocks
            // directly away.
            x += dx / distance * push;
            z += dz / distance * push;
            count++;
        }

        boolean crowded() {
            return count > 0;
        }

        /** The push, at most 3 blocks long. */
        double x() {
            return x * scale();
        }

        double z() {
            return z * scale();
        }

        private double scale() {
            double length = Math.sqrt(x * x + z * z);
            // Eight pushes can sum to 12 blocks. A sum of (3, 4) has length 5 and scales by 0.6 to
            // (1.8, 2.4).
            return length > 3.0 ? 3.0 / length : 1.0;
        }
    }

    private BotSpacing() {
    }

    /**
     * Whether a bot in a gunfight holds its ground: only on its objective, with room around it,
     * and not while a clear shot is blocked.
     */
    static boolean hold(boolean holdingObjective, boolean crowded, boolean canFire, boolean shouldFire) {
        // A bot that can fire but should not keeps moving. One that cannot fire holds.
        return holdingObjective && !crowded && (!canFire || shouldFire);
    }

    /** A free capture spot (bit n of used = spot n taken), starting at the bot's own; -1 when all are taken. */
    static int claim(int index, int used) {
        // Wraps around from the bot's own spot. Example: index 15 with spot 15 taken tries spot 0
        // next. floorMod maps a negative index into 0–15.
        for (int step = 0; step < SPOTS; step++) {
            int spot = Math.floorMod(index + step, SPOTS);
            if ((used & 1 << spot) == 0) return spot;
        }
        return -1;
    }

    /** Capture spot n, inside the objective: 30 % or 60 % of its radius out. */
    static Offset capture(int spot, double radius) {
        // Spots 0–7 form the inner ring and 8–15 the outer one. The outer ring is turned 22.5° so
        // its spots sit between inner ones. Example: spot 9 lies at 67.5°, 0.6 × radius out.
        int ring = spot / 8;
        double angle = Math.toRadians((spot % 8) * 45.0 + ring * 22.5);
        double distance = radius * (0.3 + 0.3 * ring);
        return new Offset(Math.cos(angle) * distance, Math.sin(angle) * distance);
    }

    /** A bot without a capture spot waits on the rim, at 75 % of the radius, spread by its index. */
    static Offset reserve(int index, double radius) {
        double angle = index * GOLDEN_ANGLE;
        return new Offset(Math.cos(angle) * radius * 0.75, Math.sin(angle) * radius * 0.75);
    }

    /** Spacing waits while paused, swimming, riding, detouring or pressed against a wall. */
    static boolean allowed(boolean paused, boolean inWater, boolean passenger, boolean detour, boolean collided) {
        return !paused && !inWater && !passenger && !detour && !collided;
    }

    /** A spacing path is taken only when it is safe and reaches its end. */
    static boolean accept(boolean spacing, boolean seeded, boolean safePath, boolean reachable) {
        // Paths that are not for spacing are always accepted.
        return !spacing || seeded && safePath && reachable;
    }
}
