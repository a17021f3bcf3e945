package dev.warfare;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod("warfare")
public final class Warfare {
	public Database db;
	private MinecraftServer server;
	private Path progressionFile;
	private final Bots bots = new Bots(this);
	private final AdminWeb adminWeb = new AdminWeb();
	private final VehicleSpawns vehicles = new VehicleSpawns();
	public final Mortars mortars = new Mortars();
	private final LiveWorldCycle worldCycle = new LiveWorldCycle(this);
	private final BattlefieldEditor mapEditor = new BattlefieldEditor(this);
	private Battlefields battlefields;
	private final MatchPause matchPause = new MatchPause();
	private long pausedGameTick, botCheckTick;
	private final Set<UUID> playing = new HashSet<>();
	private Path voiceSettingsFile;

	static final class Zone {
		String name;
		Vec3 pos;
		double radius = 12;
		boolean scores = true;
		int progress, owner = -1, russia, ukraine;

		Zone(String name, Vec3 pos) {
			this.name = name;
			this.pos = pos;
		}
	}

	private final List<Zone> zones = new ArrayList<>();
	private final Vec3[] spawns = new Vec3[2];
	private int matchMinutes = 60;
	private boolean serverRestartPreparing;
	private long serverRestartAt, endTime;
	private final Map<ServerPlayer, Long> nativeAdminRequests = new WeakHashMap<>(), nativeAdminEdits =
			new WeakHashMap<>();

	/**
	 * Convenience overload for edits with no player sender, such as web requests; the operator
	 * check in the two-argument form is skipped.
	 */
	private CompletableFuture<Map<String, Object>> adminEdit(JsonObject object) {
		return adminEdit(object, null);
	}

	/**
	 * Runs the edit on the server thread and returns a future that completes with the response map
	 * or fails with the rejection. A NullPointerException from a missing JSON field is reported as
	 * "Missing required field".
	 */
	private CompletableFuture<Map<String, Object>> adminEdit(JsonObject object,
			ServerPlayer sender) {
		var future = new CompletableFuture<Map<String, Object>>();
		server.execute(() -> {
			// A caller that cancelled before the task ran gets no side effects.
			if (future.isCancelled())
				return;
			try {
				// A player sender must still be connected, be the same instance the player list
				// holds for that UUID, and have permission level 2. The check is repeated here
				// because the task runs later than the request.
				if (sender != null && (sender.f_8906_ == null || !sender.f_8906_
						.m_6198_() ||
						server.m_6846_().m_11259_(sender.m_20148_()) != sender || !sender.m_20310_(2)))
					throw new IllegalArgumentException("Operator permission required");
				var operation = object.get("operation").getAsString();
				// While a restart is pending, only a further server-restart request is accepted.
				if ((serverRestartPreparing || serverRestartAt != 0) &&
						!operation.equals("server-restart"))
					throw new IllegalArgumentException("Minecraft server is restarting");
				// Any edit that may touch map objects or world files drops cached map metadata
				// first, even when it later fails validation.
				if (operation.startsWith("map-") || operation.startsWith("zone-") || operation
						.startsWith("spawn-") || operation.startsWith("mortar-") || operation
						.startsWith("emplacement-") ||
						operation.startsWith("vehicle-") || operation.equals("world-save-backup"))
					invalidateMapMetadata();
				if (operation.equals("progression-save") || operation.equals("progression-reset")) {
					progressionEdit(object);
					future.complete(Map.of("ok", true));
					return;
				}
				if (operation.startsWith("gear-preset-")) {
					gearPresetEdit(object);
					future.complete(Map.of("ok", true));
					return;
				}
				if (operation.startsWith("map-")) {
					mapEdit(object, sender);
					future.complete(Map.of("ok", true));
					return;
				}
				if (operation.equals("voice-settings")) {
					var voiceSettings = VoiceSettings.parse(object);
					voiceSettings.save(voiceSettingsFile);
					WarfareVoice.configure(voiceSettings);
					publishAdmin();
					future.complete(Map.of("ok", true));
					return;
				}
				if (operation.equals("bot-counts")) {
					setBotCounts(adminInt(object, "russia"), adminInt(object, "ukraine"));
					future.complete(Map.of("ok", true));
					return;
				}
				if (operation.equals("server-restart")) {
					// Completing the future is left to queueServerRestart, so there is no complete
					// call here.
					queueServerRestart(object, future);
					return;
				}
				if (operation.equals("match-restart")) {
					this.restartMatch();
					future.complete(Map.of("ok", true));
					return;
				}
				if (operation.equals("match-pause")) {
					var check = object.get("paused");
					if (check == null || !check.isJsonPrimitive() || !check.getAsJsonPrimitive()
							.isBoolean())
						throw new IllegalArgumentException("paused must be true or false");
					setPaused(check.getAsBoolean());
					future.complete(Map.of("ok", true, "paused", paused()));
					return;
				}
				if (operation.equals("match-duration")) {
					setMatchMinutes(adminInt(object, "minutes"));
					future.complete(Map.of("ok", true, "minutes", matchMinutes));
					return;
				}
				if (operation.equals("world-save-backup")) {
					queueBackup(
							sender == null ? server.m_129893_() : sender.m_20203_());
					future.complete(Map.of("ok", true, "queued", true));
					return;
				}
				if (operation.startsWith("user-")) {
					var id = UUID.fromString(object.get("id").getAsString());
					var target = server.m_6846_().m_11259_(id);
					switch (operation) {
						case "user-save" -> db.editUser(id,
								new Database.Profile(adminInt(object, "xp"),
										adminInt(object, "currency"), adminInt(object, "kills"),
										adminInt(object, "deaths"), adminInt(object, "assists"),
										adminInt(object, "captures"), adminInt(object, "selected")));
						case "user-loadouts-reset" -> {
							// Loadouts of an online player who is in the match cannot be reset.
							if (target != null && playing.contains(id))
								throw new IllegalArgumentException(
										"Player must leave the match before resetting loadouts");
							db.resetLoadouts(id);
						}
						case "user-kick" -> {
							if (target == null)
								throw new IllegalArgumentException("Player is offline");
							target.f_8906_.m_9942_(
									Component.m_237113_("Removed by Warfare administrator"));
						}
						default -> throw new IllegalArgumentException("Unknown user operation");
					}
					// Kicked players are disconnected, so they get no profile sync.
					if (target != null && !operation.equals("user-kick"))
						Network.sync(
								target, false, "Profile updated by administrator.");
					publishAdmin();
					future.complete(Map.of("ok", true));
					return;
				}
				// Zone, spawn, mortar, emplacement and vehicle edits aimed at an editor map are
				// handled there and never reach the live arena below.
				if (editorArenaEdit(object, sender)) {
					future.complete(Map.of("ok", true));
					return;
				}
				if (worldCycle.busy())
					throw new IllegalArgumentException(
							"Wait for the battlefield reload before editing locations");
				if (operation.startsWith("mortar-") || operation.startsWith("emplacement-"))
					mortars.adminEdit(object);
				else if (operation.startsWith("vehicle-"))
					vehicles.adminEdit(object);
				else {
					// Moving team spawns during a running match is refused, but zone edits are
					// allowed.
					if (active() && operation.equals("spawn-save"))
						throw new IllegalArgumentException(
								"Team spawn edits are available between matches");
					// Snapshots for rollback. If validation or Arena.save throws, zones and spawns
					// return to their state before the edit.
					var savedZones = new ArrayList<Zone>(zones);
					var savedSpawns = spawns.clone();
					try {
						if (operation.equals("zone-delete")) {
							var removed = object.get("name").getAsString();
							// zone-delete takes no position, so the coordinate checks below are
							// skipped for it.
							if (!zones.removeIf((zone) -> zone.name.equals(removed)))
								throw new IllegalArgumentException("Unknown zone");
						} else {
							var x = object.get("x").getAsDouble();
							var y = object.get("y").getAsDouble();
							var z = object.get("z").getAsDouble();
							// Rejects NaN and infinite values, horizontal coordinates beyond
							// 29,999,984 blocks, and y outside the overworld's build range, where
							// the top is exclusive.
							if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) ||
									Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984 || y < server
									.m_129783_().m_141937_() || y >= server.m_129783_()
									.m_151558_())
								throw new IllegalArgumentException("Position outside world bounds");
							var position = new Vec3(x, y, z);
							if (operation.equals("spawn-save")) {
								var team = object.get("team").getAsInt();
								if (team < 0 || team > 1)
									throw new IllegalArgumentException("Invalid team");
								spawns[team] = position;
							} else if (operation.equals("zone-save")) {
								var name = object.get("name").getAsString().trim();
								if (name.isEmpty() || name.length() > 64 || name.chars()
										.anyMatch(Character::isISOControl))
									throw new IllegalArgumentException(
											"Zone name must be 1\u201364 printable characters");
								// A missing "original" means a new zone. Otherwise it names the
								// zone being renamed or moved.
								var original =
										object.has("original") ? object.get("original").getAsString() : "";
								// Looked up before the removal below so the old radius, owner,
								// progress and list position can be carried over.
								var existing =
										zones.stream().filter((zone) -> zone.name.equals(original)).findFirst()
												.orElse(null);
								if (!original.isEmpty() &&
										!zones.removeIf((zone) -> zone.name.equals(original)))
									throw new IllegalArgumentException(
											"Zone no longer exists; refresh");
								// The 64-zone limit and the duplicate check run after the original
								// zone is removed. A zone may therefore keep its own name, and
								// editing an existing zone works at the limit.
								if (zones.size() >= 64 ||
										zones.stream().anyMatch((zone) -> zone.name.equals(name)))
									throw new IllegalArgumentException(
											"Duplicate name or maximum 64 zones");
								var zone = new Zone(name, position);
								// An existing zone keeps its radius when the request omits it, and
								// a new zone defaults to 12.
								zone.radius =
										ZoneSize.read(object, existing == null ? 12 : existing.radius);
								if (existing != null) {
									zone.owner = existing.owner;
									zone.progress = existing.progress;
								}
								if (existing == null)
									zones.add(zone);
								else
									zones.add(savedZones.indexOf(existing), zone);
							} else
								throw new IllegalArgumentException("Unknown operation");
						}
						Arena.save(this, server);
					} catch (RuntimeException e) {
						zones.clear();
						zones.addAll(savedZones);
						System.arraycopy(savedSpawns, 0, spawns, 0, spawns.length);
						throw e;
					}
				}
				// Collects the X/Z of every live arena point and every overworld vehicle and
				// mortar, so the admin terrain view covers all of them.
				var points = new ArrayList<double[]>();
				for (var zone : zones)
					points.add(new double[] {zone.pos.f_82479_, zone.pos.f_82481_});
				for (var spawn : spawns)
					if (spawn != null)
						points.add(new double[] {spawn.f_82479_, spawn.f_82481_});
				for (var vehicle : vehicles.adminPoints())
					if (vehicle.get("dimension").equals("minecraft:overworld"))
						points.add(new double[] {((Number) vehicle.get("x")).doubleValue(),
								((Number) vehicle.get("z")).doubleValue()});
				for (var mortar : mortars.adminPoints())
					if (mortar.get("dimension").equals("minecraft:overworld"))
						points.add(new double[] {((Number) mortar.get("x")).doubleValue(),
								((Number) mortar.get("z")).doubleValue()});
				adminWeb.terrainBounds(AdminTerrain.bounds(points));
				publishAdmin();
				future.complete(Map.of("ok", true));
			} catch (Exception e) {
				// Every failure goes to the future, and nothing is thrown from the server task.
				future.completeExceptionally(e instanceof NullPointerException
						? new IllegalArgumentException("Missing required field") : e);
			}
		});
		return future;
	}

	public void requestAdmin(ServerPlayer player, Network.AdminRequest request) {
		// Requests from players who are disconnected or no longer current in the player list are
		// dropped silently.
		if (server == null || player.f_8906_ == null || !player.f_8906_.m_6198_() ||
				server.m_6846_().m_11259_(player.m_20148_()) != player)
			return;
		if (!player.m_20310_(2)) {
			Network.adminSnapshot(player, new Network.AdminSnapshot(request.id(), false, false, false,
					"", "Operator permission required"));
			return;
		}
		// Edits (kind 2) and other requests have separate per-player rate limits. They are kept in
		// weak maps, so entries vanish along with the player objects.
		var limits = request.kind() == 2 ? nativeAdminEdits : nativeAdminRequests;
		var now = server.m_129921_();
		// The default of -2^62 makes a player's first request always pass without overflowing the
		// subtraction. Edits need 4 ticks between them and other requests need 10. A throttled
		// kind 0 still gets a snapshot with terrain, while other throttled non-edit kinds get no
		// reply.
		if (now - limits.getOrDefault(player, -4611686018427387904L) < (request.kind() == 2 ? 4 : 10)) {
			if (request.kind() == 2)
				replyAdmin(player, request.id(), false, false, "Wait briefly before the next edit");
			else if (request.kind() == 0)
				replyAdmin(player, request.id(), true, true, "");
			return;
		}
		// The timestamp is recorded before the edit runs, so failed edits also count toward the
		// limit.
		limits.put(player, now);
		if (request.kind() != 2) {
			replyAdmin(player, request.id(), request.kind() == 0, true, "");
			Network.adminTerrain(player);
			return;
		}
		try {
			var body = AdminProtocol.edit(request.body());
			// The reply is sent back on the server thread. The player is checked again because
			// they may have left while the edit was queued.
			adminEdit(body, player).whenComplete((ignored, error) -> server.execute(() -> {
				if (player.f_8906_ == null || !player.f_8906_.m_6198_() ||
						server.m_6846_().m_11259_(player.m_20148_()) != player)
					return;
				var message =
						error == null ? AdminProtocol.success(body.get("operation").getAsString())
								: Objects.toString(error.getMessage(), "Admin action failed");
				replyAdmin(player, request.id(), false, error == null, message);
			}));
		} catch (Exception e) {
			replyAdmin(player, request.id(), false, false, Objects.toString(e.getMessage(),
					"Invalid admin request"));
		}
	}

	/**
	 * Re-checks permission on every reply, because operator status may have changed since the
	 * request.
	 */
	private void replyAdmin(ServerPlayer player, int id, boolean terrain, boolean snapshot,
			String error) {
		if (!player.m_20310_(2)) {
			Network.adminSnapshot(player, new Network.AdminSnapshot(id, false, false, false, "",
					"Operator permission required"));
			return;
		}
		var object = JsonParser.parseString(adminWeb.stateJson()).getAsJsonObject();
		// Map configurations are stripped from the snapshot sent to players.
		object.remove("mapConfigurations");
		var json = object.toString();
		String editing = mapEditor.map(player);
		// A player in the map editor sees that map's zones, spawns, mortars, vehicles and team
		// names in place of the live arena's.
		if (editing != null) {
			object.addProperty("editingMap", editing);
			object.add("teamNames",
					new Gson()
							.toJsonTree(editorMetadata(editing).getOrDefault("teamNames", TeamNames.DEFAULT.list())));
			object.add("teamShortNames", new Gson()
					.toJsonTree(editorMetadata(editing).getOrDefault("teamShortNames", TeamNames.DEFAULT.shortList())));
			var metadata = new Gson().toJsonTree(editorMetadata(editing)).getAsJsonObject();
			object.add("zones", metadata.get("zones"));
			object.add("spawns", metadata.get("spawns"));
			object.add("mortars", metadata.get("mortars"));
			object.add("vehicleSpawns", metadata.get("vehicleSpawns"));
			json = object.toString();
		}
		try {
			// Validates the JSON before sending. If it is rejected, an empty snapshot carrying the
			// error goes out instead.
			AdminProtocol.snapshot(json);
			Network.adminSnapshot(player, new Network.AdminSnapshot(id, terrain, true, snapshot, json,
					error.length() > 256 ? error.substring(0, 256) : error));
		} catch (IllegalArgumentException e) {
			Network.adminSnapshot(player,
					new Network.AdminSnapshot(id, false, true, false, "", e.getMessage()));
		}
	}

	public boolean paused() {
		// A stale pause flag outside an active match reads as not paused.
		return active() && matchPause.paused();
	}

	private void setPaused(boolean requested) {
		if (!active() || worldCycle.busy())
			throw new IllegalArgumentException("Pause/resume requires a running match");
		if (requested == paused())
			return;
		var now = System.currentTimeMillis();
		var gameTick = server.m_129783_().m_46467_();
		if (requested) {
			matchPause.pause(now);
			pausedGameTick = gameTick;
			bots.freeze();
		} else {
			// Push the match end back by the length of the pause.
			endTime += matchPause.resume(now);
			// Clamped at zero in case the world tick went backwards.
			var elapsedTicks = Math.max(0, gameTick - pausedGameTick);
			// Shift tick-based timers by the game ticks spent paused.
			bots.resumeTimers(elapsedTicks);
			// A zero botCheckTick means no bot check is scheduled, so it is left at zero.
			if (botCheckTick != 0)
				botCheckTick += elapsedTicks;
		}
		publishAdmin();
		for (var player : server.m_6846_().m_11314_())
			Network.sync(player, false, requested ? "Match paused" : "Match resumed");
	}

	private void setMatchMinutes(int minutes) {
		// Saved before memory is updated, so a failed write leaves the running value unchanged.
		MatchSettings.save(server.m_129843_(LevelResource.f_78182_), minutes);
		matchMinutes = minutes;
		publishAdmin();
		for (var player : server.m_6846_().m_11314_())
			Network.sync(player, false);
	}

	/**
	 * Editor command, which starts nothing (start=false). A player runner is passed as the sender;
	 * console and non-player sources pass null.
	 */
	private int editorCommand(CommandSourceStack source, String operation, String id,
			String name) {
		var object = new JsonObject();
		object.addProperty("operation", operation);
		object.addProperty("id", id);
		object.addProperty("start", false);
		if (name != null)
			object.addProperty("name", name);
		try {
			mapEdit(object,
					source.m_81373_() instanceof ServerPlayer player ? player : null);
			source.m_288197_(
					() -> Messages.success(AdminProtocol.success(operation)), true);
			return 1;
		} catch (Exception e) {
			source.m_81352_(Messages.error(e.getMessage()));
			return 0;
		}
	}

	private int mapCommand(CommandSourceStack source, String operation, String id, String name) {
		var object = new JsonObject();
		object.addProperty("operation", operation);
		object.addProperty("id", id);
		if (name != null)
			object.addProperty("name", name);
		try {
			mapEdit(object);
			source.m_288197_(
					() -> Messages.success(AdminProtocol.success(operation)), true);
			return 1;
		} catch (Exception e) {
			source.m_81352_(Messages.error(e.getMessage()));
			return 0;
		}
	}

	/**
	 * Whether the player is currently in the map editor.
	 */
	public boolean editing(ServerPlayer player) {
		return mapEditor.editing(player);
	}

	void releaseEditorPlayer(ServerPlayer player) {
		worldCycle.releaseForEditor(player);
	}

	void editorReturned(ServerPlayer player, CompoundTag playerData) {
		worldCycle.editorReturn(player, playerData);
	}

	/**
	 * Applies the published battlefield settings, then reloads zones and spawns from scratch.
	 * Clearing first ensures nothing from the old map survives. An IOException becomes an
	 * unchecked failure.
	 */
	void activateMapSettings() {
		try {
			Battlefields.applyPublished(server.m_129843_(LevelResource.f_78182_));
			invalidateMapMetadata();
			zones.clear();
			Arrays.fill(spawns, null);
			Arena.load(this, server);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot apply saved editor map settings", e);
		}
	}

	LevelStem editorVoidStem() {
		return mapEditor.voidStem();
	}

	/**
	 * Returns false when the operation is not an arena edit, or when neither the request nor the
	 * sender's editor session names a map. An explicit "map" field takes priority over the
	 * sender's session.
	 */
	private boolean editorArenaEdit(JsonObject object, ServerPlayer sender) {
		var operation = object.get("operation").getAsString();
		if (!operation.equals("zone-save") && !operation.equals("zone-delete") &&
				!operation.equals("spawn-save") && !operation.startsWith("mortar-") &&
				!operation.startsWith("emplacement-") && !operation.startsWith("vehicle-"))
			return false;
		var map = sender == null ? null : mapEditor.map(sender);
		if (object.has("map"))
			map = object.get("map").getAsString();
		if (map == null)
			return false;
		if (!battlefields.maps.containsKey(map))
			throw new IllegalArgumentException("Unknown map");
		EditorArena.edit(server.m_129843_(LevelResource.f_78182_), map,
				object);
		if (operation.startsWith("mortar-") || operation.startsWith("emplacement-"))
			mapEditor.refreshObjects(map);
		invalidateMapMetadata();
		publishAdmin();
		return true;
	}

	private void progressionEdit(JsonObject object) {
		// A progression-reset passes true to the edit call. The rules are saved before activation,
		// so a save failure leaves the old rules in effect.
		var rules = ProgressionRules.active().edit(object,
				object.get("operation").getAsString().equals("progression-reset"));
		try {
			rules.save(progressionFile);
		} catch (IOException e) {
			throw new IllegalStateException("Progression settings could not be saved", e);
		}
		ProgressionRules.activate(rules);
		db.invalidateProgression();
		publishAdmin();
		for (var player : onlinePlayers())
			Network.sync(player, false,
					"Progression requirements updated; existing unlocks kept.");
	}

	private void gearPresetEdit(JsonObject object) {
		var operation = object.get("operation").getAsString();
		var id = object.get("id").getAsString();
		try {
			if (operation.equals("gear-preset-delete"))
				battlefields.gear.deletePreset(id);
			else if (operation.equals("gear-preset-save")) {
				// Both armor sets are passed through Gear.armor before the preset is stored. An
				// exception there rejects the save.
				var preset = GearPresets.parsePreset(object, false);
				Gear.armor(preset.helmetSet(), true);
				Gear.armor(preset.vestSet(), false);
				battlefields.gear.savePreset(id, preset.name(), preset.helmetSet(),
						preset.vestSet(), adminBoolean(object, "creating"));
			} else
				throw new IllegalArgumentException("Unknown gear action");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot save gear presets", e);
		}
		for (var player : server.m_6846_().m_11314_())
			Network.sync(player, false);
		publishAdmin();
	}

}
