// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.WorldOptions;

/** The world's saved settings: name, seed, default game mode. */
public class WorldData implements ServerLevelData {
    private final String name;
    private final WorldOptions options;
    private GameType gameType = GameType.SURVIVAL;

    public WorldData(String name, long seed) {
        this.name = name;
        this.options = new WorldOptions(seed);
    }

    public String m_5462_() {return name;}
    public String getLevelName() {return name;}
    public GameType m_5464_() {return gameType;}
    public GameType getGameType() {return gameType;}
    public void m_5458_(GameType type) {gameType = type;}
    public void setGameType(GameType type) {gameType = type;}
    public ServerLevelData m_5996_() {return this;}
    public ServerLevelData overworldData() {return this;}
    public WorldOptions m_246337_() {return options;}
    public WorldOptions worldGenOptions() {return options;}
    public boolean m_7513_() {return false;}
    public boolean isDebugWorld() {return false;}
}
