// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/** The world's saved settings: name, seed, default game mode. */
public class WorldData implements ServerLevelData {
    private final WorldOptions options;

    public WorldData(String name, long seed) {
        this.options = new WorldOptions(seed);
    }

    public ServerLevelData m_5996_() {return this;}
    public WorldOptions m_246337_() {return options;}
    public boolean m_7513_() {return false;}
}
