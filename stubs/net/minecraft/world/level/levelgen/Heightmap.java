// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a non-air block counts for this heightmap (ocean floor and motion blocking skip fluids). */
        public boolean counts(BlockState state) {
            if (this == WORLD_SURFACE || this == WORLD_SURFACE_WG) return true;
            return !state.m_60812_(null, null).m_83281_() || this != OCEAN_FLOOR && this != OCEAN_FLOOR_WG && !state.m_60819_().m_76178_();
        }
    }
}
