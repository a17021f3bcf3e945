package dev.warfare;

import de.markusbordihn.easynpc.api.npc.base.HumanoidBase;

import dev.warfare.drone.DroneCraft;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.random.RandomGenerator;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("warfare")
public final class Warfare
{
    public static Warfare INSTANCE;
    public Database db;
    private MinecraftServer server;
    MapRegions matchRegions = MapRegions.EMPTY;
    private final BoundsCountdown boundsCountdown = new BoundsCountdown();
    private final MatchChallengeTime challengeTime = new MatchChallengeTime();
    private Path progressionFile;
    private final CombatFeedback combat = new CombatFeedback(this);
    private final Bots bots = new Bots(this);
    final Respawns respawns = new Respawns(this);
    private final AdminWeb adminWeb = new AdminWeb();
    private final VehicleSpawns vehicles = new VehicleSpawns();
    public final Mortars mortars = new Mortars();
    private final LiveWorldCycle worldCycle = new LiveWorldCycle(this);
    private boolean backupQueued, backupSaving;
    private String backupStatus = "No manual backup saved this session";
    private CommandSourceStack backupRequester;
    private boolean matchPrepared;
    private boolean nextRoundQueued;
    private final AutomaticMatchStart automaticMatchStart = new AutomaticMatchStart();
    private final Map<UUID, Long> voteRequests = new HashMap<>();
    private final BattlefieldEditor mapEditor = new BattlefieldEditor(this);
    private TeamNames matchTeams = TeamNames.DEFAULT;
    private BotSkins botSkins;
    private MapAdminMetadata mapMetadata;
    private Battlefields battlefields;
    /**
     * Skins are applied only when the skin service, the battlefields and their skin store all
     * exist; otherwise the bot keeps its default look.
     */
    void applyBotSkin(SoldierEntity bot, int team, RandomGenerator random) { if (botSkins != null && battlefields != null && battlefields.skins != null) botSkins.spawn(bot, battlefields.skins.map(battlefields.active), team, random); }

    /**
     * Teams are 0 and 1. Before battlefields or gear presets load, every team gets the default
     * armor for the slot.
     */
    public int issuedArmor(int team, int slot)
    {
        if (team < 0 || team > 1) throw new IllegalArgumentException("Unknown issued gear team");
        return battlefields == null || battlefields.gear == null ? MapClassGear.DEFAULT.armor(slot)
                : battlefields.gear.armor(battlefields.active, team, slot);
    }
    /**
     * With no presets loaded this falls back to the default armor table, not a separate helmet
     * table.
     */
    public int issuedHelmet(int team, int slot)
    {
        if (team < 0 || team > 1) throw new IllegalArgumentException("Unknown issued gear team");
        return battlefields == null || battlefields.gear == null ? MapClassGear.DEFAULT.armor(slot)
                : battlefields.gear.helmet(battlefields.active, team, slot);
    }
    /**
     * The team comes from the player's current assignment; a value outside 0..1 throws.
     */
    public int issuedArmor(ServerPlayer player, int slot) { return issuedArmor(team(player), slot); }
    private MapBallot mapBallot;
    private String backupMapId, backupMapName;
    private final MatchPause matchPause = new MatchPause();
    private long pausedGameTick;
    private final Set<UUID> pendingDeployment = new LinkedHashSet<>();
    private int pendingBotCheck;
    private int webTicks;
    private long botCheckTick;
    private final Map<UUID, Integer> teams = new HashMap<>();
    private final Set<UUID> playing = new HashSet<>(), teamChat = new HashSet<>();
    private Path voiceSettingsFile;
    private final Map<UUID, UUID> voiceSessions = new HashMap<>();
    private final Map<UUID, UUID> squads = new HashMap<>(), invites = new HashMap<>();
    private SquadRegistry squadRegistry;
    private final Map<UUID, Long> squadRequests = new HashMap<>();
    private final Map<UUID, Map<UUID, Long>> damage = new HashMap<>();
    private final List<Zone> zones = new ArrayList<>();
    private final Vec3[] spawns = new Vec3[2];
    private int matchMinutes = 60;
    private DiscordBot discord;
    private ServerRestart serverRestart;
    private boolean serverRestartPreparing;
    private long serverRestartAt;
    private long activeMatchMillis, endTime;
    private int ticks;
    private final int[] score = new int[2];
    private static final String BACKUP = "WarfareInventory";
    private List<Zone> objectiveZoneCache, emplacementZoneCache;
    private final MatchScores matchScores = new MatchScores();
    /**
     * Long.MIN_VALUE makes the first score-row lookup always miss the cache.
     */
    private long scoreRowsTick = Long.MIN_VALUE;
    private List<Network.ScoreRow> cachedScoreRows = List.of();
    private Map<UUID, ScoreboardCohorts.Member> cachedScoreCohorts = Map.of();
    /**
     * -1 marks the cached bot count as not computed yet.
     */
    private int cachedScoreBots = -1;
    /**
     * Weak keys let request timestamps for disconnected player objects be collected without
     * explicit removal.
     */
    private final Map<ServerPlayer, Long> progressionRequests = new WeakHashMap<>();
    private final Map<ServerPlayer, Long> nativeAdminRequests = new WeakHashMap<>(), nativeAdminEdits = new WeakHashMap<>();
    static final class Zone
    {
        String name; Vec3 pos;
        double radius = 12.0;
        boolean scores = true;
        /**
         * owner is -1 while no team holds the zone.
         */
        int progress, owner = -1, russia, ukraine;
        Zone(String n, Vec3 p) { name = n; pos = p; }
    }

    /**
     * The constructor runs during mod loading: registries and attributes go on the mod bus, and
     * gameplay listeners on the Forge bus.
     */
    public Warfare()
    {
        new DroneCraft();
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, DisplayConfig.SPEC);
        INSTANCE = this;
        var eventBus = FMLJavaModLoadingContext.get().getModEventBus();
        SoldierEntity.TYPES.register(eventBus);
        PracticeTargets.register(eventBus);
        UaArmor.register(eventBus);
        MilitaryRadio.register(eventBus);
        ClassEquipment.ITEMS.register(eventBus);
        ClassEquipment.BLOCKS.register(eventBus);
        eventBus.addListener(event -> event.put(SoldierEntity.TYPE.get(), HumanoidBase.createAttributes().m_22265_()));
        Network.init(); var bus = MinecraftForge.EVENT_BUS;
        bus.addListener(MortarMigration::missing);
        // Lobby protection listens at HIGHEST priority so it can cancel an event before combat and
        // equipment listeners act on it.
        bus.addListener(EventPriority.HIGHEST, LobbyProtection::gun);
        bus.addListener(EventPriority.HIGHEST, LobbyProtection::attack);
        bus.addListener(EventPriority.HIGHEST, LobbyProtection::damage);
        bus.addListener(EventPriority.HIGHEST, LobbyProtection::death);
        bus.addListener(EventPriority.HIGHEST, combat::guard);
        // The combat before-hook runs at LOWEST so it sees the final outcome after other handlers
        // have changed or cancelled the event.
        bus.addListener(EventPriority.LOWEST, combat::before);
        bus.addListener(combat::after);
        bus.addListener(EventPriority.LOWEST, BotMedical::hurt);
        bus.addListener(EventPriority.LOWEST, this::start);
        bus.addListener(this::prepareWorld);
        bus.addListener(this::stop); bus.addListener(this::login); bus.addListener(this::logout);
        bus.addListener(event -> worldCycle.closed());
        bus.addListener(EventPriority.HIGHEST, mortars::interact);
        bus.addListener(mortars::join); bus.addListener(mortars::leave);
        bus.addListener(vehicles::join); bus.addListener(vehicles::leave);
        bus.addListener(this::tick); bus.addListener(EventPriority.HIGHEST, this::hurt); bus.addListener(EventPriority.LOWEST, this::death); bus.addListener(this::respawn);
        bus.addListener(this::commands); bus.addListener(EventPriority.HIGHEST, this::entityJoin); bus.addListener(this::npcInteract); bus.addListener(this::drops);
        bus.addListener(this::clonePlayer); bus.addListener(this::toss); bus.addListener(this::pickup);
        bus.addListener(this::interact);
        bus.addListener(event -> {
            // Creative-mode players are exempt; others are blocked while the world cycle protects
            // them or while they are in the lobby dimension.
            if (event.getEntity() instanceof ServerPlayer player && (!player.m_7500_() && (worldCycle.protectedPlayer(player) || player.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY)))) event.setCanceled(true);
        });
        bus.addListener(EventPriority.HIGHEST, event -> {
            if (event.getEntity() instanceof ServerPlayer player && (!player.m_7500_() && worldCycle.protectedPlayer(player))) event.setCanceled(true);
        });
        bus.addListener(EventPriority.HIGHEST, event -> {
            // Unlike the two handlers above, this one blocks even creative-mode players while they
            // are protected.
            if (event.getEntity() instanceof ServerPlayer player && worldCycle.protectedPlayer(player)) event.setCanceled(true);
        });
        bus.addListener(EventPriority.HIGHEST, event -> {
            if (event.getLevel().m_46472_().equals(LiveWorldCycle.LOBBY)) {
                // Explosions in the lobby still happen, but they leave blocks and entities alone.
                event.getAffectedBlocks().clear();
                event.getAffectedEntities().clear();
            }
        });
        bus.addListener(EventPriority.HIGHEST, event -> {
            if (LobbyPolicy.blocksProtected(event.getLevel() instanceof Level all
                    && all.m_46472_().equals(LiveWorldCycle.LOBBY), event.getPlayer().m_7500_())) event.setCanceled(true);
        });
        bus.addListener(EventPriority.HIGHEST, event -> {
            // Anything that is not a player, and any player not in creative mode, is blocked in
            // the lobby.
            if (event.getLevel() instanceof Level all && all.m_46472_().equals(LiveWorldCycle.LOBBY)
                    && (!(event.getEntity() instanceof Player player) || !player.m_7500_())) event.setCanceled(true);
        });
        bus.addListener(EventPriority.HIGHEST, event -> {
            // Mortar break protection applies only while a server is running, so breaks after
            // stop() cleared the field are ignored.
            if (server != null && event.getLevel() instanceof Level) mortars.protectBreak(event);
        });
        bus.addListener(ClassEquipment::bullet); bus.addListener(ClassEquipment::nativeBullet);
        bus.addListener(ClassEquipment::projectile); bus.addListener(ClassEquipment::explosion); bus.addListener(ClassEquipment::leftClick);
        bus.addListener(HammerBreaking::hit);
        bus.addListener(EventPriority.HIGHEST, ObjectiveTerrain::mining); bus.addListener(EventPriority.LOWEST, ObjectiveTerrain::explosion);
        bus.addListener(EventPriority.HIGHEST, ClassEquipment::rightClick); bus.addListener(EventPriority.HIGHEST, ClassEquipment::attack); bus.addListener(EventPriority.LOWEST, ClassEquipment::placed);
        bus.addListener(MatchEquipment::explosion);
        bus.addListener(EventPriority.HIGHEST, GreenZones::start); bus.addListener(EventPriority.HIGHEST, GreenZones::detonate); bus.addListener(EventPriority.HIGHEST, GreenZones::hurt);
    }

    /**
     * Runs before the server starts so storage migration and world-cycle recovery finish before
     * any level loads.
     */
    private void prepareWorld(ServerAboutToStartEvent event)
    {
        try
        {
            ServerStorage.migrate(event.getServer().m_129843_(LevelResource.f_78182_));
            WorldCycleStore.prepare(event.getServer().m_129843_(LevelResource.f_78182_));
        }
        catch (IOException e) { throw new IllegalStateException("Battlefield reset recovery failed; refusing to launch without a safe battlefield", e); }
    }

    /**
     * Registered at LOWEST priority so it runs after other ServerStarted listeners. Each settings
     * load that fails throws and stops the server start instead of running with defaults.
     */
    private void start(ServerStartedEvent event)
    {
        // Cleared before anything else so a start left over from a previous server run in the same
        // JVM does not carry over.
        automaticMatchStart.reset();
        server = event.getServer();
        voiceSettingsFile = ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)).resolve("voice.json");
        try { WarfareVoice.configure(VoiceSettings.load(voiceSettingsFile)); }
        catch (IOException e) { throw new IllegalStateException("Cannot load voice settings", e); }
        progressionFile = ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)).resolve("progression.json");
        try { ProgressionRules.activate(ProgressionRules.load(progressionFile)); }
        catch (IOException e) { throw new IllegalStateException("Cannot load progression settings", e); }
        // Restart state is cleared on each start; a restart helper is created only when the server
        // is dedicated.
        serverRestartPreparing = false; serverRestartAt = 0;
        if (server.m_6982_()) serverRestart = new ServerRestart(server.m_6237_().toPath(), ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)));
        db = new Database(ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)).resolve("players.sqlite"));
        db.levelListener((uuid, level) -> {
            var player = server.m_6846_().m_11259_(uuid);
            // Level-up announcements go only to online players who are in the match; offline or
            // lobby players are skipped.
            if (player != null && participating(player))
                matchMessage(Messages.success(player.m_6302_() + " [" + matchTeams.shortName(assignedTeam(player)) + "] reached level " + level + "!"));
        });
        try
        {
            squadRegistry = new SquadRegistry(ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)));
            refreshSquads();
        }
        catch (Exception e) { throw new IllegalStateException("Cannot load private squad storage", e); }
        BattleAudio.clear();
        int purged = BotPersistence.purge(server);
        // The purge count is logged only when records were removed.
        if (purged > 0) System.getLogger("Warfare").log(System.Logger.Level.INFO, "Removed {0} obsolete Warfare NPC records", purged);
        matchMinutes = MatchSettings.load(server.m_129843_(LevelResource.f_78182_));
        battlefields = new Battlefields(server.m_129843_(LevelResource.f_78182_));
        // Gear presets and bot skins are keyed by the loaded map ids, so battlefields must be
        // built before either store.
        battlefields.gear = new GearPresets(server.m_129843_(LevelResource.f_78182_), battlefields.maps.keySet());
        battlefields.skins = new BotSkinStore(server.m_129843_(LevelResource.f_78182_), battlefields.maps.keySet());
        botSkins = new BotSkins(server);
        mapMetadata = new MapAdminMetadata();
        Arena.load(this, server);
        worldCycle.start(server);
        mapEditor.start(server);
        discord = new DiscordBot();
        discord.minecraftTeamNames(matchTeams);
        discord.start(ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)));
        vehicles.start(server);
        mortars.start(server);
        bots.counts(BotSettings.loadCounts(server.m_129843_(LevelResource.f_78182_)));
        adminWeb.editor(this::adminEdit);
        // The console keeps the server it was started with; command feedback is capped at 64 lines of 1024 chars
        var consoleServer = server;
        ServerConsole console = new ServerConsole(consoleServer.m_6237_().toPath().resolve("logs/latest.log"),
                consoleServer::execute, request -> {
                    var output = new ArrayList<String>();
                    var source = new CommandSource() {
                        // Feedback is limited to 64 messages, each truncated to 1024 chars, so one
                        // noisy command cannot grow the response without bound.
                        @Override public void m_213846_(Component message) { if (output.size() < 64) output.add(message.m_130668_(1024)); }
                        @Override public boolean m_6999_() { return true; }
                        @Override public boolean m_7028_() { return true; }
                        @Override public boolean m_6102_() { return false; }
                    };
                    // The command runs through the server dispatcher with a source that accepts
                    // success and failure feedback but does not broadcast to ops, and the
                    // dispatcher's int result is passed back with the request id.
                    int result = consoleServer.m_129892_().m_230957_(consoleServer.m_129893_().m_165484_(source), request.text());
                    return Map.of("id", request.id().toString(), "result", result,
                            "lines", output.stream().map(line -> line.length() > 1024 ? line.substring(0, 1024) : line).toList());
                });
        adminWeb.console(console);
        adminWeb.worldImporter(ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)).resolve("world-uploads"), upload -> {
            var result = new CompletableFuture<Map<String, Object>>();
            // The import runs on the server thread so battlefield state is mutated only there; the
            // future completes from that thread.
            server.execute(() -> {
                // A request cancelled before the server thread reaches it is skipped, so nothing
                // is imported for a caller who stopped waiting.
                if (result.isCancelled()) return;
                try {
                    // Imports are refused while a restart is being prepared or scheduled, so the
                    // world list is not changed under a pending restart.
                    if (serverRestartPreparing || serverRestartAt != 0) throw new IllegalArgumentException("Minecraft server is restarting");
                    var imported = battlefields.importWorld(upload);
                    invalidateMapMetadata();
                    publishAdmin();
                    // A newly imported map is always reported as disabled, and the admin view is
                    // republished first so it lists the map.
                    result.complete(Map.of("ok", true, "id", imported.id(), "name", imported.name(), "enabled", false));
                } catch (Exception error) { result.completeExceptionally(error); }
            });
            return result;
        });
        var mod = ModList.get().getModFileById("warfare");
        adminWeb.download(mod.getFile().getFilePath(), mod.getMods().stream()
                .filter(info -> info.getModId().equals("warfare")).findFirst().orElseThrow().getVersion().toString());
        adminWeb.start(ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)));
        // Terrain bounds cover every zone and team spawn, plus mortars in the overworld only;
        // spawns not set are skipped.
        var terrainPoints = new ArrayList<double[]>();
        for (var zone : zones) terrainPoints.add(new double[]{zone.pos.f_82479_, zone.pos.f_82481_});
        for (var point : spawns) if (point != null) terrainPoints.add(new double[]{point.f_82479_, point.f_82481_});
        for (var mortar : mortars.adminPoints()) if (mortar.get("dimension").equals("minecraft:overworld"))
            terrainPoints.add(new double[]{((Number) mortar.get("x")).doubleValue(), ((Number) mortar.get("z")).doubleValue()});
        adminWeb.startTerrain(server.m_129843_(LevelResource.f_78182_), AdminTerrain.bounds(terrainPoints));
        publishAdmin();
    }

    /**
     * Services are closed and nulled so a later start in the same JVM builds fresh ones.
     */
    private void stop(ServerStoppingEvent event)
    {
        WarfareVoice.clear(); voiceSessions.clear();
        if (botSkins != null) { botSkins.close(); botSkins = null; }
        if (serverRestart != null) { serverRestart.close(); serverRestart = null; }
        serverRestartAt = 0; serverRestartPreparing = false;
        if (mapMetadata != null) { mapMetadata.close(); mapMetadata = null; }
        if (discord != null) { discord.close(); discord = null; }
        voteRequests.clear(); mapBallot = null; backupMapId = backupMapName = null;
        matchPause.reset(); ClassEquipment.clear(server); worldCycle.stop(); mapEditor.stop(); mortars.stop(); vehicles.stop(); adminWeb.close(); combat.clear(); BattleAudio.clear();
        bots.stop(); respawns.clear();
        for (var player : server.m_6846_().m_11314_())
            if (!player.m_21224_()) { restore(player); restoreLobbyInventory(player); }
        flushChallengeTime();
        // Progression rules go back to defaults so a later start does not reuse this world's
        // rules.
        if (db != null) db.close(); ProgressionRules.activate(ProgressionRules.DEFAULT);
        playing.clear(); teamChat.clear(); teams.clear(); squads.clear(); invites.clear(); damage.clear(); zones.clear();
        Arrays.fill(spawns, null); endTime = 0; ticks = 0;
        // server is cleared last because the steps above still use it.
        backupSaving = backupQueued = false; backupRequester = null; matchPrepared = false; nextRoundQueued = false; pendingDeployment.clear(); pendingBotCheck = 0; server = null;
    }

    private void login(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            db.remember(player.m_20148_(), player.m_6302_());
            // Deployment and playing state are dropped on login so a reconnecting player starts
            // out of the match; living players get their saved inventory back.
            pendingDeployment.remove(player.m_20148_()); playing.remove(player.m_20148_()); if (!player.m_21224_()) restore(player);
            // A player who logged out in the map editor is taken out of it before being given a
            // team.
            if (player.getPersistentData().m_128441_("WarfareMapEditor")) mapEditor.exit(player);
            assign(player); worldCycle.login(player); Network.sync(player, true);
        }
    }

}
