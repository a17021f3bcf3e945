// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * A dimension: set blocks (air unless set), entities, time, border, weather and rules. No terrain,
 * no physics, no lighting. {@link #tick()} advances time and ticks the entities.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));

    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private RegistryAccess registries = new RegistryAccess();
    /** Set blocks by column (x, z packed) then y; air is never stored. */
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private int blockCount;
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private final GameRules rules;
    private long gameTime;
    private long dayTime;
    /**
     * Fixed defaults of -64 and 384 here, changed only through setBuildHeight; in Minecraft both
     * come from the dimension type.
     */
    private int minBuildHeight = -64;
    private int height = 384;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(dimension, clientSide, new GameRules());
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide, GameRules rules) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.rules = rules;
    }

    /** Advances game and day time by one tick and ticks every entity; removed entities are dropped. */
    public void tick() {
        gameTime++;
        if (rules.m_46207_(GameRules.f_46140_)) dayTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.m_213877_() && entity.m_9236_() == this) entity.m_8119_();
        }
        for (Entity entity : new ArrayList<>(entities))
            if (entity.m_213877_() || entity.m_9236_() != this) forget(entity);
    }

    // ---- identity, time, weather, rules

    public ResourceKey<Level> m_46472_() {return dimension;}
    public boolean m_5776_() {return f_46443_;}

    public long m_46467_() {return gameTime;}
    public long getGameTime() {return gameTime;}
    public long m_46468_() {return dayTime;}
    public void m_8615_(long time) {dayTime = time;}

    public void setRaining(boolean raining) {}
    public void setThundering(boolean thundering) {}

    /**
     * Always null here; a server-side Minecraft level returns its server.
     */
    public MinecraftServer m_7654_() {return null;}
    public RegistryAccess m_9598_() {return registries;}
    public DamageSources m_269111_() {return new DamageSources(m_9598_());}

    public WorldBorder m_6857_() {return border;}

    // ---- build height

    public int m_141937_() {return minBuildHeight;}
    public int m_151558_() {return minBuildHeight + height;}
    public void setBuildHeight(int min, int height) {
        this.minBuildHeight = min;
        this.height = height;
    }
    public boolean m_151570_(BlockPos pos) {return pos.m_123342_() < minBuildHeight || pos.m_123342_() >= m_151558_();}

    /** The highest set non-air block in the column + 1, or the minimum build height. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // Read from the stored blocks rather than a chunk heightmap, so only blocks set through
        // this level count.
        TreeMap<Integer, BlockState> column = columns.get(column(x, z));
        if (column != null)
            for (Map.Entry<Integer, BlockState> entry : column.descendingMap().entrySet())
                if (type.counts(entry.getValue())) return Math.max(minBuildHeight, entry.getKey() + 1);
        return minBuildHeight;
    }

    // ---- blocks

    private static long column(int x, int z) {return (long) x << 32 | z & 0xFFFFFFFFL;}

    public BlockState m_8055_(BlockPos pos) {
        TreeMap<Integer, BlockState> column = columns.get(column(pos.m_123341_(), pos.m_123343_()));
        BlockState state = column == null ? null : column.get(pos.m_123342_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    public FluidState m_6425_(BlockPos pos) {return m_8055_(pos).m_60819_();}

    /** Hands every set block (never air) to the action, as a level's save reads them. */
    public void forEachSetBlock(BiConsumer<BlockPos, BlockState> action) {
        columns.forEach((key, column) -> column.forEach((y, state) -> action.accept(new BlockPos((int) (key >> 32), y, (int) (long) key), state)));
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour updates, block entities, lighting or client notices
        // happen, unlike Minecraft.
        if (m_151570_(pos)) return false;
        long key = column(pos.m_123341_(), pos.m_123343_());
        if (state == null || state.m_60795_()) {
            TreeMap<Integer, BlockState> column = columns.get(key);
            if (column == null || column.remove(pos.m_123342_()) == null) return false;
            blockCount--;
            if (column.isEmpty()) columns.remove(key);
            return true;
        }
        BlockState old = columns.computeIfAbsent(key, k -> new TreeMap<>()).put(pos.m_123342_(), state);
        if (old == null) blockCount++;
        return !state.equals(old);
    }
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        // Drop and breaker are ignored, so nothing is dropped and no break effect is sent.
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Set blocks whose cell touches the box. */
    private List<BlockPos> blocksIn(AABB box) {
        List<BlockPos> found = new ArrayList<>();
        if (blockCount == 0) return found;
        int minX = (int) Math.floor(box.f_82288_), maxX = (int) Math.floor(box.f_82291_);
        int minY = (int) Math.floor(box.f_82289_), maxY = (int) Math.floor(box.f_82292_);
        int minZ = (int) Math.floor(box.f_82290_), maxZ = (int) Math.floor(box.f_82293_);
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > columns.size()) {
            for (Map.Entry<Long, TreeMap<Integer, BlockState>> column : columns.entrySet()) {
                int x = (int) (column.getKey() >> 32);
                int z = (int) (long) column.getKey();
                if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
                for (int y : column.getValue().subMap(minY, true, maxY, true).keySet()) found.add(new BlockPos(x, y, z));
            }
            return found;
        }
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                TreeMap<Integer, BlockState> column = columns.get(column(x, z));
                if (column == null) continue;
                for (int y : column.subMap(minY, true, maxY, true).keySet()) found.add(new BlockPos(x, y, z));
            }
        return found;
    }

    private ChunkSource chunks;

    public ChunkSource m_7726_() {
        if (chunks == null) chunks = new ChunkSource(this);
        return chunks;
    }

    /**
     * Every position counts as loaded here, while Minecraft checks for a loaded chunk.
     */
    public boolean m_46805_(BlockPos pos) {return true;}
    /**
     * A new chunk object on each call, not a chunk the level keeps.
     */
    public LevelChunk m_46865_(BlockPos pos) {return new LevelChunk(this, new ChunkPos(pos));}

    /** No terrain collision model: only set blocks with a collision shape block a box. */
    public boolean m_45756_(Entity entity, AABB box) {
        // Each blocking cell counts as a full cube, and neither entities nor the world border are
        // checked, unlike Minecraft.
        for (BlockPos pos : blocksIn(box))
            if (box.m_82381_(unit(pos)) && !m_8055_(pos).m_60812_(this, pos).m_83281_()) return false;
        return true;
    }
    public boolean m_45786_(Entity entity) {return m_45756_(entity, entity.m_20191_());}

    private static AABB unit(BlockPos pos) {
        return new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** getBlockCollisions: the collision shapes of the set blocks touching the box, placed in the world. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        // Every collision shape is given as the full cell, whatever the block's real shape.
        for (BlockPos pos : blocksIn(box))
            if (box.m_82381_(unit(pos)) && !m_8055_(pos).m_60812_(this, pos).m_83281_()) shapes.add(new VoxelShape(unit(pos)));
        return shapes;
    }

    /** Steps along the segment; the first set block with a collision shape is hit where the segment enters it, otherwise a miss. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        // The face is always UP here; Minecraft reports the face the ray enters, and for a miss a
        // face derived from the ray's direction.
        Direction miss = Direction.UP;
        if (blockCount > 0 && length > 0) {
            // Sampling every 0.05 blocks can miss a block whose corner the segment just clips,
            // where Minecraft walks each cell exactly.
            int steps = (int) Math.ceil(length / 0.05);
            BlockPos last = null;
            for (int i = 0; i <= steps; i++) {
                Vec3 point = from.m_82549_(delta.m_82490_((double) i / steps));
                BlockPos pos = new BlockPos((int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82480_), (int) Math.floor(point.f_82481_));
                if (pos.equals(last)) continue;
                last = pos;
                if (context.hits(m_8055_(pos), this, pos))
                    return new BlockHitResult(unit(pos).m_82371_(from, to).orElse(point), miss, pos, false);
            }
        }
        return BlockHitResult.m_82426_(to, miss, new BlockPos((int) Math.floor(to.f_82479_), (int) Math.floor(to.f_82480_), (int) Math.floor(to.f_82481_)));
    }
    public BlockHitResult clip(ClipContext context) {return m_45547_(context);}

    // ---- entities

    /**
     * Adds the entity to this level (and takes it from any other): posts EntityJoinLevelEvent; false when
     * the event is cancelled or the entity is already here.
     */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        Level old = entity.m_9236_();
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        if (old != null && old != this) old.forget(entity);
        entity.m_284535_(this);
        entities.add(entity);
        return true;
    }

    /** Drops the entity from this level's list (posting EntityLeaveLevelEvent when it was here). */
    public void forget(Entity entity) {
        if (entities.remove(entity)) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Every entity held by this level, removed ones excepted. */
    public List<Entity> entityList() {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : entities) if (!entity.m_213877_()) list.add(entity);
        return list;
    }

    public Iterable<Entity> m_104735_() {return entityList();}

    public Entity m_6815_(int id) {
        for (Entity entity : entities) if (entity.m_19879_() == id && !entity.m_213877_()) return entity;
        return null;
    }

    public Entity m_8791_(UUID id) {
        for (Entity entity : entities) if (entity.m_20148_().equals(id) && !entity.m_213877_()) return entity;
        return null;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entityList())
            if (entity != except && entity.m_20191_().m_82381_(box) && (predicate == null || predicate.test(entity))) found.add(entity);
        return found;
    }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {return m_6249_(except, box, predicate);}
    public List<Entity> m_45933_(Entity except, AABB box) {return m_6249_(except, box, null);}

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entityList())
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && (predicate == null || predicate.test(type.cast(entity))))
                found.add(type.cast(entity));
        return found;
    }
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {return m_6443_(type, box, null);}

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entityList()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    // ---- effects (plain: nothing is simulated)

    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return m_254877_(source, null, null, x, y, z, radius, false, interaction);
    }

    /**
     * Builds the explosion and posts ExplosionEvent.Start (cancelled: nothing happens), then Detonate with the entities
     * within twice the radius; those still listed take explosion damage falling off with distance. No blocks break.
     */
    public Explosion m_254877_(Entity source, DamageSource damage, ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, damage, x, y, z, radius, fire,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        if (f_46443_ || MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) return explosion;
        double reach = radius * 2.0;
        List<Entity> affected = m_45933_(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, affected));
        Vec3 center = new Vec3(x, y, z);
        // Only damage is applied; Minecraft's explosion also pushes each entity away from the
        // centre.
        for (Entity entity : affected) {
            double distance = Math.sqrt(entity.m_20238_(center)) / reach;
            if (distance > 1.0) continue;
            double impact = (1.0 - distance) * Explosion.m_46064_(center, entity);
            entity.m_6469_(explosion.m_46077_(), (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
        }
        return explosion;
    }

    /**
     * Sounds are dropped here; Minecraft's levels play or broadcast them.
     */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }

    @Override public String toString() {return getClass().getSimpleName() + "[" + dimension + "]";}
}
