/*
 * Runs one persistent editor dimension per map id, outside the match worlds. open builds the
 * ServerLevel from a saved template or an empty folder and registers it with the server. enter
 * stores the player's return state under SESSION in persistent data and moves them in. tick, login
 * and exit keep that session in step with permission and location. terrain renders previews on a
 * background worker whose results are gated by generation. start must run before other calls,
 * since it sets server and the worker; stop clears everything and sets server to null.
 */
package dev.warfare;

import dev.warfare.drone.DroneSessions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Isolated live workspace over the same saved-template schema. */
final class BattlefieldEditor {
	/**
	 * Persistent-data key whose presence marks an editing session; it holds the map "id" plus the
	 * saved return state.
	 */
	static final String SESSION = "WarfareMapEditor";
	private final Warfare warfare;
	private MinecraftServer server;
	private java.util.concurrent.ExecutorService worker;
	/**
	 * Bumped by start and stop; a render task keeps the value it saw and drops its result if this
	 * has changed meanwhile, and volatile because the worker thread reads it.
	 */
	private volatile long generation;
	/**
	 * Concurrent because the worker writes rendered images while the tick thread reads them.
	 */
	private final java.util.Map<String, Network.MapTerrain> terrain = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Per map, the wall-clock millis of the last render request, used to throttle renders.
	 */
	private final java.util.Map<String, Long> requests = new java.util.HashMap<>();
	private final java.util.Map<String, ServerLevel> worlds = new java.util.HashMap<>();
	/**
	 * Last metadata object seen per map, compared by identity in outlines.
	 */
	private final java.util.Map<String, Map<String, Object>> markerStates = new java.util.HashMap<>();
	private final java.util.Map<String, EditorOutlineSnapshot> outlineSnapshots = new java.util.HashMap<>();
	private final EditorEmplacements siege = new EditorEmplacements();

	BattlefieldEditor(Warfare warfare) {
		this.warfare = warfare;
	}

	/**
	 * Resets every cache, then creates a single daemon worker, so renders run one at a time and
	 * the thread cannot keep the JVM alive.
	 */
	void start(MinecraftServer server) {
		this.server = server;
		worlds.clear();
		generation++;
		terrain.clear();
		requests.clear();
		markerStates.clear();
		outlineSnapshots.clear();
		worker = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
			var thread = new Thread(r, "warfare-editor-terrain");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Validates the id before building it; "alps" gives warfare:editor_alps.
	 */
	static String dimensionId(String id) {
		Battlefields.validId(id);
		return "warfare:editor_" + id;
	}

	static ResourceKey<Level> key(String id) {
		return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimensionId(id)));
	}

	/**
	 * Folder path mirrors the dimension id: dimensions/warfare/editor_<id> under the save root.
	 */
	static Path folder(Path saveRoot, String id) {
		Battlefields.validId(id);
		return saveRoot.resolve("dimensions/warfare/editor_" + id);
	}

	/**
	 * True if this editor opened the level or the server already holds one under the key.
	 */
	boolean loaded(String id) {
		return worlds.containsKey(id) || server.m_129880_(key(id)) != null;
	}

	/** Survives relogs without retaining the old ServerPlayer or ServerLevel. */
	boolean editing(ServerPlayer player) {
		// Requires the same operator check as enter, plus being in the dimension named by the
		// stored id, so a player elsewhere is not treated as editing.
		return player.m_20310_(2) && player.getPersistentData().m_128441_(SESSION)
			&& player.m_9236_().m_46472_().equals(key(player.getPersistentData().m_128469_(SESSION).m_128461_("id")));
	}

	String map(ServerPlayer player) {
		return editing(player) ? player.getPersistentData().m_128469_(SESSION).m_128461_("id") : null;
	}

	LevelStem voidStem() {
		return server.m_206579_().m_175515_(Registries.f_256862_)
			.m_6246_(ResourceKey.m_135785_(Registries.f_256862_, LiveWorldCycle.LOBBY.m_135782_()));
	}

	/**
	 * Reads a private MinecraftServer field by name through reflection; any failure becomes
	 * IllegalStateException.
	 */
	@SuppressWarnings("unchecked") private <T> T field(String name) {
		try {
			return (T) ObfuscationReflectionHelper.findField(MinecraftServer.class, name).get(server);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot access editor world lifecycle", e);
		}
	}

	ServerLevel open(String id) {
		Battlefields.validId(id);
		// Cached levels return at once, so a map is built at most once per start.
		var existing = worlds.get(id);
		if (existing != null)
			return existing;
		var saveRoot = server.m_129843_(LevelResource.f_78182_);
		var world = folder(saveRoot, id);
		try {
			// The editor-initialized marker separates a finished setup from a folder of unknown
			// origin; a folder without it is refused rather than overwritten.
			if (!Files.exists(world.resolve("editor-initialized"))) {
				if (Files.exists(world))
					throw new IllegalArgumentException("Uninitialized editor folder already exists; preserve it before retrying");
				var template = Battlefields.templateStore(saveRoot, id).resolve("battlefield-template");
				// A non-void map must have a saved template to copy.
				if (!Files.isDirectory(template) && !Battlefields.isVoid(saveRoot, id))
					throw new IllegalArgumentException("Save this existing map template before opening its editor");
				// A saved map template seeds a fresh isolated folder;
				// void maps start from an empty folder.
				if (Files.isDirectory(template))
					WorldCycleStore.copyEditorTerrain(template, world);
				else Files.createDirectories(world);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot prepare map editor", e);
		}
		var stem = voidStem();
		var overworld = server.m_129783_();
		var level = new ServerLevel(server, field("f_129738_"), field("f_129744_"),
			new DerivedLevelData(server.m_129910_(), server.m_129910_().m_5996_()),
			key(id), stem, new ChunkProgressListener() {
				public void m_7647_(ChunkPos chunk) {}
				public void m_5511_(ChunkPos chunk, ChunkStatus status) {}
				public void m_9662_() {}
				public void m_7646_() {}
			}, false, BiomeManager.m_47877_(server.m_129910_().m_246337_().m_245499_()), List.of(), false,
			overworld.m_288231_());
		// The level is registered in the server's world map and announced with LevelEvent.Load
		// before it is cached.
		server.forgeGetWorldMap().put(key(id), level);
		server.markWorldsDirty();
		MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
		worlds.put(id, level);
		try {
			// The marker is written last, so a failure earlier leaves no marker and the next open
			// refuses the half-built folder.
			if (!Files.exists(world.resolve("editor-initialized"))) {
				// Maps without a template get one block at (0,64,0) and their spawn set at
				// (0,65,0).
				if (!Files.isDirectory(Battlefields.templateStore(saveRoot, id).resolve("battlefield-template")))
					level.m_7731_(new BlockPos(0, 64, 0), Blocks.f_50069_.m_49966_(), 3);
				level.m_8733_(new BlockPos(0, 65, 0), 0.0F);
				level.m_8643_(null, true, false);
				Files.writeString(world.resolve("editor-initialized"), "Persistent isolated map editing world. Templates save only by explicit admin request.\n");
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot initialize map editor", e);
		}
		refreshObjects(id);
		return level;
	}

	/**
	 * Fails early for a non-operator or a dead player.
	 */
	void enter(ServerPlayer player, String id) {
		if (!player.m_20310_(2))
			throw new IllegalArgumentException("Operator permission required");
		if (player.m_21224_())
			throw new IllegalArgumentException("Respawn before entering map editor mode");
		var previous = player.getPersistentData().m_128469_("WarfareLobbyReturn").m_6426_();
		warfare.leave(player);
		DroneSessions.end(player);
		player.m_6915_();
		player.m_8127_();
		player.m_9213_(player);
		warfare.releaseEditorPlayer(player);
		var level = open(id);
		var data = player.getPersistentData();
		// Only the first entry writes the return state; switching maps later updates just "id", so
		// the original return point is kept.
		if (!data.m_128441_(SESSION)) {
			var saved = new CompoundTag();
			// Each value prefers the stored WarfareLobbyReturn tag, falling back to the player's
			// current state when that tag is empty.
			saved.m_128359_("dimension", previous.m_128456_() ? player.m_9236_().m_46472_().m_135782_().toString()
				: previous.m_128461_("dimension"));
			saved.m_128347_("x", previous.m_128456_() ? player.m_20185_() : previous.m_128459_("x"));
			saved.m_128347_("y", previous.m_128456_() ? player.m_20186_() : previous.m_128459_("y"));
			saved.m_128347_("z", previous.m_128456_() ? player.m_20189_() : previous.m_128459_("z"));
			saved.m_128359_("mode", player.f_8941_.m_9290_().m_46405_());
			saved.m_128379_("invulnerable", player.m_20147_());
			saved.m_128379_("mayfly", previous.m_128456_() ? player.m_150110_().f_35936_ : previous.m_128471_("mayfly"));
			saved.m_128379_("flying", previous.m_128456_() ? player.m_150110_().f_35935_ : previous.m_128471_("flying"));
			saved.m_128365_("inventory", player.m_150109_().m_36026_(new ListTag()));
			data.m_128365_(SESSION, saved);
		}
		data.m_128469_(SESSION).m_128359_("id", id);
		player.m_143403_(GameType.CREATIVE);
		player.m_20331_(true);
		player.m_150110_().f_35935_ = true;
		player.m_6885_();
		var draft = EditorArena.read(server.m_129843_(LevelResource.f_78182_), id);
		// Uses spawn0 from the draft when present, else (0.5, 65, 0.5).
		var spawn = draft.has("spawn0") ? new Vec3(draft.getAsJsonArray("spawn0").get(0).getAsDouble(),
			draft.getAsJsonArray("spawn0").get(1).getAsDouble(), draft.getAsJsonArray("spawn0").get(2).getAsDouble())
			: new Vec3(0.5, 65, 0.5);
		var safe = WorldReturnPosition.find(level, player, spawn, true);
		// If no safe spot is found, the player is placed at the spawn's x and z, one above
		// m_151558_.
		if (safe == null)
			safe = new Vec3(spawn.f_82479_, level.m_151558_() + 1, spawn.f_82481_);
		player.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_, 0.0F, 0.0F);
		player.f_19789_ = 0.0F;
		Network.sync(player, false, "Editing " + id + "; match changes will leave you here.");
		outlines(player);
	}

	/**
	 * An empty tag means no session, so nothing happens; a player without operator rights is sent
	 * through exit.
	 */
	void login(ServerPlayer player) {
		var tag = player.getPersistentData().m_128469_(SESSION);
		if (tag.m_128456_())
			return;
		if (!player.m_20310_(2)) {
			exit(player);
			return;
		}
		var level = open(tag.m_128461_("id"));
		double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
		boolean sameLevel = player.m_9236_().m_46472_().equals(level.m_46472_());
		player.m_143403_(GameType.CREATIVE);
		player.m_20331_(true);
		player.m_150110_().f_35935_ = true;
		player.m_6885_();
		// Keeps the player's position when already in the editor level, lifted to at least y 65;
		// otherwise uses (0.5, 65, 0.5).
		player.m_8999_(level, sameLevel ? x : 0.5, sameLevel ? Math.max(65.0, y) : 65.0,
			sameLevel ? z : 0.5, player.m_146908_(), player.m_146909_());
	}

	void exit(ServerPlayer player) {
		var data = player.getPersistentData();
		// Nothing to undo without a session.
		var tag = data.m_128469_(SESSION).m_6426_();
		if (tag.m_128456_())
			return;
		DroneSessions.end(player);
		player.m_8127_();
		player.m_9213_(player);
		player.m_150109_().m_6211_();
		// 10 is the compound tag type.
		player.m_150109_().m_36035_(tag.m_128437_("inventory", 10));
		// Restores the saved game mode, falling back to SURVIVAL if the name is unreadable.
		player.m_143403_(GameType.m_46402_(tag.m_128461_("mode"), GameType.SURVIVAL));
		player.m_20331_(tag.m_128471_("invulnerable"));
		data.m_128473_(SESSION);
		Network.editorOutlines(player, EditorOutlineSnapshot.CLEAR);
		// Warfare receives the whole saved tag, which holds the return dimension and position.
		warfare.editorReturned(player, tag);
		Network.sync(player, false, "Map editing ended.");
	}

	/**
	 * No-op for a map not opened here; an IOException while reading mortars.json becomes
	 * IllegalStateException.
	 */
	void refreshObjects(String id) {
		var level = worlds.get(id);
		if (level == null)
			return;
		try {
			siege.replace(level, MortarStore.load(EditorArena.draft(server.m_129843_(LevelResource.f_78182_),
				id, "mortars.json")));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load editor emplacements", e);
		}
	}

	void tick() {
		siege.tick();
		// Players found without a session are skipped, and those who lost operator rights are
		// ejected.
		for (var player : new ArrayList<>(server.m_6846_().m_11314_())) {
			if (!player.getPersistentData().m_128441_(SESSION))
				continue;
			if (!player.m_20310_(2)) {
				exit(player);
				continue;
			}
			// A session player outside the editor dimension is re-attached through login; one
			// inside gets fresh outlines every 20 server ticks.
			if (!editing(player))
				login(player);
			else if (server.m_129921_() % 20 == 0)
				outlines(player);
		}
	}

	private void outlines(ServerPlayer player) {
		var id = map(player);
		if (id == null)
			return;
		var snapshot = warfare.editorMetadata(id);
		// Compares by identity, so the snapshot is rebuilt only when editorMetadata returns a
		// different object.
		if (markerStates.get(id) != snapshot) {
			markerStates.put(id, snapshot);
			outlineSnapshots.put(id, EditorOutlineSnapshot.from(id, snapshot));
		}
		Network.editorOutlines(player, outlineSnapshots.get(id));
	}

	/**
	 * Opens or reuses the level and saves it before capturing the folder as the template.
	 */
	void save(String id) {
		var level = open(id);
		try {
			level.m_8643_(null, true, false);
			WorldCycleStore.captureEditorTemplate(server.m_129843_(LevelResource.f_78182_),
				folder(server.m_129843_(LevelResource.f_78182_), id), id);
			Battlefields.publishEditorSettings(server.m_129843_(LevelResource.f_78182_), id);
			// Dropping the cached image and request time lets the next terrain call render at
			// once.
			terrain.remove(id);
			requests.remove(id);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot save editor template", e);
		}
	}

	/** Terrain image around the player, zones and spawns of the edited map,
	 * re-rendered on the worker at most every ten seconds per map. */
	Network.MapTerrain terrain(ServerPlayer player) {
		var id = map(player);
		if (id == null)
			return null;
		long now = System.currentTimeMillis();
		// The first call for a map passes because the default time is 0; later calls within ten
		// seconds just return the cached image.
		if (now - requests.getOrDefault(id, 0L) >= 10_000L) {
			requests.put(id, now);
			// Admin-only work reads persisted editor chunks off the tick thread.
			var world = folder(server.m_129843_(LevelResource.f_78182_), id);
			var points = new ArrayList<double[]>();
			points.add(new double[] {player.m_20185_(), player.m_20189_()});
			var draft = EditorArena.read(server.m_129843_(LevelResource.f_78182_), id);
			for (var raw : draft.getAsJsonArray("zones")) {
				var position = raw.getAsJsonObject().getAsJsonArray("position");
				// Indices 0 and 2 give each zone's x and z.
				points.add(new double[] {position.get(0).getAsDouble(), position.get(2).getAsDouble()});
			}
			for (int i = 0; i < 2; i++)
				if (draft.has("spawn" + i)) {
					var position = draft.getAsJsonArray("spawn" + i);
					points.add(new double[] {position.get(0).getAsDouble(), position.get(2).getAsDouble()});
				}
			// Bounds cover the player, every zone and both spawns when present.
			var bounds = AdminTerrain.bounds(points);
			long epoch = generation;
			worker.execute(() -> {
				try {
					var rendered = AdminTerrain.render(world, bounds);
					var png = java.util.Base64.getDecoder().decode(((String) rendered.get("image")).substring(22));
					var value = new Network.MapTerrain(bounds.x(), bounds.z(), bounds.width(),
						bounds.height(), (Long) rendered.get("updated"), TerrainImages.compact(png));
					// Skips publishing if stop or start ran after this task was queued.
					if (epoch == generation)
						terrain.put(id, value);
				} catch (Exception e) {
					System.getLogger("Warfare").log(System.Logger.Level.WARNING, "Editor terrain refresh failed", e);
				}
			});
		}
		// Returns the previous image, or null before any render finishes; a new render shows up on
		// a later call.
		return terrain.get(id);
	}

	void stop() {
		// Bumping generation discards renders still in flight, and shutdownNow interrupts the
		// worker.
		generation++;
		if (worker != null)
			worker.shutdownNow();
		terrain.clear();
		requests.clear();
		markerStates.clear();
		outlineSnapshots.clear();
		siege.clear();
		worlds.clear();
		// Calls that need server fail until start runs again.
		server = null;
	}
}
