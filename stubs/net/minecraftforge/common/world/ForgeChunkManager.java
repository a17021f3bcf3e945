// Stand-in for Forge 47: only the members this mod calls. No chunks are loaded here.
package net.minecraftforge.common.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ForcedChunksSavedData;

public class ForgeChunkManager {
    /**
     * Does nothing here, unlike Forge, which reloads the saved forced chunks.
     */
    public static void reinstatePersistentChunks(ServerLevel level, ForcedChunksSavedData saveData) {
    }
}
