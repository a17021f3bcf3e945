// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.dimension;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension's type and generator (f_63975_ type, f_63976_ generator). */
public record LevelStem(DimensionType f_63975_, ChunkGenerator f_63976_) {
}
