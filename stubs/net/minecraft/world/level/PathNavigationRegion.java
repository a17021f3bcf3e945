// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A read view of a level for path finding. */
public class PathNavigationRegion implements BlockGetter {
    private final Level level;

    /**
     * The bounds are ignored; vanilla reads only the chunks between them.
     */
    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
    }

    public BlockState m_8055_(BlockPos pos) {return level.m_8055_(pos);}
    public FluidState m_6425_(BlockPos pos) {return level.m_6425_(pos);}
}
