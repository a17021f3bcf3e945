// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Every chunk of a level is "loaded": a view over the level's set blocks. */
public class ChunkSource {
    protected final Level level;
    private final LevelLightEngine light = new LevelLightEngine();

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk m_7131_(int x, int z) {return new LevelChunk(level, new ChunkPos(x, z));}
    public LevelChunk m_62227_(int x, int z, boolean load) {return m_7131_(x, z);}
    public LevelLightEngine m_7827_() {return light;}
    /**
     * Forcing a chunk does nothing here.
     */
    public void m_6692_(ChunkPos pos, boolean forced) {}
}
