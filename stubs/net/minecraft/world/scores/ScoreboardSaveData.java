// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.scores;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** The scoreboard's saved data; no objectives or teams are kept. */
public class ScoreboardSaveData extends SavedData {
    public ScoreboardSaveData() {}

    @Override
    public CompoundTag m_7176_(CompoundTag tag) { return tag; }
}
