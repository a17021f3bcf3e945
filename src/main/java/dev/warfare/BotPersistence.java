package dev.warfare;

import de.markusbordihn.easynpc.data.npc.SavedNPCEntityEntry;
import de.markusbordihn.easynpc.data.saveddata.NPCEntityData;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/** Identifies temporary soldier entities and purges them from saved data. */
public final class BotPersistence {
  private BotPersistence() {}

  public static boolean temporary(final Entity entity) {
    return entity instanceof SoldierEntity || entity.m_19880_().contains("warfare_bot");
  }

  static boolean temporary(final CompoundTag data) {
    // 8 is the NBT string tag type
    return data.m_128437_("Tags", 8).stream()
        .anyMatch(tag -> "warfare_bot".equals(tag.m_7916_()));
  }

  /** Removes every temporary entry from the EasyNPC index and returns how many were removed. */
  static int purge(final MinecraftServer server) {
    final NPCEntityData data = NPCEntityData.get(server);
    int removed = 0;
    // Iterates a copy because removeEntry changes the index during the loop.
    for (final UUID id : new ArrayList<>(data.getAllUUIDs())) {
      final Optional<SavedNPCEntityEntry> saved = data.getEntry(id);
      if (saved.isPresent() && temporary(saved.get().npcData())) {
        data.removeEntry(id);
        removed++;
      } else {
        // Entries that stay saved are still dropped from the cache.
        data.evictFromCache(id);
      }
    }
    return removed;
  }
}
