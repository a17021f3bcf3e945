/*
 * Runs a battlefield reset cycle on a Forge server: it keeps a lobby level with a landing pad,
 * moves every non-editing player there, swaps the battlefield's storage for a staged template,
 * reopens the battlefield and releases players back. Control moves through a phase machine:
 * holdForVote and begin enter VOTING or STAGING, tick polls a background job on a single-thread
 * executor, moves STAGING to RESTORING after closing the old level, RESTORING to RETURNING after
 * reopen, and RETURNING to IDLE once every queued player is released. Each held player's return
 * state lives as a compound under the RETURN key in their persistent data; remember writes it and
 * resident or the release methods consume it. start must run first, since it sets the server,
 * storage and executor that everything else uses.
 */
package dev.warfare;

import dev.warfare.drone.DroneSessions;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.BorderChangeListener;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.ScoreboardSaveData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Hosts the lobby dimension and replaces the shared battlefield once every player has moved to the lobby. */
public final class LiveWorldCycle {
    /**
     * Key for warfare:lobby; start looks up a level with it and, if none exists, a level stem with
     * the same location.
     */
    public static final ResourceKey<Level> LOBBY = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("warfare", "lobby"));
    /**
     * Persistent-data key whose presence marks a player as held; its compound holds the state to
     * restore.
     */
    private static final String RETURN = "WarfareLobbyReturn";
    /**
     * Last started instance, read by the static fallback and cleared by closed.
     */
    private static LiveWorldCycle running;

    /**
     * FAILED still counts as busy, so tick keeps players in the lobby after a failure.
     */
    private enum Phase {IDLE, VOTING, STAGING, RESTORING, RETURNING, FAILED}

    private final Warfare warfare;
    private MinecraftServer server;
    private ServerLevel lobby;
    /**
     * Battlefield level currently registered, or the one just closed; reopen replaces it with the
     * new level.
     */
    private ServerLevel previous;
    private Path world;
    private ChunkGenerator normalGenerator;
    private Phase phase = Phase.IDLE;
    private String heldMap;
    private boolean differentMap;
    /**
     * True from the moment the battlefield is removed from the world map until reopen registers
     * its replacement.
     */
    private boolean detached;
    /**
     * Set only after previous.close() returns; together with detached it tells fail and stop that
     * a reopen is needed. If close throws, this stays false and no reopen is tried.
     */
    private boolean closedStorage;
    /**
     * Staging job yields the staged path; the restore job yields the world path; tick only reads
     * it when done.
     */
    private CompletableFuture<Path> job;
    private Executor chunkExecutor;
    private LevelStorageSource.LevelStorageAccess storage;
    private Vec3 lobbySpawn = new Vec3(0.5, 65, 0.5);
    private LevelStem battlefieldStem;
    private List<CustomSpawner> spawners;
    private Vec3 defaultReturn;
    private ExecutorService files;
    /**
     * UUIDs snapshotted when the battlefield reopens, drained a few per tick while RETURNING.
     */
    private final ArrayDeque<UUID> returning = new ArrayDeque<>();

    LiveWorldCycle(Warfare warfare) {
        this.warfare = warfare;
    }

    /**
     * Returns the lobby only while this server's battlefield is detached, otherwise null.
     */
    public static ServerLevel fallback(MinecraftServer server) {
        return running != null && running.server == server && running.detached ? running.lobby : null;
    }

    boolean failed() {return phase == Phase.FAILED;}
    boolean busy() {return phase != Phase.IDLE;}

    /**
     * A player is protected when they carry a RETURN record and either a cycle is in progress or
     * they stand in the lobby.
     */
    boolean protectedPlayer(ServerPlayer player) {
        return player.getPersistentData().m_128441_(RETURN) && (busy() || player.m_9236_().m_46472_().equals(LOBBY));
    }

    /**
     * Resets per-server state so a restart of the same instance begins IDLE, then loads or creates
     * the lobby and builds its pad. The lobby border is centred on 0,0 with size 59,999,968.
     */
    void start(MinecraftServer server) {
        phase = Phase.IDLE;
        detached = false;
        closedStorage = false;
        job = null;
        returning.clear();
        this.server = server;
        running = this;
        world = server.m_129843_(LevelResource.f_78182_);
        previous = server.m_129783_();
        normalGenerator = previous.m_7726_().m_8481_();
        defaultReturn = Vec3.m_82539_(previous.m_220360_());
        // Both values are private server fields, read here because each ServerLevel built by this
        // class needs them.
        chunkExecutor = field(server, MinecraftServer.class, "f_129738_");
        storage = field(server, MinecraftServer.class, "f_129744_");
        lobby = server.m_129880_(LOBBY);
        if (lobby == null) {
            LevelStem stem = server.m_206579_().m_175515_(Registries.f_256862_).m_6246_(ResourceKey.m_135785_(Registries.f_256862_, LOBBY.m_135782_()));
            if (stem == null) throw new IllegalStateException("Missing warfare:lobby dimension. Enable the Warfare data pack before starting matches.");
            // A new lobby wraps the server's world data in DerivedLevelData, has no custom
            // spawners, and shares previous's random sequences.
            lobby = new ServerLevel(server, chunkExecutor, storage, new DerivedLevelData(server.m_129910_(), server.m_129910_().m_5996_()),
                    LOBBY, stem, progress(), false, seed(), List.of(), false, previous.m_288231_());
            // Registering in the world map, marking worlds dirty and posting Load makes the new
            // level visible like a normal dimension.
            server.forgeGetWorldMap().put(LOBBY, lobby);
            server.markWorldsDirty();
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(lobby));
        }
        generateLobby();
        lobby.m_6857_().m_61949_(0, 0);
        lobby.m_6857_().m_61917_(59_999_968);
        // One daemon thread runs staging and replacement jobs strictly in order and does not keep
        // the JVM alive on exit.
        files = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "warfare-world-restore");
            t.setDaemon(true);
            return t;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, Class<?> owner, String name) {
        try {
            return (T) ObfuscationReflectionHelper.findField(owner, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot access Minecraft world lifecycle field " + name, e);
        }
    }

    /**
     * Value passed in the seed position of both ServerLevel constructors, derived from the
     * server's world data through BiomeManager.m_47877_.
     */
    private long seed() {
        return BiomeManager.m_47877_(server.m_129910_().m_246337_().m_245499_());
    }

    /**
     * No-op listener, since the levels built here report no generation progress.
     */
    private static ChunkProgressListener progress() {
        return new ChunkProgressListener() {
            public void m_7647_(ChunkPos pos) {}
            public void m_5511_(ChunkPos pos, ChunkStatus status) {}
            public void m_9662_() {}
            public void m_7646_() {}
        };
    }

    /**
     * Three outcomes: saved data already marked built reuses its y; existing region files with a
     * usable spot at 0,0 adopt that height; otherwise a 33 by 33 pad is placed and recorded.
     */
    private void generateLobby() {
        LobbyData data = lobby.m_8895_().m_164861_(LobbyData::load, LobbyData::new, "warfare-lobby");
        if (data.built) {
            lobbySpawn = new Vec3(0.5, data.y, 0.5);
            return;
        }
        boolean hasRegions = false;
        // Region files mean the lobby already has terrain, which must be kept rather than
        // overwritten blindly.
        Path path = storage.m_197394_(LOBBY).resolve("region");
        if (Files.isDirectory(path)) {
            try (var files = Files.list(path)) {
                hasRegions = files.anyMatch(file -> file.getFileName().toString().endsWith(".mca"));
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot inspect lobby storage", exception);
            }
        }
        int y = 64;
        if (hasRegions) {
            int existingY = lobby.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
            BlockPos pad = new BlockPos(0, existingY, 0);
            // The column top at 0,0 is adopted only when it is above m_141937_ and all four checks
            // on the blocks below, at and above it pass.
            if (existingY > lobby.m_141937_()
                    && lobby.m_6425_(pad.m_7495_()).m_76178_()
                    && !lobby.m_8055_(pad.m_7495_()).m_60812_(lobby, pad.m_7495_()).m_83281_()
                    && lobby.m_8055_(pad).m_60812_(lobby, pad).m_83281_()
                    && lobby.m_8055_(pad.m_7494_()).m_60812_(lobby, pad.m_7494_()).m_83281_()) {
                data.y = existingY;
                data.built = true;
                data.m_77762_();
                lobbySpawn = new Vec3(0.5, existingY, 0.5);
                lobby.m_8643_(null, true, false);
                return;
            }
            // y starts at 64 and ends four above the tallest column in x,z from -16 to 16; for
            // example a tallest column of 70 gives y = 74 and a spawn at 75.
            for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++)
                y = Math.max(y, lobby.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 4);
            // Throwing here happens before any block is placed, so the existing terrain is left as
            // it was.
            if (y >= lobby.m_151558_() - 3)
                throw new IllegalStateException("Existing lobby has no space for a safe landing pad; terrain preserved.");
        }
        // Every cell gets the base block, edge cells get a second block at y + 1, and cells where
        // both x and z are multiples of 8 (25 cells, as -16 % 8 is 0) are replaced by a third
        // block.
        for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) {
            lobby.m_7731_(new BlockPos(x, y, z), Blocks.f_50470_.m_49966_(), 3);
            if (Math.abs(x) == 16 || Math.abs(z) == 16)
                lobby.m_7731_(new BlockPos(x, y + 1, z), Blocks.f_50375_.m_49966_(), 3);
            if (x % 8 == 0 && z % 8 == 0) lobby.m_7731_(new BlockPos(x, y, z), Blocks.f_50386_.m_49966_(), 3);
        }
        // Spawn sits one block above the pad surface; the height is stored so later starts take
        // the built branch.
        data.y = y + 1;
        data.built = true;
        data.m_77762_();
        lobbySpawn = new Vec3(0.5, y + 1, 0.5);
        lobby.m_8643_(null, true, false);
    }

    /**
     * True only for STAGING, RESTORING and RETURNING.
     */
    boolean preparing() {return phase != Phase.IDLE && phase != Phase.FAILED && phase != Phase.VOTING;}

    /**
     * Records the active map before voting so begin can compare it with the map chosen afterwards.
     */
    void holdForVote() {
        if (busy()) throw new IllegalArgumentException("Battlefield is already busy");
        heldMap = Battlefields.activeId(world);
        phase = Phase.VOTING;
        warfare.suspendEmplacements();
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) hold(player);
    }

    /**
     * Returns silently while staging, restoring or returning; a new cycle may start from IDLE,
     * VOTING or FAILED.
     */
    void begin() {
        if (busy() && phase != Phase.FAILED && phase != Phase.VOTING) return;
        // While detached the battlefield is unregistered, so a new cycle cannot safely start.
        if (detached) throw new IllegalStateException("Battlefield could not reopen; restart the server to recover the saved reset request.");
        if (!Files.isDirectory(Battlefields.template(world))) {
            warfare.battlefieldFailed();
            message("Save a battlefield template with /warfare admin savebackup or the admin panel before loading a match.",
                    Messages.Tone.WARNING);
            return;
        }
        // Outside a vote the held map is the current one, so differentMap comes out false.
        if (phase != Phase.VOTING) heldMap = Battlefields.activeId(world);
        differentMap = !Objects.equals(heldMap, Battlefields.activeId(world));
        try {
            warfare.suspendEmplacements();
            warfare.activateMapSettings();
        } catch (Exception e) {
            fail(e);
            return;
        }
        previous = server.m_129783_();
        // Void maps use the editor void stem's generator; all others use the generator captured in
        // start.
        battlefieldStem = new LevelStem(previous.m_204156_(), Battlefields.isVoid(world, Battlefields.activeId(world))
                ? warfare.editorVoidStem().f_63976_() : normalGenerator);
        // Captured so the reopened level gets the same custom spawners as the old one.
        spawners = field(previous, ServerLevel.class, "f_8558_");
        phase = Phase.STAGING;
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) hold(player);
        try {
            // The reset request is scheduled before staging; both calls share a try so any failure
            // goes through fail before the job starts.
            WorldCycleStore.schedule(world);
            server.m_6846_().m_11302_();
        } catch (Exception e) {
            fail(e);
            return;
        }
        message("Preparing the next battlefield. You can remain connected in the lobby.");
        // Checked failures are wrapped in CompletionException so job.join in tick rethrows them
        // into fail.
        job = CompletableFuture.supplyAsync(() -> {
            try {
                return WorldCycleStore.stage(world);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, files);
    }

    void login(ServerPlayer player) {
        if (warfare.editing(player)) return;
        resident(player);
    }

    /**
     * Two paths: if LobbyPolicy keeps the player as a resident, only the lobby mode and loadout
     * are applied, and only when no lobby inventory is stored. Otherwise the return record is
     * consumed: the player is moved to the lobby if needed, creative only when the saved mode is
     * creative, flight allowed only in creative, and the record removed.
     */
    void resident(ServerPlayer player) {
        if (warfare.editing(player)) return;
        boolean inLobby = player.m_284548_() == lobby && player.m_6084_();
        if (LobbyPolicy.preserveResident(inLobby, player.m_6084_(), player.getPersistentData().m_128441_(RETURN))) {
            if (!player.getPersistentData().m_128441_("WarfareLobbyInventory")) {
                player.getPersistentData().m_128359_("WarfareLobbyMode", player.f_8941_.m_9290_().m_46405_());
                if (!player.m_7500_()) player.m_143403_(GameType.ADVENTURE);
                warfare.lobbyLoadout(player);
            }
            player.m_20331_(true);
            return;
        }
        remember(player);
        // A copy, since the RETURN entry is removed before this method ends.
        CompoundTag saved = player.getPersistentData().m_128469_(RETURN).m_6426_();
        if (!player.getPersistentData().m_128441_("WarfareLobbyInventory"))
            player.getPersistentData().m_128359_("WarfareLobbyMode", saved.m_128461_("mode"));
        if (!inLobby) {
            DroneSessions.end(player);
            player.m_8127_();
            player.m_9213_(player);
            player.m_8999_(lobby, lobbySpawn.f_82479_, lobbySpawn.f_82480_, lobbySpawn.f_82481_, 0, 0);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0;
        }
        player.m_143403_(saved.m_128461_("mode").equals("creative") ? GameType.CREATIVE : GameType.ADVENTURE);
        player.m_20331_(true);
        player.m_150110_().f_35936_ = player.m_7500_();
        player.m_150110_().f_35935_ = player.m_7500_() && saved.m_128471_("flying");
        player.m_6885_();
        player.getPersistentData().m_128473_(RETURN);
        warfare.lobbyLoadout(player);
    }

    /**
     * Returns a living lobby player to spawn keeping their facing, with zero velocity and no fall
     * distance.
     */
    void recoverLobby(ServerPlayer player) {
        if (player.m_284548_() != lobby || !player.m_6084_()) return;
        player.m_8127_();
        player.m_8999_(lobby, lobbySpawn.f_82479_, lobbySpawn.f_82480_, lobbySpawn.f_82481_, player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
    }

    void respawn(ServerPlayer player) {if (busy() || player.getPersistentData().m_128441_(RETURN)) hold(player);}

    /**
     * Writes only once, so repeated holds keep the first captured return point. Sources in order:
     * a stored WarfareInventory continuation uses the Warfare* fields, a player already in the
     * lobby gets defaultReturn in Level.f_46428_, and anyone else keeps their current position and
     * dimension.
     */
    private void remember(ServerPlayer player) {
        if (player.getPersistentData().m_128441_(RETURN)) return;
        CompoundTag saved = new CompoundTag();
        CompoundTag data = player.getPersistentData();
        boolean continuation = data.m_128441_("WarfareInventory");
        boolean fromLobby = player.m_9236_().m_46472_().equals(LOBBY);
        Vec3 position = continuation ? new Vec3(data.m_128459_("WarfareX"), data.m_128459_("WarfareY"), data.m_128459_("WarfareZ"))
                : fromLobby ? defaultReturn : player.m_20182_();
        saved.m_128359_("dimension", continuation ? data.m_128461_("WarfareDimension")
                : fromLobby ? Level.f_46428_.m_135782_().toString()
                : player.m_9236_().m_46472_().m_135782_().toString());
        saved.m_128347_("x", position.f_82479_);
        saved.m_128347_("y", position.f_82480_);
        saved.m_128347_("z", position.f_82481_);
        saved.m_128350_("yaw", player.m_146908_());
        saved.m_128350_("pitch", player.m_146909_());
        saved.m_128359_("mode", continuation ? data.m_128461_("WarfareMode") : player.f_8941_.m_9290_().m_46405_());
        saved.m_128379_("invulnerable", player.m_20147_());
        // For a continuation, flight is allowed exactly when the stored mode is creative or
        // spectator.
        saved.m_128379_("mayfly", continuation ? data.m_128461_("WarfareMode").equals("creative")
                || data.m_128461_("WarfareMode").equals("spectator") : player.m_150110_().f_35936_);
        saved.m_128379_("flying", player.m_150110_().f_35935_);
        player.getPersistentData().m_128365_(RETURN, saved);
    }

    /**
     * Skips players LobbyPolicy does not transfer; the rest lose flight, become invulnerable in
     * adventure mode, and are placed at the lobby spawn.
     */
    private void hold(ServerPlayer player) {
        if (!LobbyPolicy.transferToLobby(player.m_284548_() == lobby, player.m_6084_(), warfare.editing(player))) return;
        remember(player); // captures the live position before teleporting
        if (player.m_21224_()) { // dead players are respawned first so they arrive in the lobby alive
            // The player list returns a new player object, so state is captured again on it before
            // it is changed further.
            player = server.m_6846_().m_11236_(player, false);
            remember(player);
        }
        DroneSessions.end(player);
        player.m_6915_();
        player.m_8127_();
        player.m_9213_(player);
        player.m_143403_(GameType.ADVENTURE);
        player.m_20331_(true);
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        player.m_6885_();
        player.m_8999_(lobby, lobbySpawn.f_82479_, lobbySpawn.f_82480_, lobbySpawn.f_82481_, 0, 0);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
        Network.sync(player, false, "Battlefield reloading — waiting in the lobby.");
    }

    /**
     * Runs every server tick while busy: players outside the lobby or dead are held again, and
     * lobby players below the void threshold are recovered.
     */
    void tick() {
        if (!busy()) return;
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            // During RETURNING players without a record have already been released, so they are
            // not pulled back.
            if (warfare.editing(player) || phase == Phase.RETURNING && !player.getPersistentData().m_128441_(RETURN)) continue;
            if (!player.m_9236_().m_46472_().equals(LOBBY) || player.m_21224_()) hold(player);
            else if (LobbyPolicy.recoverFromVoid(player.m_20182_(), lobby.m_141937_())) recoverLobby(player);
        }
        // Polling isDone keeps the server thread from blocking on file work.
        if ((phase == Phase.STAGING || phase == Phase.RESTORING) && job.isDone()) try {
            Path staged = job.join();
            if (phase == Phase.STAGING) {
                // Aborts before closing anything if a non-editor is still outside the lobby,
                // leaving the battlefield open.
                if (server.m_6846_().m_11314_().stream().anyMatch(player -> !warfare.editing(player)
                        && player.m_284548_() != lobby)) throw new IllegalStateException("A player could not transfer to the lobby; battlefield storage remains open");
                server.m_6846_().m_11302_();
                // The level is unregistered and detached set before close, and closedStorage only
                // flips after close returns, so fail knows whether a reopen is required.
                server.m_129897_();
                previous.m_8643_(null, true, false);
                MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(previous));
                server.forgeGetWorldMap().remove(Level.f_46428_);
                detached = true;
                closedStorage = false;
                server.markWorldsDirty();
                previous.close();
                closedStorage = true;
                phase = Phase.RESTORING;
                // Storage files are swapped only after the level is closed, on the same file
                // thread.
                job = CompletableFuture.supplyAsync(() -> {
                    try {
                        WorldCycleStore.replaceClosed(world, staged);
                        return world;
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                }, files);
            } else {
                // After the swap the battlefield is reopened, its environment and emplacements
                // reset, and every non-editor online is queued for return.
                reopen();
                MapEnvironment.load(Battlefields.configuration(world, "environment.json")).apply(server.m_129783_());
                WorldCycleStore.resetEmplacements(world);
                warfare.resumeEmplacements();
                phase = Phase.RETURNING;
                returning.clear();
                for (ServerPlayer player : server.m_6846_().m_11314_()) if (!warfare.editing(player)) returning.add(player.m_20148_());
                System.getLogger("Warfare").log(System.Logger.Level.INFO, "Battlefield restored from saved template.");
            }
        } catch (Exception e) {
            fail(e);
        }
        if (phase == Phase.RETURNING) try {
            // At most eight players return per tick; twenty players take three ticks (8, 8, 4).
            // Players who left are looked up as null and skipped.
            for (int i = 0; i < 8 && !returning.isEmpty(); i++) {
                ServerPlayer player = server.m_6846_().m_11259_(returning.removeFirst());
                if (player != null && !warfare.editing(player)) returnPlayer(player);
            }
            // The reset request file is deleted only once the queue is empty, just before
            // returning to IDLE.
            if (returning.isEmpty()) {
                Files.deleteIfExists(WorldCycleStore.request(world));
                phase = Phase.IDLE;
                warfare.battlefieldReady();
                message("Saved battlefield loaded. Ready for the next match.", Messages.Tone.SUCCESS);
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Builds a new level under Level.f_46428_ from the saved stem and spawners, carries over the
     * border setting, scoreboard and random sequences, rebinds command storage to the new data
     * storage, registers it and clears detached. Other levels except the lobby get their borders
     * tied to the new border, and saved forced chunks are forced again.
     */
    private void reopen() {
        previous.m_8895_().m_78151_();
        ServerLevel overworld = new ServerLevel(server, chunkExecutor, storage, server.m_129910_().m_5996_(), Level.f_46428_,
                battlefieldStem, progress(), server.m_129910_().m_7513_(), seed(), spawners, true, previous.m_288231_());
        overworld.m_6857_().m_61931_(previous.m_6857_().m_61970_());
        ScoreboardSaveData saved = previous.m_8895_().m_164858_(
                server.m_129896_()::m_180013_, "scoreboard");
        if (saved != null) {
            overworld.m_8895_().m_164855_("scoreboard", saved);
            saved.m_77762_();
        }
        overworld.m_8895_().m_164855_("random_sequences", previous.m_288231_());
        try {
            ObfuscationReflectionHelper.findField(MinecraftServer.class, "f_129732_")
                    .set(server, new CommandStorage(overworld.m_8895_()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reconnect command storage", e);
        }
        server.forgeGetWorldMap().put(Level.f_46428_, overworld);
        detached = false;
        server.markWorldsDirty();
        server.m_6846_().m_184209_(overworld);
        // The lobby is excluded so its own border from start stays independent.
        for (ServerLevel level : server.m_129785_()) if (level != overworld && level != lobby)
            overworld.m_6857_().m_61929_(new BorderChangeListener.DelegateBorderChangeListener(level.m_6857_()));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        ForcedChunksSavedData forced = overworld.m_8895_()
                .m_164858_(ForcedChunksSavedData::m_151483_, "chunks");
        if (forced != null) {
            LongIterator chunks = forced.m_46116_().iterator();
            while (chunks.hasNext()) overworld.m_7726_().m_6692_(new ChunkPos(chunks.next()), true);
            ForgeChunkManager.reinstatePersistentChunks(overworld, forced);
        }
        // Later cycles and fail treat the new level as the battlefield.
        previous = overworld;
    }

    void votingFailed(Exception exception) {fail(exception);}

    /**
     * Reopens first when storage was already closed, then sets FAILED regardless of whether that
     * reopen worked.
     */
    private void fail(Exception e) {
        System.getLogger("Warfare").log(System.Logger.Level.ERROR, "Battlefield reload failed; players retained in lobby", e);
        if (detached && closedStorage) try {
            reopen(); // storage is closed; recover service without abandoning the saved reset request
        } catch (Exception recovery) {
            System.getLogger("Warfare").log(System.Logger.Level.ERROR, "Could not reopen battlefield; restart to recover", recovery);
        }
        phase = Phase.FAILED;
        warfare.battlefieldFailed();
        message("Battlefield reload failed. You remain safe in the lobby. An admin can retry /warfare admin reloadworld or restart to recover.",
                Messages.Tone.ERROR);
    }

    private void returnPlayer(ServerPlayer player) {
        resident(player);
        Network.sync(player, false, "Battlefield ready. Click Deploy when you want to join.");
    }

    /**
     * Restores only mode, with SURVIVAL when the saved name is not recognised, and
     * invulnerability; flight and position are not touched.
     */
    void releaseForEditor(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(RETURN)) return;
        CompoundTag saved = player.getPersistentData().m_128469_(RETURN);
        player.m_143403_(GameType.m_46402_(saved.m_128461_("mode"), GameType.SURVIVAL));
        player.m_20331_(saved.m_128471_("invulnerable"));
        player.getPersistentData().m_128473_(RETURN);
    }
    /**
     * Stores a copy with yaw and pitch zeroed, then runs the login path so resident consumes it.
     */
    void editorReturn(ServerPlayer player, CompoundTag saved) {
        CompoundTag copy = saved.m_6426_();
        copy.m_128350_("yaw", 0);
        copy.m_128350_("pitch", 0);
        player.getPersistentData().m_128365_(RETURN, copy);
        login(player);
    }

    /**
     * Ignored during any cycle; flying is restored only when flight is also allowed.
     */
    void releaseForDeployment(ServerPlayer player) {
        if (busy() || !player.getPersistentData().m_128441_(RETURN)) return;
        CompoundTag saved = player.getPersistentData().m_128469_(RETURN);
        player.m_143403_(GameType.m_46402_(saved.m_128461_("mode"), GameType.SURVIVAL));
        player.m_20331_(saved.m_128471_("invulnerable"));
        player.m_150110_().f_35936_ = saved.m_128471_("mayfly");
        player.m_150110_().f_35935_ = saved.m_128471_("flying") && player.m_150110_().f_35936_;
        player.m_6885_();
        player.getPersistentData().m_128473_(RETURN);
    }

    private void message(String text) {message(text, Messages.Tone.INFO);}

    /**
     * Sends the message to every online player.
     */
    private void message(String text, Messages.Tone tone) {
        server.m_6846_().m_240416_(Messages.chat(text, tone), false);
    }

    private void messageTo(ServerPlayer player, String text) {
        player.m_213846_(Messages.info(text));
    }

    /**
     * Waits for a running job, ignoring its failure, so the reopen below never races a file swap;
     * then reopens if the battlefield was closed, and shuts down the executor.
     */
    void stop() {
        if (job != null && !job.isDone()) try {
            job.join();
        } catch (CompletionException ignored) {
        }
        if (detached && closedStorage) try {
            reopen();
        } catch (Exception e) {
            System.getLogger("Warfare").log(System.Logger.Level.ERROR, "Battlefield will recover on next launch", e);
        }
        if (files != null) files.shutdown();
    }

    /**
     * Called after shutdown so fallback stops reporting this server's lobby.
     */
    void closed() {
        running = null;
        server = null;
    }

    /**
     * Saved under warfare-lobby; built records that the pad exists and y is the spawn height, 65
     * when absent.
     */
    private static final class LobbyData extends SavedData {
        boolean built;
        int y = 65;

        static LobbyData load(CompoundTag tag) {
            LobbyData data = new LobbyData();
            data.built = tag.m_128471_("built");
            if (tag.m_128441_("y")) data.y = tag.m_128451_("y");
            return data;
        }

        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("built", built);
            tag.m_128405_("y", y);
            return tag;
        }
    }
}
