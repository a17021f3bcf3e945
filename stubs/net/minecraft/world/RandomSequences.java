// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Named random sequences of a world (none are used); saved with the level's data. */
public class RandomSequences extends SavedData {
    public RandomSequences(long seed) {
    }

    /**
     * Writes nothing here; the game saves each sequence.
     */
    public CompoundTag m_7176_(CompoundTag tag) {return tag;}
}
