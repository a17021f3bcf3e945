// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class ForcedChunksSavedData extends SavedData {
    private final LongSet chunks = new LongOpenHashSet();

    /**
     * Tag ignored; Minecraft loads forced chunks from it.
     */
    public static ForcedChunksSavedData m_151483_(CompoundTag tag) {return new ForcedChunksSavedData();}

    public LongSet m_46116_() {return chunks;}

    public CompoundTag m_7176_(CompoundTag tag) {return tag;}
}
