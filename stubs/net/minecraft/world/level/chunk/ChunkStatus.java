// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override public String toString() {return name;}
}
