// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Fluid fluid;

    /**
     * The block mode and entity are ignored; vanilla picks the shape from them.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    public Vec3 m_45702_() {return from;}
    public Vec3 m_45693_() {return to;}

    /** Whether the ray stops at this block: a collision shape, or water when fluids count. */
    boolean hits(BlockState state, BlockGetter level, BlockPos pos) {
        if (!state.m_60812_(level, pos).m_83281_()) return true;
        return fluid != Fluid.NONE && !state.m_60819_().m_76178_();
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
