package dev.warfare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class BotTeamwork {
    static final double HELP_RANGE_SQUARED = 32.0 * 32.0;

    record Ally(double distanceSquared, boolean threatened) {
    }

    /**
     * An ally needs help while it is engaged with a visible enemy, or when an enemy hurt it 0 to
     * 100 ticks ago inclusive.
     */
    static boolean needsHelp(boolean hurtByEnemy, int ticksSinceHurt, boolean engaged) {
        return engaged || hurtByEnemy && ticksSinceHurt >= 0 && ticksSinceHurt <= 100;
    }

    static int support(List<Ally> allies) {
        int nearest = -1;
        // Starts one past the range so any in-range ally beats it; returns -1 when no threatened
        // ally is in range.
        double best = HELP_RANGE_SQUARED + 1;
        for (int i = 0; i < allies.size(); i++) {
            Ally ally = allies.get(i);
            // Strict less-than keeps the earliest ally on equal distances.
            if (ally.threatened() && ally.distanceSquared() <= HELP_RANGE_SQUARED && ally.distanceSquared() < best) {
                nearest = i;
                best = ally.distanceSquared();
            }
        }
        return nearest;
    }

    static boolean grouped(int leftTeam, int leftIndex, int rightTeam, int rightIndex, double distanceSquared) {
        // Bots share a group when on the same team, in the same block of four indices (0-3, 4-7,
        // ...), and within 48 blocks.
        return leftTeam == rightTeam && leftIndex / 4 == rightIndex / 4
                && distanceSquared <= 48 * 48;
    }

    record Offset(double x, double z) {
    }

    static Offset formation(int index, double yaw) {
        // The first two slots stand 4 blocks behind, the rest 8; even indices go to one side at 3
        // blocks, odd to the other.
        double rank = index < 2 ? 4 : 8;
        double file = index % 2 == 0 ? -3 : 3;
        return new Offset(
                -Math.cos(yaw) * rank - Math.sin(yaw) * file,
                -Math.sin(yaw) * rank + Math.cos(yaw) * file);
    }

    /** Remembers when each bot was last hurt; a hit counts as active for 100 ticks. */
    static final class Signals {
        private final Map<UUID, Long> hurt = new HashMap<>();

        void hurt(UUID bot, long tick) {
            hurt.put(bot, tick);
        }

        boolean active(UUID bot, long tick) {
            Long hit = hurt.get(bot);
            // A hit at tick 100 is active through tick 200; a recorded tick later than now counts
            // as inactive.
            return hit != null && tick >= hit && tick - hit <= 100;
        }

        void prune(long now) {
            // Drops expired entries and those dated after now, matching what active treats as
            // inactive.
            hurt.entrySet().removeIf(hit -> now < hit.getValue() || now - hit.getValue() > 100);
        }

        void clear() {
            hurt.clear();
        }
    }

    /**
     * Holds a bot for up to three seconds while waiting for allies. Once released, or once no squad
     * member is straggling, it no longer waits until reset.
     */
    static final class Rally {
        private long started = Long.MIN_VALUE;
        private boolean released;

        boolean waitForAllies(long now, boolean straggling) {
            if (released) {
                return false;
            }
            if (!straggling) {
                released = true;
                return false;
            }
            // Long.MIN_VALUE marks that the wait has not begun; the first call starts the clock.
            if (started == Long.MIN_VALUE) {
                started = now;
            }
            // Sixty ticks is the three-second limit.
            if (now - started >= 60) {
                released = true;
                return false;
            }
            return true;
        }

        void reset() {
            started = Long.MIN_VALUE;
            released = false;
        }
    }

    private BotTeamwork() {
    }
}
