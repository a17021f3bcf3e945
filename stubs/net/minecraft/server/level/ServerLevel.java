// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.commands.arguments.blocks.BlockStateArgument;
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
import net.minecraft.world.level.storage.LevelResource;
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
        Path blocks = blocksFile();
        // Set blocks come back from this plain text file, not from region files as in the game.
        if (blocks != null && Files.exists(blocks)) try {
            for (String line : Files.readAllLines(blocks)) {
                String[] part = line.split(" ");
                m_7731_(new BlockPos(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2])), BlockStateArgument.parse(part[3]), 2);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The plain file beside the level's region files that keeps its set blocks, one {@code x y z <block state>} line each. */
    private Path blocksFile() {
        if (server == null) return null;
        return new LevelStorageSource.LevelStorageAccess(server.m_129843_(LevelResource.f_78182_)).m_197394_(m_46472_()).resolve("region/blocks.txt");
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
        // The clear and rain durations are ignored here, unlike the game, which stores them in the
        // level data.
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

    /** Saves the level: its saved data is flushed (in memory) and its set blocks are written to its blocks file. */
    public void m_8643_(Object progress, boolean flush, boolean skip) {
        // Only saved data and set blocks are written; entities and chunks are not saved as the
        // game would save them.
        dataStorage.m_78151_();
        Path file = blocksFile();
        if (file == null) return;
        List<String> lines = new ArrayList<>();
        forEachSetBlock((pos, state) -> lines.add(pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " " + BlockStateArgument.serialize(state)));
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // No particles are sent and 0 is returned; the game returns how many players it sent them
        // to.
        return 0;
    }
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) {
        // Difficulty is always normal with no inhabited time, where the game uses the world's
        // difficulty, the chunk's inhabited time and the moon phase.
        return new net.minecraft.world.DifficultyInstance(net.minecraft.world.Difficulty.NORMAL, m_46468_(), 0L, 0.0F);
    }

    public void close() {}
}
