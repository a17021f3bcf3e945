// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.scores.ScoreboardSaveData;

/** The server's scoreboard; no objectives or teams are kept. */
public class ServerScoreboard {
    public ScoreboardSaveData m_180013_(CompoundTag tag) {return new ScoreboardSaveData();}
}
