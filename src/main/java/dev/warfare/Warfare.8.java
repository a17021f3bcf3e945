package dev.warfare;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod("warfare")
public final class Warfare {

    public Database db;
    private MinecraftServer server;
    private final Bots bots = new Bots(this);
    final Respawns respawns = new Respawns(this);
    private final AdminWeb adminWeb = new AdminWeb();
    private final VehicleSpawns vehicles = new VehicleSpawns();
    public final Mortars mortars = new Mortars();
    private final LiveWorldCycle worldCycle = new LiveWorldCycle(this);
    private boolean backupQueued;
    private boolean backupSaving;
    private String backupStatus = "No manual backup saved this session";
    private CommandSourceStack backupRequester;
    private boolean matchPrepared;
    private final BattlefieldEditor mapEditor = new BattlefieldEditor(this);
    private TeamNames matchTeams = TeamNames.DEFAULT;
    private MapAdminMetadata mapMetadata;
    private Battlefields battlefields;
    private MapBallot mapBallot;
    private String backupMapId;
    private String backupMapName;
    private final Map<UUID, Integer> teams = new HashMap<>();
    private final Map<UUID, UUID> squads = new HashMap<>();
    private final List<Zone> zones = new ArrayList<>();
    private final Vec3[] spawns = new Vec3[2];
    private int matchMinutes = 60;
    private DiscordBot discord;
    private ServerRestart serverRestart;
    private boolean serverRestartPreparing;
    private long serverRestartAt;
    private long endTime;
    private final int[] score = new int[2];

    private void queueBackup(CommandSourceStack backupRequester) {
        // A player in the editor saves their editor battlefield template instead of queueing a
        // world backup. The queue and busy checks below do not apply on this path.
        if (backupRequester.m_81373_() instanceof ServerPlayer player && editing(player)) {
            // Saving the active map's template while the world cycle is still preparing it would
            // capture a half-loaded map, so it is refused.
            if (worldCycle.preparing() && mapEditor.map(player).equals(battlefields.active)) {
                throw new IllegalArgumentException("Wait until this map finishes loading");
            }
            mapEditor.save(mapEditor.map(player));
            invalidateMapMetadata();
            backupRequester.m_288197_(() -> Messages.success("Editor battlefield template saved"), true);
            publishAdmin();
            return;
        }
        // Only one backup may be queued or running at a time, and none may start while the
        // battlefield reloads. Failure is reported to the caller as an exception.
        if (worldCycle.busy() || backupQueued || backupSaving) {
            throw new IllegalArgumentException("Wait for battlefield reloading or the current backup to finish");
        }
        // The requester is kept so that saveBackup can report to the same source later. saveBackup
        // clears it again in its finally block.
        this.backupRequester = backupRequester;
        backupQueued = true;
        backupStatus = "Regeneration backup queued";
        publishAdmin();
    }

    private void saveBackup() {
        // The queued flag is cleared before saving starts, so backupBusy in the admin snapshot
        // stays true through the whole save.
        backupQueued = false;
        backupSaving = true;
        backupStatus = "Saving regeneration backup";
        publishAdmin();
        try {
            // The world cycle may have started between queueing and this call. The catch block
            // below turns that into a "Backup failed" status.
            if (worldCycle.busy()) {
                throw new IllegalArgumentException("Wait for battlefield reloading to finish");
            }
            // Worlds are flushed to disk before the template is taken from the world folder.
            // Copying first would miss unsaved chunks.
            server.m_195514_(false, true, true);
            Path template;
            // With a map id set, the copy goes into that map's template store. Without one, a
            // single world template is captured.
            if (backupMapId != null) {
                battlefields.saveCurrent(backupMapId, backupMapName);
                template = Battlefields.templateStore(server.m_129843_(LevelResource.f_78182_), backupMapId)
                        .resolve("battlefield-template");
            } else {
                template = WorldCycleStore.captureTemplate(server.m_129843_(LevelResource.f_78182_));
            }
            invalidateMapMetadata();
            // The saved template changes what a prepared match would load, so the match must be
            // prepared again.
            matchPrepared = false;
            backupStatus = "Regeneration backup saved at " + Instant.now();
            backupRequester.m_288197_(() -> Messages.success(backupStatus + "; " + template), true);
        } catch (Exception e) {
            backupStatus = "Backup failed: " + e.getMessage();
            backupRequester.m_81352_(Messages.error(backupStatus));
            System.getLogger(Warfare.class.getSimpleName())
                    .log(System.Logger.Level.ERROR, backupStatus, e);
        } finally {
            backupSaving = false;
            backupRequester = null;
            backupMapName = null;
            backupMapId = null;
            publishAdmin();
        }
    }

    private static int adminInt(JsonObject object, String name) {
        try {
            // The value must be integral and fit in an int. For example, 5.0 gives 5, but 5.5 or
            // 3000000000 is rejected. A missing key throws too and gets the same message.
            return object.get(name).getAsBigDecimal().intValueExact();
        } catch (Exception e) {
            throw new IllegalArgumentException(name + " must be an integer");
        }
    }

    Map<String, Object> editorMetadata(String id) {
        Object value = mapMetadata == null ? null : mapMetadata.snapshot().configurations().get(id);
        // When there is no metadata or no stored entry for the id, an empty layout is returned. It
        // has the four expected keys, each with an empty list.
        return value instanceof Map<?, ?> settings ? (Map<String, Object>) settings : Map.of(
                "zones", List.of(), "spawns", List.of(), "mortars", List.of(), "vehicleSpawns", List.of());
    }

    void invalidateMapMetadata() {
        if (mapMetadata != null) {
            mapMetadata.invalidate();
        }
    }

    private void publishAdmin() {
        List<Battlefields.MapInfo> maps = List.copyOf(battlefields.maps.values());
        // The metadata refresh is only requested here. "mapMetadataRefreshing" below reports
        // whether it is still running.
        mapMetadata.request(server.m_129843_(LevelResource.f_78182_), maps, System.currentTimeMillis());
        ArrayList<Map<String, Object>> entities = new ArrayList<>();
        for (var p : server.m_6846_().m_11314_()) {
            entities.add(adminEntity(p, "player", teams.getOrDefault(p.m_20148_(), -1),
                    respawns.waiting(p) ? "Awaiting respawn" : deployed(p) ? "Deployed" : "Lobby"));
        }
        for (var b : bots.living()) {
            entities.add(adminEntity(b, "bot", bots.team(b),
                    b instanceof Mob m && !m.m_21573_().m_26571_() ? "Moving" : "Holding"));
        }
        var zs = new ArrayList<Map<String, Object>>();
        for (var z : zones) {
            zs.add(Map.of("name", z.name, "x", z.pos.f_82479_, "y", z.pos.f_82480_,
                    "z", z.pos.f_82481_, "owner", z.owner,
                    "progress", z.progress,
                    "contested", z.russia > 0 && z.ukraine > 0, "radius", z.radius));
        }
        ArrayList<Map<String, Object>> spawnPoints = new ArrayList<>();
        // Only the two team slots 0 and 1 exist. Unset spawns are left out.
        for (int team = 0; team < 2; team++) {
            if (spawns[team] != null) spawnPoints.add(Map.of(
                    "name", teamName(team), "team", team,
                    "x", spawns[team].f_82479_, "y", spawns[team].f_82480_, "z", spawns[team].f_82481_));
        }
        for (var level : server.m_129785_()) {
            for (var entity : level.m_8583_()) {
                if (entity instanceof VehicleEntity vehicle) {
                    var map = new LinkedHashMap<String, Object>();
                    map.put("id", vehicle.m_20148_().toString());
                    map.put("name", vehicle.m_7755_().getString());
                    map.put("kind", "vehicle");
                    map.put("team", BotVehicleCrew.side(vehicle));
                    map.put("x", vehicle.m_20185_());
                    map.put("y", vehicle.m_20186_());
                    map.put("z", vehicle.m_20189_());
                    map.put("yaw", vehicle.m_146908_());
                    map.put("health", vehicle.getHealth());
                    map.put("maxHealth", vehicle.getMaxHealth());
                    map.put("alive", vehicle.m_6084_());
                    map.put("state", vehicle.m_20197_().size() + " aboard");
                    map.put("dimension", level.m_46472_().m_135782_().toString());
                    entities.add(map);
                }
            }
        }
        var snapshot = new LinkedHashMap<String, Object>(Map.of(
                "updated", System.currentTimeMillis(),
                "active", active(), "remaining", remaining(),
                "score", List.of(score[0], score[1]),
                "players", server.m_6846_().m_11309_(),
                "bots", bots.living().size(),
                "entities", entities, "zones", zs, "spawns", spawnPoints));
        var users = db.users();
        // Each user's "id" must be a UUID string, or fromString throws and the whole snapshot is
        // lost.
        for (var user : users) user.put("online",
                server.m_6846_().m_11259_(UUID.fromString((String) user.get("id"))) != null);
        snapshot.put("users", users);
        snapshot.put("serverRestartAvailable", serverRestart != null && serverRestart.available());
        snapshot.put("serverRestartStatus", serverRestart == null
                ? "Dedicated server restart unavailable" : serverRestart.status());
        // A restart counts as queued both while it is being prepared and once a restart time is
        // set. A time of 0 means none is set.
        snapshot.put("serverRestartQueued", serverRestartPreparing || serverRestartAt != 0);
        snapshot.put("discordStatus", discord == null ? "disabled" : discord.state());
        snapshot.put("matchMinutes", matchMinutes);
        snapshot.put("voice", WarfareVoice.settings());
        snapshot.put("paused", paused());
        snapshot.put("backupBusy", backupQueued || backupSaving);
        snapshot.put("backupStatus", backupStatus);
        snapshot.put("reloading", worldCycle.busy());
        snapshot.put("maps", mapMetadata.maps(maps, battlefields.active));
        snapshot.put("mapConfigurations", mapMetadata.snapshot().configurations());
        snapshot.put("mapMetadataRefreshing", mapMetadata.refreshing());
        snapshot.put("currentMap", battlefields.active);
        snapshot.put("teamNames", matchTeams.list());
        snapshot.put("teamShortNames", matchTeams.shortList());
        snapshot.put("mapGearAssignments", battlefields.gear.maps(battlefields.maps.keySet()));
        snapshot.put("progressionRules", ProgressionRules.active());
        snapshot.put("progressionCatalog", ProgressionAdmin.catalog());
        snapshot.put("gearPresets", battlefields.gear.presets());
        snapshot.put("mapBotSkins", battlefields.skins.snapshot(battlefields.maps.keySet()));
        snapshot.put("botSkinWarnings", battlefields.skins.warnings());
        snapshot.put("classGearOptions", MapClassGear.options());
        snapshot.put("classNames", List.of(ClassRules.NAMES));
        snapshot.put("mapVotingEnabled", battlefields.voting);
        snapshot.put("mapVotingSeconds", 60);
        snapshot.put("voting", mapBallot != null);
        snapshot.put("voteRemaining", mapBallot == null ? 0 : mapBallot.remaining(System.currentTimeMillis()));
        snapshot.put("mapVotes", mapBallot == null ? Map.of() : mapBallot.options().stream().collect(
                Collectors.toMap(map -> map, map -> mapBallot.count(map))));
        snapshot.put("russiaBots", bots.count(0));
        snapshot.put("ukraineBots", bots.count(1));
        snapshot.put("teamCapacity", 64);
        // For each team, "bots" counts the bots actually alive, while "botSlots" is derived from
        // human slots and the configured bot count.
        snapshot.put("teamPopulation", List.of(
                Map.of("players", humanSlots(0),
                        "botSlots", MatchPopulation.bots(humanSlots(0), bots.count(0)),
                        "bots", bots.living().stream().filter(bot -> bots.team(bot) == 0).count()),
                Map.of("players", humanSlots(1),
                        "botSlots", MatchPopulation.bots(humanSlots(1), bots.count(1)),
                        "bots", bots.living().stream().filter(bot -> bots.team(bot) == 1).count())));
        var mortarPoints = mortars.adminPoints();
        snapshot.put("mortars", mortarPoints);
        // The same mortar point list is published under both keys.
        snapshot.put("emplacements", mortarPoints);
        snapshot.put("vehicleSpawns", vehicles.adminPoints());
        snapshot.put("vehicleTypes", vehicles.adminTypes());
        snapshot.put("vehicleTypeLabels", vehicles.adminLabels());
        adminWeb.publish(snapshot);
    }

    private Map<String, Object> adminEntity(LivingEntity entity, String kind, int team, String state) {
        var map = new LinkedHashMap<String, Object>();
        map.put("id", entity.m_20148_().toString()); map.put("name", entity.m_7755_().getString());
        map.put("kind", kind); map.put("team", team); map.put("x", entity.m_20185_());
        map.put("z", entity.m_20189_()); map.put("health", entity.m_21223_());
        map.put("maxHealth", entity.m_21233_()); map.put("alive", entity.m_6084_());
        map.put("state", state);
        map.put("dimension", entity.m_9236_().m_46472_().m_135782_().toString());
        map.put("level", kind.equals("bot") ? bots.level(entity)
                : db.profile(entity.m_20148_()).level());
        return map;
    }

    void refreshTerrainBounds() {
        // This clears the merged zone cache so the next arenaZones() call rebuilds it from the
        // current zones.
        objectiveZoneCache = null;
        if (server == null) return;
        var points = new ArrayList<double[]>();
        for (var z : zones) points.add(new double[]{z.pos.f_82479_, z.pos.f_82481_});
        for (var p : spawns) if (p != null) points.add(new double[]{p.f_82479_, p.f_82481_});
        for (var spawn : vehicles.adminPoints()) {
            // Only overworld vehicle and mortar points shape the terrain bounds. Zones and team
            // spawns are added without any dimension check.
            if (spawn.get("dimension").equals("minecraft:overworld")) {
                points.add(new double[]{
                        ((Number) spawn.get("x")).doubleValue(), ((Number) spawn.get("z")).doubleValue()
                });
            }
        }
        for (var mortar : mortars.adminPoints()) {
            if (mortar.get("dimension").equals("minecraft:overworld")) {
                points.add(new double[]{
                        ((Number) mortar.get("x")).doubleValue(), ((Number) mortar.get("z")).doubleValue()
                });
            }
        }
        adminWeb.terrainBounds(AdminTerrain.bounds(points));
    }

    public Network.MapTerrain mapTerrain() {
        return adminWeb.gameTerrain();
    }

    public Network.MapTerrain mapTerrain(ServerPlayer player) {
        if (editing(player)) return mapEditor.terrain(player);
        return mapTerrain();
    }

    static final class Zone {
        String name; Vec3 pos;
        /**
         * A zone defaults to a radius of 12 and to scoring. An owner of -1 means no team holds it.
         * The russia and ukraine fields hold each side's count, and both must be above 0 for the
         * zone to be contested.
         */
        double radius = 12; boolean scores = true; int progress, owner = -1, russia, ukraine;
        Zone(String name, Vec3 pos) { this.name = name; this.pos = pos; }
    }

    public boolean deployed(ServerPlayer player) {
        return participating(player) && !respawns.waiting(player);
    }
    public boolean active() {
        // An end time of 0 marks that no match is running.
        return endTime != 0;
    }

    public int score(int team) {
        // The team must be 0 or 1, or the array index throws.
        return score[team];
    }

    private void updateMotd() {
        var map = battlefields.maps.get(battlefields.active);
        boolean voting = mapBallot != null;
        // The phases are checked in priority order: voting, then failed, then reloading, then
        // paused or live, then lobby.
        String phase = voting ? "VOTING"
                : worldCycle.failed() ? "FAILED"
                : worldCycle.busy() ? "RELOADING"
                : active() ? paused() ? "PAUSED" : "LIVE" : "LOBBY";
        int remaining = voting ? mapBallot.remaining(System.currentTimeMillis()) : remaining();
        String motd = LiveMotd.format(map == null ? battlefields.active : map.name(), phase,
                remaining, score[0], score[1],
                server.m_6846_().m_11309_(), bots.rosterSize(), matchTeams);
        if (discord != null) {
            // Section-sign colour codes are stripped, since Discord shows plain text.
            discord.minecraftStatus(motd.replaceAll("\u00a7.", ""));
            publishSquadVoice();
            var players = new LinkedHashMap<UUID, Integer>();
            for (var player : server.m_6846_().m_11314_()) {
                players.put(player.m_20148_(),
                        participating(player) ? teams.getOrDefault(player.m_20148_(), -1) : -1);
            }
            discord.minecraftPlayers(Map.copyOf(players), active() && !worldCycle.busy());
        }
        // The server status is only updated when the text changes, which avoids re-sending the
        // same status every update.
        if (!motd.equals(server.m_129916_())) {
            server.m_129989_(motd);
            server.m_129929_();
        }
    }

    public List<Network.Objective> objectives() {
        return arenaZones().stream()
                .map(z -> new Network.Objective(z.name, z.pos.f_82479_, z.pos.f_82480_,
                        z.pos.f_82481_, z.owner, z.progress, z.russia, z.ukraine))
                .toList();
    }

    public List<String> squadNames(ServerPlayer player) {
        // A player without a squad counts as their own squad. In that case only the player
        // matches, plus anyone whose squad entry holds this player's id.
        var squad = squads.getOrDefault(player.m_20148_(), player.m_20148_());
        return server.m_6846_().m_11314_().stream()
                .filter(other -> other == player || squad.equals(squads.get(other.m_20148_())))
                .map(other -> other.m_6302_()
                        + " [Lv " + db.profile(other.m_20148_()).level() + "]")
                .limit(4)
                .toList();
    }

    public boolean liveBattlefield(Level level) {
        return server != null && level == server.m_129783_();
    }

    public boolean objectiveContains(double x, double y, double z) {
        for (var objective : arenaZones()) if (ObjectiveTerrain.contains(
                x, y, z, objective.pos.f_82479_, objective.pos.f_82480_, objective.pos.f_82481_, objective.radius)) return true;
        return false;
    }

    Vec3[] arenaSpawns() {
        return spawns;
    }
    List<Zone> scoringZones() {
        return zones;
    }
    private List<Zone> objectiveZoneCache;
    private List<Zone> emplacementZoneCache;
    List<Zone> arenaZones() {
        var emplacements = mortars.captureZones();
        // With no emplacements the live zones list itself is returned, not a copy. Callers see
        // later edits to it directly.
        if (emplacements.isEmpty()) return zones;
        // The cache is rebuilt when it is missing, when captureZones() returns a different list
        // instance, or when the combined size no longer matches. A zone added and another removed
        // in place would keep the same size and instance, so refreshTerrainBounds clears the cache
        // to force a rebuild.
        if (objectiveZoneCache == null || emplacementZoneCache != emplacements
                || objectiveZoneCache.size() != zones.size() + emplacements.size()) {
            var merged = new ArrayList<Zone>(zones);
            merged.addAll(emplacements);
            objectiveZoneCache = List.copyOf(merged);
            emplacementZoneCache = emplacements;
        }
        return objectiveZoneCache;
    }
    List<? extends LivingEntity> botEntities() {
        return bots.living();
    }
    Mortars emplacements() {
        return mortars;
    }

}
