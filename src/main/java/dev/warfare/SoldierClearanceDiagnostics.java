/*
 * Builds a two-block-high air corridor inside a stone shell, places a newly created soldier at one
 * end and asks its navigator for a route to the far end, throwing with the soldier's height when
 * the check fails. Every overwritten block state is saved first and written back in finally, so
 * the level is restored whether the check passes or throws.
 */
package dev.warfare;

import java.util.LinkedHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Probe that checks a soldier can still path through a two-block-high corridor. */
final class SoldierClearanceDiagnostics {
    static void validate(ServerLevel level) {
        var origin = new BlockPos(0, level.m_151558_() - 10, 0);
        var saved = new LinkedHashMap<BlockPos, BlockState>();
        var probe = SoldierEntity.TYPE.get().m_20615_(level);
        if (probe == null) throw new IllegalStateException("Cannot create clearance probe.");
        try {
            // Stone shell around an air corridor 7 long, 2 high and 1 wide.
            for (int x = -1; x <= 7; ++x) for (int z = -1; z <= 1; ++z) for (int y = -1; y <= 2; ++y) {
                var position = origin.m_7918_(x, y, z);
                saved.put(position, level.m_8055_(position));
                // Of the 108 positions visited (9 by 3 by 4), only x 0 to 6 at z 0 and y 0 to 1
                // are air, 14 blocks in all.
                var wall = x == -1 || x == 7 || z != 0 || y == -1 || y == 2;
                level.m_7731_(position, wall ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 18);
            }
            probe.m_7678_(0.5D, origin.m_123342_(), 0.5D, 0.0f, 0.0f);
            probe.m_6853_(true);
            var navigator = probe.m_21573_();
            // The target at x 6 is the last air column before the end wall.
            var path = navigator.m_7864_(origin.m_7918_(6, 0, 0), 0);
            if (probe.m_20206_() >= 2.0f || path == null || !path.m_77403_())
                throw new IllegalStateException("Soldier cannot route through a two-block-high corridor (height="
                        + probe.m_20206_() + ").");
        } finally {
            probe.m_21573_().m_26573_();
            probe.m_146870_();
            saved.forEach((position, state) -> level.m_7731_(position, state, 18));
        }
    }

    private SoldierClearanceDiagnostics() {}
}
