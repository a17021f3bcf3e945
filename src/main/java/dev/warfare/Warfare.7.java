package dev.warfare;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod("warfare")
public final class Warfare {
    private MinecraftServer server;

    private Battlefields battlefields;
    MapRegions matchRegions = MapRegions.EMPTY;
    private final Bots bots = new Bots(this);
    private final AdminWeb adminWeb = new AdminWeb();
    private final LiveWorldCycle worldCycle = new LiveWorldCycle(this);
    private boolean backupQueued, backupSaving, matchPrepared, nextRoundQueued;
    private final AutomaticMatchStart automaticMatchStart = new AutomaticMatchStart();
    private final Map<UUID, Long> voteRequests = new HashMap<>();
    private final BattlefieldEditor mapEditor = new BattlefieldEditor(this);
    private MapBallot mapBallot;
    private String backupMapId, backupMapName;
    private final Set<UUID> pendingDeployment = new LinkedHashSet<>();
    private int pendingBotCheck;
    private final Set<UUID> playing = new HashSet<>();
    private final List<Zone> zones = new ArrayList<>();
    private final Vec3[] spawns = new Vec3[2];
    private ServerRestart serverRestart;
    private boolean serverRestartPreparing;
    private long serverRestartAt;
    private long scoreRowsTick = Long.MIN_VALUE;

    private void mapEdit(JsonObject request) {
        mapEdit(request, null);
    }

    private void mapEdit(JsonObject request, ServerPlayer actor) {
        String operation = request.get("operation").getAsString();
        // Metadata is invalidated before dispatch and again after each save, so no cached copy
        // survives a change even when a branch throws partway.
        invalidateMapMetadata();
        // Region edits need the actor to be inside the editor for this exact map, because the
        // region is taken from that player's WorldEdit selection.
        if (operation.equals("map-region-save") || operation.equals("map-region-delete")) {
            String id = request.get("id").getAsString();
            if (actor == null || !editing(actor) || !id.equals(mapEditor.map(actor))) {
                throw new IllegalArgumentException("Enter this map editor before managing regions");
            }
            if (!battlefields.maps.containsKey(id)) throw new IllegalArgumentException("Unknown map");
            var path = Battlefields.configuration(server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_),
                    id, "regions.json");
            MapRegions regions = MapRegions.load(path);
            String regionName = request.get("regionName").getAsString();
            regions = operation.equals("map-region-delete") ? regions.remove(regionName)
                    : regions.put(WorldEditRegions.selection(actor, regionName,
                            request.get("regionType").getAsString()));
            try {
                MapRegions.save(path, regions);
            } catch (java.io.IOException exception) {
                throw new IllegalStateException("Cannot save map regions", exception);
            }
            // Region changes to the active map take effect at once; other maps pick them up when
            // loaded.
            if (id.equals(battlefields.active)) matchRegions = regions;
            invalidateMapMetadata();
            publishAdmin();
            return;
        }
        if (operation.equals("map-bot-skins")) {
            String id = request.get("id").getAsString();
            BotSkinLists lists = BotSkinLists.parse(request.getAsJsonArray("teams"));
            try { battlefields.skins.save(id, lists); }
            catch (java.io.IOException exception) { throw new IllegalStateException("Cannot save bot skin lists", exception); }
            publishAdmin();
            return;
        }
        if (operation.equals("map-gear-assignments") || operation.equals("map-class-gear")) {
            String id = request.get("id").getAsString();
            if (!battlefields.maps.containsKey(id)) throw new IllegalArgumentException("Unknown map");
            MapTeamGear gear = operation.equals("map-class-gear")
                    ? MapTeamGear.legacy(MapClassGear.parse(request.getAsJsonArray("armorSets")))
                    : MapTeamGear.parse(request.getAsJsonArray("presetIds"));
            // Every preset id, and the armor sets it names, is checked before anything is saved,
            // so an unknown preset aborts the whole assignment.
            for (var team : gear.presetIds()) for (String presetId : team) {
                var preset = battlefields.gear.presets().stream()
                        .filter(candidate -> candidate.get("id").equals(presetId)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown gear preset"));
                Gear.armor((Integer) preset.get("helmetSet"), true);
                Gear.armor((Integer) preset.get("vestSet"), false);
            }
            try { battlefields.gear.assign(id, gear); }
            catch (java.io.IOException exception) { throw new IllegalStateException("Cannot save issued gear assignments", exception); }
            // Only the active map's gear reaches players, so clients are synced only when this map
            // is active.
            if (id.equals(battlefields.active)) {
                for (ServerPlayer player : server.m_6846_().m_11314_()) Network.sync(player, false);
            }
            publishAdmin();
            return;
        }
        if (operation.equals("map-environment")) {
            String id = request.get("id").getAsString();
            if (!battlefields.maps.containsKey(id)) throw new IllegalArgumentException("Unknown map");
            MapEnvironment environment = new MapEnvironment(request.get("time").getAsString(),
                    request.get("weather").getAsString());
            try {
                MapEnvironment.save(Battlefields.configuration(server.m_129843_(
                        net.minecraft.world.level.storage.LevelResource.f_78182_), id, "environment.json"), environment);
            } catch (java.io.IOException exception) {
                throw new IllegalStateException("Cannot save map environment", exception);
            }
            invalidateMapMetadata();
            publishAdmin();
            return;
        }
        if (operation.equals("map-team-names")) {
            String id = request.get("id").getAsString();
            TeamNames names = new TeamNames(
                    request.get("team0").getAsString(), request.get("team1").getAsString(),
                    request.has("short0") ? request.get("short0").getAsString()
                            : battlefields.teamNames(id).short0(),
                    request.has("short1") ? request.get("short1").getAsString()
                            : battlefields.teamNames(id).short1());
            try {
                battlefields.teamNames(id, names);
            } catch (java.io.IOException exception) {
                throw new IllegalStateException("Cannot save team names", exception);
            }
            if (id.equals(battlefields.active)) {
                applyTeamNames(names);
                updateMotd();
                for (ServerPlayer player : server.m_6846_().m_11314_()) Network.sync(player, false);
            }
            publishAdmin();
            return;
        }
        if (operation.equals("map-delete")) {
            String id = request.get("id").getAsString();
            Battlefields.validId(id);
            // Deletion is refused while voting, a reload, a backup or a world import is running,
            // while the editor has this map loaded, or while any online player's saved editor
            // state points at this map.
            Battlefields.requireDeleteIdle(worldCycle.busy(), mapBallot != null, backupQueued || backupSaving,
                    adminWeb.worldImportBusy(), mapEditor.loaded(id),
                    server.m_6846_().m_11314_().stream().anyMatch(player ->
                            player.getPersistentData().m_128441_("WarfareMapEditor") && id.equals(
                                    player.getPersistentData().m_128469_("WarfareMapEditor").m_128461_("id"))));
            try {
                battlefields.deleteMap(id);
                invalidateMapMetadata();
            } catch (java.io.IOException exception) {
                throw new IllegalStateException("Cannot quarantine map files; map deletion rolled back", exception);
            }
            publishAdmin();
            return;
        }
        if (operation.equals("map-edit-exit")) {
            if (actor == null) throw new IllegalArgumentException("Use this action in game");
            mapEditor.exit(actor);
            publishAdmin();
            return;
        }
        // A map-save from an editing player saves the editor copy. Any other map-save falls
        // through to the backup path below, which captures the active world as the map template.
        if (operation.equals("map-save") && actor != null && editing(actor)) {
            String id = request.get("id").getAsString();
            if (!id.equals(mapEditor.map(actor))) {
                throw new IllegalArgumentException("Save the map you are editing, or create a new map first");
            }
            if (worldCycle.preparing() && id.equals(battlefields.active)) {
                throw new IllegalArgumentException("Wait until this map finishes loading");
            }
            mapEditor.save(id);
            invalidateMapMetadata();
            publishAdmin();
            return;
        }
        if (operation.equals("map-create")) {
            // A dead player cannot be moved into the new map's editor.
            if (actor != null && actor.m_21224_()) {
                throw new IllegalArgumentException("Respawn before creating a map in game");
            }
            try {
                String id = request.get("id").getAsString();
                battlefields.createVoid(id, request.get("name").getAsString());
                mapEditor.open(id);
                if (actor != null) mapEditor.enter(actor, id);
                publishAdmin();
            } catch (java.io.IOException exception) {
                throw new IllegalStateException("Cannot create void map", exception);
            }
            return;
        }
        if (operation.equals("map-editor-save")) {
            String id = request.get("id").getAsString();
            if (!battlefields.maps.containsKey(id)) throw new IllegalArgumentException("Unknown map");
            if (worldCycle.preparing() && id.equals(battlefields.active)) {
                throw new IllegalArgumentException("Wait until this map finishes loading before saving its template");
            }
            mapEditor.save(id);
            invalidateMapMetadata();
            publishAdmin();
            return;
        }
        // A map-load with start explicitly false only opens the map in the editor. It is handled
        // before the busy check so editing can begin during a reload or backup. A missing start
        // falls through to the full load below.
        if (operation.equals("map-load") && request.has("start") && !adminBoolean(request, "start")) {
            String id = request.get("id").getAsString();
            if (!battlefields.maps.containsKey(id)) throw new IllegalArgumentException("Unknown map");
            // A web request has no actor, so it may name an online player, who must have
            // permission level 2 or higher.
            if (actor == null && request.has("player")) {
                actor = server.m_6846_().m_11259_(UUID.fromString(request.get("player").getAsString()));
                if (actor == null || !actor.m_20310_(2)) {
                    throw new IllegalArgumentException("Select an online operator");
                }
            }
            mapEditor.open(id);
            if (actor != null) mapEditor.enter(actor, id);
            publishAdmin();
            return;
        }
        // Every operation that returns above may run during voting, reload or backup. Only
        // map-settings, a map-save from outside the editor, and a full map-load are blocked here.
        if (worldCycle.busy() || backupQueued || backupSaving) {
            throw new IllegalArgumentException("Wait for map voting, reload or backup to finish");
        }
        String action = request.get("operation").getAsString();
        String id = request.get("id").getAsString();
        switch (action) {
            case "map-settings" -> {
                battlefields.configure(id, request.get("name").getAsString(),
                        adminBoolean(request, "enabled"), adminBoolean(request, "voting"));
                publishAdmin();
            }
            case "map-save" -> {
                Battlefields.validId(id);
                // Building a MapInfo here only validates the name; the record is discarded.
                new Battlefields.MapInfo(id, request.get("name").getAsString(), true);
                // Overwriting an existing id does not count toward the limit of 32; only new ids
                // are refused once 32 maps exist.
                if (!battlefields.maps.containsKey(id) && battlefields.maps.size() >= 32) {
                    throw new IllegalArgumentException("Maximum 32 maps");
                }
                // A template is copied from the loaded world, so an existing map can only be
                // overwritten while that map is active.
                if (battlefields.maps.containsKey(id) && !battlefields.active.equals(id)) {
                    throw new IllegalArgumentException("Load that map before overwriting it; use a new ID");
                }
                if (!Battlefields.arenaReady(Battlefields.configuration(
                        server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_), "arena.json"))) {
                    throw new IllegalArgumentException("Configure team spawns and a capture zone first");
                }
                // The backup runs later, so the target id and name are stored for it to use.
                queueBackup(server.m_129893_());
                backupMapId = id; backupMapName = request.get("name").getAsString();
            }
            case "map-load" -> {
                boolean enter = !request.has("start") || adminBoolean(request, "start");
                if (!battlefields.ready(id) || !battlefields.maps.containsKey(id)) {
                    throw new IllegalArgumentException("Map is not ready; save its template and configure the arena first");
                }
                // Participants are copied before finish() runs, because finishing the current
                // match may change the playing set; the copy keeps join order for deployment.
                LinkedHashSet<UUID> participants = new LinkedHashSet<>(playing);
                // The current match must end before another battlefield is selected into the same
                // world.
                if (active()) finish(false);
                worldCycle.holdForVote();
                try {
                    selectBattlefield(id);
                    pendingDeployment.clear();
                    // With start=false the map loads with nobody deployed; with start=true, or
                    // when start is absent, the previous participants join the next round.
                    if (enter) pendingDeployment.addAll(participants);
                    nextRoundQueued = enter; matchPrepared = false; worldCycle.begin();
                } catch (Exception exception) {
                    worldCycle.votingFailed(exception);
                    throw exception;
                }
                publishAdmin();
            }
            default -> throw new IllegalArgumentException("Unknown map action");
        }
    }

    private static boolean adminBoolean(JsonObject request, String field) {
        JsonElement value = request.get(field);
        // Only a JSON boolean is accepted; strings such as "true" and missing fields are rejected.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException(field + " must be true or false");
        }
        return value.getAsBoolean();
    }

    private void selectBattlefield(String id) {
        battlefields.select(id);
        invalidateMapMetadata();
        adminWeb.invalidateTerrain();
        zones.clear();
        // Spawns and zones are cleared before Arena.load so nothing from the previous map remains
        // if the new arena leaves some unset.
        Arrays.fill(spawns, null);
        Arena.load(this, server);
        refreshTerrainBounds();
    }

    public void vote(ServerPlayer player, String mapId) {
        if (editing(player)) { player.m_213846_(Messages.warning("Exit editor mode to vote.")); return; }
        long now = System.currentTimeMillis();
        long previous = voteRequests.getOrDefault(player.m_20148_(), 0L);
        // Requests less than 500 ms after the previous one are dropped silently; for example, a
        // vote at 10,400 ms after one at 10,000 ms is ignored.
        if (now - previous < 500L) return;          // Rate-limit vote requests per player.
        voteRequests.put(player.m_20148_(), now);
        if (mapBallot == null || !mapBallot.vote(player.m_20148_(), mapId, System.currentTimeMillis())) {
            player.m_213846_(Messages.warning("Map voting is closed or that map is unavailable."));
            return;
        }
        player.m_213846_(Messages.success("Vote saved: " + battlefields.maps.get(mapId).name()));
        publishVotes(); publishAdmin();
    }

    private void publishVotes() {
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            List<Network.VoteMap> options = mapBallot == null ? List.of() : mapBallot.options().stream()
                    .map(id -> new Network.VoteMap(id, battlefields.maps.get(id).name(), mapBallot.count(id))).toList();
            if (editing(player)) {
                // Players in the editor always see voting as closed, with no options.
                Network.mapVoteState(player, new Network.MapVoteState(false, 0, List.of(), ""));
                continue;
            }
            Network.mapVoteState(player, new Network.MapVoteState(mapBallot != null,
                    mapBallot == null ? 0 : mapBallot.remaining(System.currentTimeMillis()), options,
                    mapBallot == null ? "" : mapBallot.selected(player.m_20148_())));
        }
    }

    private void tickAutomaticMatchStart() {
        if (!automaticMatchStart.waiting()) return;
        // choose returns null unless the server is idle: no active match, no world or backup work,
        // and no round already prepared, queued or awaiting deployment or bot checks.
        String selected = automaticMatchStart.choose(
                active(), worldCycle.busy() || backupQueued || backupSaving,
                matchPrepared || nextRoundQueued || pendingBotCheck > 0 || !pendingDeployment.isEmpty(),
                battlefields.eligible().stream().map(Battlefields.MapInfo::id).toList(), ThreadLocalRandom.current());
        if (selected == null) return;
        try {
            worldCycle.holdForVote();
            selectBattlefield(selected);
            matchPrepared = false; nextRoundQueued = true;
            worldCycle.begin();
            System.getLogger("Warfare").log(System.Logger.Level.INFO, "Automatically starting battlefield: {0}", selected);
        } catch (Exception exception) {
            worldCycle.votingFailed(exception);
        }
        publishAdmin();
    }

    private void tickMapVote() {
        if (mapBallot == null || mapBallot.remaining(System.currentTimeMillis()) > 0) return;
        // Ties in the vote are broken randomly.
        String winner = mapBallot.winner(ThreadLocalRandom.current());
        // The ballot is cleared before loading, so a load failure cannot run this winner again on
        // the next tick.
        mapBallot = null;
        try {
            selectBattlefield(winner);
            server.m_6846_().m_240416_(Messages.info("Next battlefield: " + battlefields.maps.get(winner).name()), false);
            worldCycle.begin();
        } catch (Exception exception) {
            worldCycle.votingFailed(exception);
            System.getLogger("Warfare").log(System.Logger.Level.ERROR,
                    "Voted battlefield could not load; players retained in lobby", exception);
        }
        publishVotes(); publishAdmin();
    }

    private void setBotCounts(int blufor, int opfor) {
        if (worldCycle.busy()) throw new IllegalArgumentException("Wait for battlefield reload or voting before changing bot limits");
        var counts = new BotSettings.Counts(blufor, opfor);
        BotSettings.save(server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_), counts);
        // Resetting scoreRowsTick forces the score rows to rebuild on the next check.
        bots.counts(counts); scoreRowsTick = Long.MIN_VALUE; publishAdmin();
    }

    private int botCommand(CommandSourceStack source, int team, int count) {
        try {
            // Only the named team's count changes: team 0 sets blufor, team 1 sets opfor, and any
            // other value sets both to count.
            setBotCounts(team == 1 ? bots.count(0) : count, team == 0 ? bots.count(1) : count);
            source.m_288197_(() -> Messages.info("Bot limits: " + teamName(0) + " " + bots.count(0)
                    + ", " + teamName(1) + " " + bots.count(1)), true);
            return 1;
        } catch (RuntimeException exception) {
            source.m_81352_(Messages.error(exception.getMessage())); return 0;
        }
    }

    private void restartMatch() {
        if (worldCycle.busy() || backupQueued || backupSaving) {
            throw new IllegalArgumentException("Wait for battlefield reload, voting or backup to finish");
        }
        if (!hasTemplate()) throw new IllegalArgumentException("Save a battlefield backup before restarting a match");
        // m_82557_ gives the squared distance, so it is compared with 64 squared (4096) to require
        // 64 blocks between spawns.
        if (spawns[0] == null || spawns[1] == null || zones.isEmpty()
                || spawns[0].m_82557_(spawns[1]) < 64 * 64) {
            throw new IllegalArgumentException("Arena needs two spawns 64 blocks apart and a capture zone");
        }
        // With no active match, the next round is queued on a fresh world cycle, and pending
        // deployments are dropped.
        if (active()) finish(true, false);
        else { matchPrepared = false; nextRoundQueued = true; pendingDeployment.clear(); worldCycle.begin(); }
        publishAdmin();
    }

    private void queueServerRestart(com.google.gson.JsonObject request,
            java.util.concurrent.CompletableFuture<Map<String, Object>> reply) {
        if (serverRestart == null) throw new IllegalArgumentException("Server restart requires a dedicated server");
        var confirmation = request.get("confirmed");
        if (confirmation == null || !confirmation.isJsonPrimitive()
                || !confirmation.getAsJsonPrimitive().isBoolean() || !confirmation.getAsBoolean()) {
            throw new IllegalArgumentException("Confirm restarting the Minecraft server");
        }
        if (serverRestartPreparing || serverRestartAt != 0L) throw new IllegalArgumentException("Server restart already queued");
        if (worldCycle.busy() || backupQueued || backupSaving || adminWeb.worldImportBusy()) {
            throw new IllegalArgumentException("Wait for map loading, template saving or world upload to finish");
        }
        // This flag blocks a second request during preparation, before serverRestartAt is set.
        serverRestartPreparing = true;
        MinecraftServer owner = server;
        ServerRestart coordinator = serverRestart;
        // The preparation finishes off the server thread, so the rest runs through owner.execute
        // on the server thread. Comparing server with the captured owner detects that the server
        // stopped or was replaced while preparing.
        coordinator.prepare().whenComplete((prepared, failure) -> owner.execute(() -> {
            if (server != owner) {
                coordinator.cancel();
                reply.completeExceptionally(new IllegalArgumentException("Server is stopping"));
                return;
            }
            serverRestartPreparing = false;
            if (failure != null) {
                // A completion failure usually wraps the real error, so its cause is passed on
                // when present.
                reply.completeExceptionally(failure.getCause() == null ? failure : failure.getCause());
                return;
            }
            // If the caller has stopped waiting, the prepared restart is cancelled rather than
            // scheduled unseen.
            if (reply.isCancelled()) { coordinator.cancel(); return; }
            // Busy state is checked again because map work may have started while the restart was
            // being prepared; the first check only covers the moment of the request.
            if (worldCycle.busy() || backupQueued || backupSaving || adminWeb.worldImportBusy()) {
                coordinator.cancel();
                reply.completeExceptionally(new IllegalArgumentException("Map work started; retry after it finishes"));
                return;
            }
            serverRestartAt = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(5L);
            // The five-second delay is measured on the monotonic nanosecond clock, so wall-clock
            // changes cannot shorten or stretch it; a nonzero serverRestartAt also marks a restart
            // as already queued.
            owner.m_6846_().m_240416_(Messages.warning(
                    "Minecraft server restarting in five seconds. Please reconnect shortly."), false);
            reply.complete(Map.of("ok", true, "queued", true));
            publishAdmin();
        }));
    }

    private boolean hasTemplate() {
        return Files.isDirectory(Battlefields.template(server.m_129843_(
                net.minecraft.world.level.storage.LevelResource.f_78182_)));
    }

    void battlefieldReady() {
        // The battlefield counts as prepared only when a round or deployment is waiting for it.
        matchPrepared = nextRoundQueued || !pendingDeployment.isEmpty() || pendingBotCheck > 0;
    }

    void battlefieldFailed() {
        // A failed load drops every queued start, deployment and open ballot so nothing retries
        // against a broken world.
        automaticMatchStart.cancel();
        matchPrepared = false; nextRoundQueued = false;
        pendingDeployment.clear(); pendingBotCheck = 0;
        mapBallot = null; publishVotes();
    }
}
