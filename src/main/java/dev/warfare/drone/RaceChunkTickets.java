/*
 * Keeps the chunks that hold racing drones loaded, with one ticket per level and chunk. It
 * remembers the previous call's set so it can take tickets off chunks that no drone occupies any
 * more.
 */
package dev.warfare.drone;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class RaceChunkTickets {

    private record Area(ServerLevel level, ChunkPos chunk) {}

    private static final Set<Area> ACTIVE = new HashSet<>();

    private RaceChunkTickets() {}

    public static void update(Collection<DroneEntity> drones) {
        // Removed drones and drones outside a server level are skipped; drones sharing a chunk
        // collapse into one Area.
        Set<Area> active = new HashSet<>();
        for (DroneEntity drone : drones) {
            if (!drone.m_213877_() && drone.m_9236_() instanceof ServerLevel level) {
                active.add(new Area(level, drone.m_146902_()));
            }
        }
        // New tickets go on before old ones come off, so a chunk kept by both calls never loses
        // its ticket. clear passes an empty list, which releases all of them.
        for (Area area : active) {
            area.level.m_7726_().m_8387_(DroneCraft.RACE_TICKET, area.chunk, 3, area.chunk.m_45588_());
        }
        for (Area area : ACTIVE) {
            if (!active.contains(area)) {
                area.level.m_7726_().m_8438_(DroneCraft.RACE_TICKET, area.chunk, 3, area.chunk.m_45588_());
            }
        }
        ACTIVE.clear();
        ACTIVE.addAll(active);
    }

    public static void clear() {
        update(List.of());
    }
}
