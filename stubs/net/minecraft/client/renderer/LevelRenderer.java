// Stand-in for Minecraft 1.20.1: only the members this mod calls. No chunk is compiled.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;

public class LevelRenderer {
    public boolean m_202430_(BlockPos pos) { return false; }
}
