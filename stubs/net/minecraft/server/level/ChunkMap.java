// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.level;

/** Chunk tracking of a server level; nothing is tracked. */
public class ChunkMap {
}
