// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /**
     * Dirty marking does nothing here; Minecraft keeps the flag.
     */
    public void m_77762_() {}
    public void m_77760_(boolean dirty) {}
}
