// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.data.npc;

import net.minecraft.nbt.CompoundTag;

/** One NPC saved in the world's NPC index, with its entity data. */
public record SavedNPCEntityEntry(CompoundTag npcData) {
}
