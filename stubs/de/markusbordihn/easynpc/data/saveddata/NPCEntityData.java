// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.data.saveddata;

import de.markusbordihn.easynpc.data.npc.SavedNPCEntityEntry;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** The server's index of saved NPCs, by UUID. */
public class NPCEntityData {
    private static final Map<MinecraftServer, NPCEntityData> BY_SERVER = new WeakHashMap<>();
    private final Map<UUID, SavedNPCEntityEntry> entries = new LinkedHashMap<>();

    public static synchronized NPCEntityData get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, ignored -> new NPCEntityData());
    }

    public Set<UUID> getAllUUIDs() {
        return new LinkedHashSet<>(entries.keySet());
    }

    public Optional<SavedNPCEntityEntry> getEntry(UUID id) {
        return Optional.ofNullable(entries.get(id));
    }

    public void removeEntry(UUID id) {
        entries.remove(id);
    }

    /** Drops the loaded copy of an entry; the stand-in keeps no separate cache. */
    public void evictFromCache(UUID id) {
    }
}
