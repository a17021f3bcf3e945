// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.chunk;

/** No terrain is generated; a generator is only carried between level stems. */
public class ChunkGenerator {
    private final String name;

    public ChunkGenerator(String name) {
        this.name = name;
    }

    @Override public String toString() {return "ChunkGenerator[" + name + "]";}
}
