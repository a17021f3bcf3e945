// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

/** Carries the chunk only; light data is not modelled. */
public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, Object lightEngine, BitSet skyLight, BitSet blockLight) {}
}
