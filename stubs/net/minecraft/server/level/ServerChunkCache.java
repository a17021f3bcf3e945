// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;

/** Chunks of a server level: all count as loaded; tickets and forced chunks are only recorded. */
public class ServerChunkCache extends ChunkSource {
    private final ChunkGenerator generator;
    private final List<Ticket> tickets = new ArrayList<>();
    private final Set<ChunkPos> forced = new HashSet<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        super(level);
        this.generator = generator;
    }

    public ChunkGenerator m_8481_() {return generator;}

    /**
     * Tickets are only listed here: unlike the game, adding one loads no chunk, and removing one
     * needs an equal record.
     */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(new Ticket(type, pos, distance, value));
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket(type, pos, distance, value));
    }

    @Override public void m_6692_(ChunkPos pos, boolean force) {
        if (force) forced.add(pos);
        else forced.remove(pos);
    }

    public record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {}
}
