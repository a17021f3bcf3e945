// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.storage;

/** Storage of /data command values, bound to a level's data storage. */
public class CommandStorage {
    public CommandStorage(DimensionDataStorage storage) {
    }
}
