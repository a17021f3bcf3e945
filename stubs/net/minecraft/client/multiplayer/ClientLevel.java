// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The client's copy of a level (a client-side Level); joined to a server level, it sees that level's entities and blocks. */
public class ClientLevel extends Level {
    private final Level server;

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

    @Override public BlockState m_8055_(BlockPos pos) { return server != null ? server.m_8055_(pos) : super.m_8055_(pos); }
    @Override public List<Entity> entityList() { return server != null ? server.entityList() : super.entityList(); }
    @Override public Entity m_6815_(int id) { return server != null ? server.m_6815_(id) : super.m_6815_(id); }
    @Override public Entity m_8791_(UUID id) { return server != null ? server.m_8791_(id) : super.m_8791_(id); }
    @Override public long m_46467_() { return server != null ? server.m_46467_() : super.m_46467_(); }

    public void m_104639_(Entity entity) { entity.m_8119_(); }
}
