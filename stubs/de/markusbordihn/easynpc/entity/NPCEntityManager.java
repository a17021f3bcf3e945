// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.entity;

import de.markusbordihn.easynpc.data.npc.NPCRemovalReason;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the reasons for NPC removals that were asked for on purpose. */
public final class NPCEntityManager {
    private static final Map<UUID, NPCRemovalReason> INTENTIONAL = new ConcurrentHashMap<>();

    private NPCEntityManager() {}

    public static void markIntentionalRemoval(UUID id, NPCRemovalReason reason) {
        INTENTIONAL.put(id, reason);
    }

    public static NPCRemovalReason takeIntentionalRemovalReason(UUID id) {
        return INTENTIONAL.remove(id);
    }

    public static void removeNPC(UUID id) {
        INTENTIONAL.remove(id);
    }
}
