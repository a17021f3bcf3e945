package dev.warfare;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/** Budgets path searches per bot and per world in the current tick. */
final class BotWorkBudget {
    // Path searches an admitted bot may start in one tick.
    static final int PATHS_PER_BOT = 4;
    // Nodes granted to an ordinary path search.
    static final int NODES_PER_SEARCH = 512;
    /**
     * 2048 nodes per bot per tick.
     */
    static final int NODES_PER_BOT = NODES_PER_SEARCH * PATHS_PER_BOT;
    // Upper bound on the nodes a single search may request.
    static final int RECOVERY_NODES = NODES_PER_SEARCH * 2;

    /** Accounting for one world. */
    static final class Window {
        private long tick = Long.MIN_VALUE;
        private final LinkedHashMap<UUID, Long> waiting = new LinkedHashMap<>();
        private final Map<UUID, Integer> admitted = new HashMap<>();
        private final Map<UUID, Integer> nodes = new HashMap<>();

        /** Admits at most two waiting bots per tick, oldest first; admitted bots may re-enter. */
        boolean claim(long tick, UUID bot) {
            // A new tick clears admissions and spending, and forgets waiting bots queued more than
            // 4 ticks ago.
            if (tick != this.tick) {
                this.tick = tick;
                admitted.clear();
                nodes.clear();
                waiting.entrySet().removeIf(entry -> tick - entry.getValue() > 4);
            }
            if (admitted.containsKey(bot)) {
                return true;
            }
            // put keeps the original queue position of a bot already waiting, while updating its
            // tick.
            waiting.put(bot, tick);
            // Only the head of the queue can be admitted, so bots enter in arrival order.
            if (admitted.size() < 2 && waiting.keySet().iterator().next().equals(bot)) {
                waiting.remove(bot);
                admitted.put(bot, 0);
                return true;
            }
            return false;
        }

        boolean path(long tick, UUID bot) {
            return search(tick, bot, NODES_PER_SEARCH) > 0;
        }

        /** Returns the search allowance granted to a ready bot, or zero when unavailable. */
        int search(long tick, UUID bot, int desiredNodes) {
            if (!claim(tick, bot)) {
                return 0;
            }
            int used = admitted.get(bot);
            int spent = nodes.getOrDefault(bot, 0);
            int remaining = NODES_PER_BOT - spent;
            if (used >= PATHS_PER_BOT || remaining <= 0) {
                return 0;
            }
            // Grants between 1 and 1024 nodes, capped by what remains; a request of 0 still gets
            // 1.
            int granted = Math.min(remaining, Math.max(1, Math.min(desiredNodes, RECOVERY_NODES)));
            admitted.put(bot, used + 1);
            nodes.merge(bot, granted, Integer::sum);
            return granted;
        }

        int remaining(long tick, UUID bot) {
            return tick != this.tick || !admitted.containsKey(bot) ? 0
                    : Math.min(PATHS_PER_BOT - admitted.get(bot),
                    (NODES_PER_BOT - nodes.getOrDefault(bot, 0)) / NODES_PER_SEARCH);
        }
    }

    /**
     * Weak keys let an unloaded world drop its window.
     */
    private static final Map<Level, Window> worlds = new WeakHashMap<>();

    static boolean claim(Level level, UUID bot) {
        return worlds.computeIfAbsent(level, ignored -> new Window())
                .claim(level.getGameTime(), bot);
    }

    static boolean path(Level level, UUID bot) {
        return worlds.computeIfAbsent(level, ignored -> new Window())
                .path(level.getGameTime(), bot);
    }

    static int search(Level level, UUID bot, int desiredNodes) {
        return worlds.computeIfAbsent(level, ignored -> new Window())
                .search(level.getGameTime(), bot, desiredNodes);
    }

    static int remaining(Level level, UUID bot) {
        Window window = worlds.get(level);
        return window == null ? 0 : window.remaining(level.getGameTime(), bot);
    }

    private BotWorkBudget() {
    }
}
