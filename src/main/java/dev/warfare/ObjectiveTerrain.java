package dev.warfare;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/** The terrain of the live battlefield's objectives cannot be mined or blown up (creative players excepted). */
final class ObjectiveTerrain {
    static void mining(BlockEvent.BreakEvent event) {
        if (event.getPlayer() != null && event.getPlayer().m_7500_()) return;
        // Only a Level can be checked against the battlefield; breaks in any other kind of level
        // go ahead.
        if (event.getLevel() instanceof Level level && protectedBlock(level, event.getPos())) event.setCanceled(true);
    }

    /** Runs last, so it sees the final list of blocks the blast would destroy. */
    static void explosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        event.getAffectedBlocks().removeIf(pos -> protectedBlock(level, pos));
    }

    /** Within {@code radius} of the objective centre, measured to the point (a sphere, like capture). */
    static boolean contains(double x, double y, double z, double cx, double cy, double cz, double radius) {
        double dx = x - cx, dy = y - cy, dz = z - cz;
        // The test is inclusive, so radius 5 covers a point exactly 5 away.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    private static boolean protectedBlock(Level level, BlockPos pos) {
        Warfare warfare = Warfare.INSTANCE;
        // With no running instance, nothing is protected.
        return warfare != null && warfare.liveBattlefield(level)
                && warfare.objectiveContains(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    private ObjectiveTerrain() {
    }
}
