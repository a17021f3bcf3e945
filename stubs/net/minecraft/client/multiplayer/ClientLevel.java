// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's copy of a level (a client-side Level); joined to a server level, it sees that level's blocks, and its
 * entities are client copies of the server level's that {@link #follow} each tick.
 */
public class ClientLevel extends Level {
    private final Level server;
    /** Server entity to its client copy. */
    private final Map<Entity, Entity> copies = new IdentityHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        this(dimension, null);
    }

    public ClientLevel(Level server) {
        this(server.m_46472_(), server);
    }

    private ClientLevel(ResourceKey<Level> dimension, Level server) {
        super(dimension, true);
        this.server = server;
    }

    /** The server level this one shows, if any. */
    public Level server() { return server; }

    /**
     * Blocks and game time come straight from the server level here; Minecraft's client level
     * keeps its own copy, filled by packets.
     */
    @Override public BlockState m_8055_(BlockPos pos) { return server != null ? server.m_8055_(pos) : super.m_8055_(pos); }
    @Override public long m_46467_() { return server != null ? server.m_46467_() : super.m_46467_(); }

    /**
     * What the server's entity packets do: a new server entity gets a copy here (made from its type, a player as a
     * RemotePlayer, the client's own player as the local player) with its id and UUID, added to this level; each copy
     * moves to the server entity's position and rotation and takes its motion, name, health and synced data; a copy
     * whose server entity is gone is removed.
     */
    public void follow(LocalPlayer local) {
        if (server == null) return;
        Set<Entity> present = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entity entity : server.entityList()) {
            present.add(entity);
            Entity copy = copies.get(entity);
            if (copy == null) {
                copy = entity.m_20148_().equals(local.m_20148_()) ? local
                        : entity instanceof Player player ? new RemotePlayer(this, new GameProfile(player.m_20148_(), player.m_36316_().getName()))
                        : entity.m_6095_() == null ? null : entity.m_6095_().m_20615_(this);
                if (copy == null) continue;
                copies.put(entity, copy);
                if (copy == local) {
                    m_7967_(local);
                    continue;
                }
                copy.setId(entity.m_19879_());
                copy.setUUID(entity.m_20148_());
                copy.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                m_7967_(copy);
            }
            if (copy == local || copy.m_213877_()) continue;
            copy.m_6453_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_(), 3, false);
            copy.m_20256_(entity.m_20184_());
            copy.m_6593_(entity.m_7770_());
            copy.m_6842_(entity.m_20145_());
            copy.m_20088_().assign(entity.m_20088_());
            if (copy instanceof LivingEntity living && entity instanceof LivingEntity from) living.m_21153_(from.m_21223_());
        }
        copies.entrySet().removeIf(entry -> {
            if (present.contains(entry.getKey())) return false;
            if (entry.getValue() != local) entry.getValue().m_142687_(Entity.RemovalReason.DISCARDED);
            return true;
        });
    }

    /**
     * Only ticks the entity here; Minecraft also steps its tick count, old position and
     * passengers.
     */
    public void m_104639_(Entity entity) { entity.m_8119_(); }
}
