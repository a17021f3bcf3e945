// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.storage;

/** Level data of an extra dimension: reads through to the overworld's data. */
public class DerivedLevelData implements ServerLevelData {
    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
    }
}
