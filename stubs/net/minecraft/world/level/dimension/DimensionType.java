// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.dimension;

/** Build limits of a dimension. */
public record DimensionType(int f_156647_, int f_156648_) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384);
}
