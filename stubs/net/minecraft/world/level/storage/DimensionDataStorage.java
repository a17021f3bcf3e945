// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data of one level, kept in memory for the life of the level. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        // Load is never called; Minecraft reads the saved file first.
        return (T) cache.computeIfAbsent(name, key -> create.get());
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        return (T) cache.get(name);
    }

    public void m_164855_(String name, SavedData data) {cache.put(name, data);}

    /** Marks everything clean; nothing is written to disk. */
    public void m_78151_() {
        for (SavedData data : cache.values()) data.m_77760_(false);
    }
}
