// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Plain: a jump request lasts one tick. */
public class JumpControl {
    public JumpControl(Mob mob) { }

    /**
     * Empty in this stub, so no jump ever happens; Minecraft flags a jump for the next tick.
     */
    public void m_24901_() {}

    public void m_8124_() {}
}
