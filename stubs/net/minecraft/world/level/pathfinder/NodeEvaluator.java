// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public abstract class NodeEvaluator {
    protected boolean f_77318_, f_77319_, f_77320_, f_254638_;

    /** setCanPassDoors, setCanOpenDoors, setCanFloat, setCanWalkOverFences and their getters. */
    public void m_77351_(boolean value) { f_77318_ = value; }
    public void m_77355_(boolean value) { f_77319_ = value; }
    public void m_77358_(boolean value) { f_77320_ = value; }
    public void m_254850_(boolean value) { f_254638_ = value; }
    public boolean m_77357_() { return f_77318_; }
    public boolean m_77360_() { return f_77319_; }
    public boolean m_77361_() { return f_77320_; }
    public boolean m_255100_() { return f_254638_; }


    /** getBlockPathType: no terrain here, every cell is walkable. */
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) { return BlockPathTypes.WALKABLE; }
}
