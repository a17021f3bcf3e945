// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * A server dimension. Start: {@code new ServerLevel(server, Level.f_46428_)} then {@code server.addLevel(level)};
 * {@link #tick()} (from Level) advances it.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final LevelStem stem;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final RandomSequences randomSequences;
    /** customSpawners (read by reflection) */
    private final List<CustomSpawner> f_8558_;
    private BlockPos sharedSpawn = new BlockPos(0, 64, 0);

    /** A plain level of the given dimension with the overworld's build limits. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, null, null, null, dimension, new LevelStem(DimensionType.OVERWORLD, new ChunkGenerator(dimension.toString())),
                null, false, 0L, List.of(), true, new RandomSequences(0L));
    }

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage, ServerLevelData data,
            ResourceKey<Level> dimension, LevelStem stem, ChunkProgressListener progress, boolean debug, long seed,
            List<CustomSpawner> spawners, boolean tickTime, RandomSequences randomSequences) {
        super(dimension, false, server == null ? new net.minecraft.world.level.GameRules() : server.m_129900_());
        this.server = server;
        this.stem = stem;
        this.f_8558_ = new ArrayList<>(spawners);
        this.randomSequences = randomSequences == null ? new RandomSequences(seed) : randomSequences;
        this.chunkSource = new ServerChunkCache(this, stem == null ? null : stem.f_63976_());
        if (stem != null) setBuildHeight(stem.f_63975_().f_156647_(), stem.f_63975_().f_156648_());
    }

    @Override public MinecraftServer m_7654_() {return server;}
    @Override public RegistryAccess m_9598_() {return server == null ? super.m_9598_() : server.m_206579_();}

    @Override public ServerChunkCache m_7726_() {return chunkSource;}

    public DimensionDataStorage m_8895_() {return dataStorage;}

    public DimensionType m_204156_() {return stem == null ? DimensionType.OVERWORLD : stem.f_63975_();}
    public RandomSequences m_288231_() {return randomSequences;}

    public BlockPos m_220360_() {return sharedSpawn;}
    public void m_8733_(BlockPos pos, float angle) {
        sharedSpawn = pos;
    }

    /** Weather: clear time and rain time are accepted plainly; the flags are kept. */
    public void m_8606_(int clearTicks, int rainTicks, boolean raining, boolean thundering) {
        setRaining(raining);
        setThundering(thundering);
    }

    public void m_8886_() {}

    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entityList()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public Iterable<Entity> m_8583_() {return entityList();}

    /** Saves the level: its saved data is flushed (in memory) and its chunk folder exists, as a saved level has it. */
    public void m_8643_(Object progress, boolean flush, boolean skip) {
        dataStorage.m_78151_();
        if (server == null) return;
        var id = m_46472_().m_135782_();
        var root = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_);
        var folder = m_46472_() == Level.f_46428_ ? root : root.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
        try {
            java.nio.file.Files.createDirectories(folder.resolve("region"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance(net.minecraft.world.Difficulty.NORMAL, m_46468_(), 0L, 0.0F);
    }

    public void close() {}
}
