/*
 * Runs the server side of a two-team capture-zone match. The constructor registers registries,
 * event listeners and the /warfare command tree. start() loads per-world storage, and the
 * end-of-tick handler then drives voting, world reloads, deployment, scoring and periodic
 * publishing. Event handlers, commands and admin edits all read and write shared state on this
 * instance: teams, the playing set, pending deployments, zones, spawns, score and endTime. Admin
 * web requests are moved onto the server thread with server.execute and answered through
 * CompletableFutures. A match is running exactly while endTime is nonzero; play() enrols players,
 * startMatch() sets endTime, and finish() clears it and may queue the next round.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.sound.SoundManager;
import de.markusbordihn.easynpc.api.npc.base.HumanoidBase;

import dev.warfare.drone.DroneCraft;
import dev.warfare.drone.DroneEntity;
import dev.warfare.drone.DroneSessions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;
import java.util.stream.Collectors;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The single mod instance. The constructor stores it in INSTANCE, so static helpers such as
 * teamName can reach the live team names, and the Forge event bus calls its handlers.
 */
@Mod("warfare")
public final class Warfare
{
    /**
     * Set in the constructor. teamName() falls back to TeamNames.DEFAULT while this is still null.
     */
    public static Warfare INSTANCE;
    /**
     * Created in start(). Most methods dereference it without a null check, so they may only run
     * after the server has started; logout, chatName and flushChallengeTime are the places that
     * tolerate null.
     */
    public Database db;
    /**
     * Assigned in start() and set to null as the last step of stop(). tick() returns early while
     * it is null, and humanSlots() and onlinePlayers() treat null as having no players.
     */
    private MinecraftServer server;
    /**
     * Consulted by tickBounds for its "red" region. It is replaced only when mapEdit saves or
     * deletes a region of the currently active map.
     */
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
    /**
     * backupQueued is set by queueBackup and picked up on the next tick by saveBackup, which holds
     * backupSaving for the length of the save. While either flag is set, deployment, restarts,
     * reloads and live map edits are refused.
     */
    private boolean backupQueued, backupSaving;
    /**
     * Human-readable outcome of the last template save, shown in the admin snapshot. saveBackup
     * overwrites it on queueing, on success and on failure.
     */
    private String backupStatus = "No manual backup saved this session";
    private CommandSourceStack backupRequester;
    /**
     * True once a reload finished with something waiting to use the battlefield (see
     * battlefieldReady). play() checks it to decide whether it must reload the world before anyone
     * can deploy. startMatch, finish, saveBackup and failures clear it.
     */
    private boolean matchPrepared;
    /**
     * A request to start a match as soon as the battlefield is prepared. tick() consumes it once
     * matchPrepared is true and the world cycle is idle.
     */
    private boolean nextRoundQueued;
    private final AutomaticMatchStart automaticMatchStart = new AutomaticMatchStart();
    /**
     * Last vote time per player in milliseconds; vote() drops requests that arrive within 500 ms
     * of the previous one.
     */
    private final Map<UUID, Long> voteRequests = new HashMap<>();
    private final BattlefieldEditor mapEditor = new BattlefieldEditor(this);
    private TeamNames matchTeams = TeamNames.DEFAULT;
    private BotSkins botSkins;
    private MapAdminMetadata mapMetadata;
    private Battlefields battlefields;
    /**
     * Does nothing until both the battlefield store and its skin lists are loaded. Otherwise it
     * hands the skin list of the active map to BotSkins for the bot's team.
     */
    void applyBotSkin(SoldierEntity bot, int team, RandomGenerator random) { if (botSkins != null && battlefields != null && battlefields.skins != null) botSkins.spawn(bot, battlefields.skins.map(battlefields.active), team, random); }

    /**
     * Rejects any team outside 0..1 before looking anything up. With no battlefield gear store it
     * answers from MapClassGear.DEFAULT; otherwise it answers from the gear assigned to the active
     * map.
     */
    public int issuedArmor(int team, int slot)
    {
        if (team < 0 || team > 1) throw new IllegalArgumentException("Unknown issued gear team");
        return battlefields == null || battlefields.gear == null ? MapClassGear.DEFAULT.armor(slot)
                : battlefields.gear.armor(battlefields.active, team, slot);
    }
    /**
     * When no gear store exists, the fallback calls DEFAULT.armor(slot) as issuedArmor does, so
     * both methods then return the same value for a slot. With a store, the lookup goes to
     * helmet() for the active map.
     */
    public int issuedHelmet(int team, int slot)
    {
        if (team < 0 || team > 1) throw new IllegalArgumentException("Unknown issued gear team");
        return battlefields == null || battlefields.gear == null ? MapClassGear.DEFAULT.armor(slot)
                : battlefields.gear.helmet(battlefields.active, team, slot);
    }
    /**
     * Resolves the team through team(), which assigns one first when the player has none, so the
     * range check in issuedArmor(int, int) only fails if the assignment itself produced a value
     * outside 0..1.
     */
    public int issuedArmor(ServerPlayer player, int slot) { return issuedArmor(team(player), slot); }
    private MapBallot mapBallot;
    private String backupMapId, backupMapName;
    private final MatchPause matchPause = new MatchPause();
    /**
     * Level game time recorded when the match is paused. setPaused subtracts it from the game time
     * at resume to shift tick-based timers.
     */
    private long pausedGameTick;
    /**
     * Insertion-ordered, so tick() replays play() for waiting players in the order they asked.
     * Players are added while a vote or reload is underway and removed on logout, leave or
     * failure.
     */
    private final Set<UUID> pendingDeployment = new LinkedHashSet<>();
    /**
     * Length in seconds of a deferred testbots run, waiting for the battlefield reload to finish;
     * 0 means no run is pending.
     */
    private int pendingBotCheck;
    /**
     * Counts every tick the server is up, independent of a match, and drives the 20-tick
     * publishing cadence even in the lobby or during reloads.
     */
    private int webTicks;
    /**
     * Level game time at which the testbots check logs diagnostics; 0 means no check is running.
     * Pausing shifts it by the paused ticks.
     */
    private long botCheckTick;
    /**
     * Player id to team index. Entries come from assign(), and getOrDefault(..., -1) is used
     * throughout, so a missing entry means unassigned.
     */
    private final Map<UUID, Integer> teams = new HashMap<>();
    /**
     * playing holds everyone enrolled in the current match. teamChat holds the players whose chat
     * goes only to their own team; it is cleared when a match finishes.
     */
    private final Set<UUID> playing = new HashSet<>(), teamChat = new HashSet<>();
    private Path voiceSettingsFile;
    /**
     * A random session id per online player. computeIfAbsent keeps it stable while the player
     * stays online, and tickVoice drops ids of players who are no longer listed.
     */
    private final Map<UUID, UUID> voiceSessions = new HashMap<>();
    /**
     * squads maps each squad member to their squad leader and is rebuilt wholesale by
     * refreshSquads from the registry; assign() uses it to keep squads on one team.
     */
    private final Map<UUID, UUID> squads = new HashMap<>(), invites = new HashMap<>();
    private SquadRegistry squadRegistry;
    /**
     * Last squad action time per player in milliseconds, for the 500 ms throttle in squadAction.
     */
    private final Map<UUID, Long> squadRequests = new HashMap<>();
    /**
     * Victim id to a map of attacker score identity and last hit time in milliseconds. death()
     * turns recent entries into assists, and tick() prunes entries older than 15 seconds every 20
     * ticks.
     */
    private final Map<UUID, Map<UUID, Long>> damage = new HashMap<>();
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Indexed by team, 0 and 1. Both must be set and at least 64 blocks apart before a match can
     * start.
     */
    private final Vec3[] spawns = new Vec3[2];
    /**
     * Duration for the next match. It is replaced by MatchSettings.load in start() and by
     * setMatchMinutes; 60 applies only before the first load.
     */
    private int matchMinutes = 60;
    private DiscordBot discord;
    private ServerRestart serverRestart;
    private boolean serverRestartPreparing;
    private long serverRestartAt;
    /**
     * activeMatchMillis is the planned length of the current match. endTime is the wall-clock end
     * in milliseconds, is 0 when no match runs, and is pushed later by the length of each pause.
     */
    private long activeMatchMillis, endTime;
    /**
     * Counts only ticks spent in a running match, so zone scoring and syncs fire every 20 of those
     * ticks; startMatch resets it.
     */
    private int ticks;
    /**
     * Team scores indexed 0 and 1. Kills add 1, and held zones add EmplacementPolicy.teamScore
     * every 20 match ticks.
     */
    private final int[] score = new int[2];
    /**
     * Key in the player's persistent data for the inventory saved when they deployed. Its presence
     * is what makes restore() do anything.
     */
    private static final String BACKUP = "WarfareInventory";
    /**
     * Merged zone list and the emplacement list it was built from. arenaZones rebuilds the merge
     * when either changes, and anything that edits zones clears objectiveZoneCache.
     */
    private List<Zone> objectiveZoneCache, emplacementZoneCache;
    private final MatchScores matchScores = new MatchScores();
    /**
     * Long.MIN_VALUE never equals a real tick, so assigning it forces scoreboardRows to rebuild on
     * its next call.
     */
    private long scoreRowsTick = Long.MIN_VALUE;
    private List<Network.ScoreRow> cachedScoreRows = List.of();
    private Map<UUID, ScoreboardCohorts.Member> cachedScoreCohorts = Map.of();
    private int cachedScoreBots = -1;
    /**
     * Keyed by player object, with a server tick as the value. WeakHashMap lets entries go once
     * the player object is no longer referenced elsewhere.
     */
    private final Map<ServerPlayer, Long> progressionRequests = new WeakHashMap<>();
    private final Map<ServerPlayer, Long> nativeAdminRequests = new WeakHashMap<>(), nativeAdminEdits = new WeakHashMap<>();
    /**
     * A mutable capture point. The tick loop moves progress towards +30 or -30, owner is -1 while
     * neutral, and russia and ukraine hold the team 0 and team 1 head counts from the latest
     * 20-tick scan; radius defaults to 12 and scores defaults to true.
     */
    static final class Zone
    {
        String name; Vec3 pos;
        double radius = 12.0;
        boolean scores = true;
        int progress, owner = -1, russia, ukraine;
        Zone(String n, Vec3 p) { name = n; pos = p; }
    }

    /**
     * Registers content on the mod bus and listeners on the Forge bus. HIGHEST-priority listeners
     * (lobby protection, guards, mortar interaction) run before the default handlers, and LOWEST
     * ones see the outcome of everything else.
     */
    public Warfare()
    {
        new DroneCraft();
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, DisplayConfig.SPEC);
        INSTANCE = this;
        var modBus = FMLJavaModLoadingContext.get().getModEventBus();
        SoldierEntity.TYPES.register(modBus);
        PracticeTargets.register(modBus);
        UaArmor.register(modBus);
        MilitaryRadio.register(modBus);
        ClassEquipment.ITEMS.register(modBus);
        ClassEquipment.BLOCKS.register(modBus);
        // SoldierEntity gets the attribute set built by HumanoidBase.createAttributes().
        modBus.addListener((EntityAttributeCreationEvent event) -> event.put(SoldierEntity.TYPE.get(), HumanoidBase.createAttributes().m_22265_()));
        Network.init(); var bus = MinecraftForge.EVENT_BUS;
        // Lobby protection and the combat guard listen at HIGHEST priority, so they can cancel
        // gunfire, attacks and damage before the match handlers further down see them.
        bus.addListener(MortarMigration::missing);
        bus.addListener(EventPriority.HIGHEST, LobbyProtection::gun);
        bus.addListener(EventPriority.HIGHEST, LobbyProtection::attack);
        bus.addListener(EventPriority.HIGHEST, LobbyProtection::damage);
        bus.addListener(EventPriority.HIGHEST, LobbyProtection::death);
        bus.addListener(EventPriority.HIGHEST, combat::guard);
        bus.addListener(EventPriority.LOWEST, combat::before);
        bus.addListener(combat::after);
        bus.addListener(EventPriority.LOWEST, BotMedical::hurt);
        bus.addListener(EventPriority.LOWEST, this::start);
        bus.addListener(this::prepareWorld);
        bus.addListener(this::stop); bus.addListener(this::login); bus.addListener(this::logout);
        bus.addListener((ServerStoppedEvent event) -> worldCycle.closed());
        bus.addListener(EventPriority.HIGHEST, mortars::interact);
        bus.addListener(mortars::join); bus.addListener(mortars::leave);
        bus.addListener(vehicles::join); bus.addListener(vehicles::leave);
        bus.addListener(this::tick); bus.addListener(EventPriority.HIGHEST, this::hurt); bus.addListener(EventPriority.LOWEST, this::death); bus.addListener(this::respawn);
        bus.addListener(this::commands); bus.addListener(EventPriority.HIGHEST, this::entityJoin); bus.addListener(this::npcInteract); bus.addListener(this::drops);
        bus.addListener(this::clonePlayer); bus.addListener(this::toss); bus.addListener(this::pickup);
        bus.addListener(this::interact);
        // Right-click item use is cancelled for players who are world-cycle protected or standing
        // in the lobby dimension, unless m_7500_ is true for them.
        bus.addListener((PlayerInteractEvent.RightClickItem event) -> {
            if (event.getEntity() instanceof ServerPlayer player && (!player.m_7500_() && (worldCycle.protectedPlayer(player) || player.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY)))) event.setCanceled(true);
        });
        // Entity interaction is cancelled for protected players under the same m_7500_ exemption;
        // attacking by protected players is cancelled with no exemption.
        bus.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.EntityInteract event) -> {
            if (event.getEntity() instanceof ServerPlayer player && (!player.m_7500_() && worldCycle.protectedPlayer(player))) event.setCanceled(true);
        });
        bus.addListener(EventPriority.HIGHEST, (AttackEntityEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player && worldCycle.protectedPlayer(player)) event.setCanceled(true);
        });
        // Explosions in the lobby still detonate, but both affected lists are emptied, so they
        // break no blocks and hit no entities.
        bus.addListener(EventPriority.HIGHEST, (ExplosionEvent.Detonate event) -> {
            if (event.getLevel().m_46472_().equals(LiveWorldCycle.LOBBY)) {
                event.getAffectedBlocks().clear();
                event.getAffectedEntities().clear();
            }
        });
        // LobbyPolicy decides from two facts: whether the block is in the lobby dimension, and
        // m_7500_ for the breaking player.
        bus.addListener(EventPriority.HIGHEST, (BlockEvent.BreakEvent event) -> {
            if (LobbyPolicy.blocksProtected(event.getLevel() instanceof Level level
                    && level.m_46472_().equals(LiveWorldCycle.LOBBY), event.getPlayer().m_7500_())) event.setCanceled(true);
        });
        // In the lobby, block placement is cancelled for any non-player entity and for players
        // whose m_7500_ is false.
        bus.addListener(EventPriority.HIGHEST, (BlockEvent.EntityPlaceEvent event) -> {
            if (event.getLevel() instanceof Level level && level.m_46472_().equals(LiveWorldCycle.LOBBY)
                    && (!(event.getEntity() instanceof Player player) || !player.m_7500_())) event.setCanceled(true);
        });
        // Mortar break protection applies only while a server is running and the event carries a
        // Level.
        bus.addListener(EventPriority.HIGHEST, (BlockEvent.BreakEvent event) -> {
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
     * Runs before start(): migrates storage, then prepares the world cycle store. Any IOException
     * is rethrown, which stops the launch rather than running on a half-restored battlefield.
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
     * Loads every per-world store in order: voice, progression, restart coordinator, player
     * database, squads, match length, battlefields, arena, world cycle, editor, Discord, vehicles,
     * mortars and bot counts. It then starts the admin web. A failure loading voice, progression
     * or squads throws and aborts startup.
     */
    private void start(ServerStartedEvent event)
    {
        automaticMatchStart.reset();
        server = event.getServer();
        voiceSettingsFile = ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)).resolve("voice.json");
        try { WarfareVoice.configure(VoiceSettings.load(voiceSettingsFile)); }
        catch (IOException e) { throw new IllegalStateException("Cannot load voice settings", e); }
        progressionFile = ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)).resolve("progression.json");
        try { ProgressionRules.activate(ProgressionRules.load(progressionFile)); }
        catch (IOException e) { throw new IllegalStateException("Cannot load progression settings", e); }
        serverRestartPreparing = false; serverRestartAt = 0;
        // A restart coordinator exists only when this check passes. queueServerRestart treats a
        // null coordinator as no dedicated server available.
        if (server.m_6982_()) serverRestart = new ServerRestart(server.m_6237_().toPath(), ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)));
        db = new Database(ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)).resolve("players.sqlite"));
        // Level-up announcements go out only for players who are online and participating, and
        // only to other participants through matchMessage.
        db.levelListener((uuid, level) -> {
            var player = server.m_6846_().m_11259_(uuid);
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
        if (purged > 0) System.getLogger("Warfare").log(System.Logger.Level.INFO, "Removed {0} obsolete Warfare NPC records", purged);
        matchMinutes = MatchSettings.load(server.m_129843_(LevelResource.f_78182_));
        battlefields = new Battlefields(server.m_129843_(LevelResource.f_78182_));
        // Gear presets and bot skin lists are both loaded against the set of map ids known at this
        // point.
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
        // Web edits go to adminEdit with a null sender, so the in-game operator check inside it is
        // skipped for them.
        adminWeb.editor(this::adminEdit);
        // The console keeps the server it was started with; command feedback is capped at 64 lines of 1024 chars
        var consoleServer = server;
        ServerConsole console = new ServerConsole(consoleServer.m_6237_().toPath().resolve("logs/latest.log"),
                consoleServer::execute, request -> {
                    var output = new ArrayList<String>();
                    var source = new CommandSource() {
                        @Override public void m_213846_(Component message) { if (output.size() < 64) output.add(message.m_130668_(1024)); }
                        @Override public boolean m_6999_() { return true; }
                        @Override public boolean m_7028_() { return true; }
                        @Override public boolean m_6102_() { return false; }
                    };
                    int result = consoleServer.m_129892_().m_230957_(consoleServer.m_129893_().m_165484_(source), request.text());
                    return Map.of("id", request.id().toString(), "result", result,
                            "lines", output.stream().map(line -> line.length() > 1024 ? line.substring(0, 1024) : line).toList());
                });
        adminWeb.console(console);
        // Imports run on the server thread. A caller that cancelled before then triggers no
        // import, and restarts refuse the import. A finished import is reported with enabled
        // false, and any exception completes the future exceptionally instead of escaping into the
        // tick.
        adminWeb.worldImporter(ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)).resolve("world-uploads"), upload -> {
            var result = new CompletableFuture<Map<String, Object>>();
            server.execute(() -> {
                if (result.isCancelled()) return;
                try {
                    if (serverRestartPreparing || serverRestartAt != 0) throw new IllegalArgumentException("Minecraft server is restarting");
                    var imported = battlefields.importWorld(upload);
                    invalidateMapMetadata();
                    publishAdmin();
                    result.complete(Map.of("ok", true, "id", imported.id(), "name", imported.name(), "enabled", false));
                } catch (Exception error) { result.completeExceptionally(error); }
            });
            return result;
        });
        // The download offered by the admin web is this mod's own file, with the version of the
        // mod entry whose id is "warfare"; orElseThrow fails startup if that entry is missing.
        var mod = ModList.get().getModFileById("warfare");
        adminWeb.download(mod.getFile().getFilePath(), mod.getMods().stream()
                .filter(info -> info.getModId().equals("warfare")).findFirst().orElseThrow().getVersion().toString());
        adminWeb.start(ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)));
        // Terrain bounds for the admin map come from the X and Z of every zone and set spawn, plus
        // mortar points in minecraft:overworld, all as loaded by Arena.load above.
        var terrainPoints = new ArrayList<double[]>();
        for (var zone : zones) terrainPoints.add(new double[]{zone.pos.f_82479_, zone.pos.f_82481_});
        for (var point : spawns) if (point != null) terrainPoints.add(new double[]{point.f_82479_, point.f_82481_});
        for (var mortar : mortars.adminPoints()) if (mortar.get("dimension").equals("minecraft:overworld"))
            terrainPoints.add(new double[]{((Number) mortar.get("x")).doubleValue(), ((Number) mortar.get("z")).doubleValue()});
        adminWeb.startTerrain(server.m_129843_(LevelResource.f_78182_), AdminTerrain.bounds(terrainPoints));
        publishAdmin();
    }

    /**
     * Tears down in the order the data depends on. Services and match state go first, then every
     * living player gets their inventories back, then pending challenge time is flushed before the
     * database closes. server is nulled last because restore and ClassEquipment.clear still use
     * it.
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
        // Players for whom m_21224_ is true are skipped. Their BACKUP tag stays in persistent data
        // and is restored at a later login or respawn.
        for (var player : server.m_6846_().m_11314_())
            if (!player.m_21224_()) { restore(player); restoreLobbyInventory(player); }
        flushChallengeTime();
        if (db != null) db.close(); ProgressionRules.activate(ProgressionRules.DEFAULT);
        playing.clear(); teamChat.clear(); teams.clear(); squads.clear(); invites.clear(); damage.clear(); zones.clear();
        Arrays.fill(spawns, null); endTime = 0; ticks = 0;
        backupSaving = backupQueued = false; backupRequester = null; matchPrepared = false; nextRoundQueued = false; pendingDeployment.clear(); pendingBotCheck = 0; server = null;
    }

    /**
     * A player logging in cannot still be in a match, so stale playing and pending entries are
     * dropped and any saved match inventory is restored. A leftover WarfareMapEditor tag means the
     * last session ended inside the editor, so the editor is exited before team assignment and the
     * first full sync.
     */
    private void login(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            db.remember(player.m_20148_(), player.m_6302_());
            pendingDeployment.remove(player.m_20148_()); playing.remove(player.m_20148_()); if (!player.m_21224_()) restore(player);
            if (player.getPersistentData().m_128441_("WarfareMapEditor")) mapEditor.exit(player);
            assign(player); worldCycle.login(player); Network.sync(player, true);
        }
    }

	/**
	 * Mirrors leave() but goes further. It also drops the team assignment, the database
	 * progression cache, the ballot entry and the lobby inventory backup, so a reconnect starts
	 * fresh. bots.reconcile runs last, after the player is out of playing and teams.
	 */
	private void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			flushChallengeTime(player.m_20148_());
			// The leave notice is sent before playing.remove, while the player is still in the
			// match and so still has a team tag to show.
			if (playing.contains(player.m_20148_()) && active())
				matchPresence(player, false);
			teamChat.remove(player.m_20148_());
			// Ticking with false clears any running out-of-bounds countdown for the player.
			boundsCountdown.tick(player.m_20148_(), false);
			if (discord != null)
				discord.minecraftDisconnected(player.m_20148_());
			pendingDeployment.remove(player.m_20148_());
			if (db != null)
				db.forgetProgression(player.m_20148_());
			voteRequests.remove(player.m_20148_());
			if (mapBallot != null)
				mapBallot.leave(player.m_20148_());
			mortars.close(player);
			ClassEquipment.reset(player);
			if (!player.m_21224_())
				restore(player);
			respawns.forget(player.m_20148_());
			playing.remove(player.m_20148_());
			teams.remove(player.m_20148_());
			damage.remove(player.m_20148_());
			restoreLobbyInventory(player);
			bots.reconcile();
		}
	}

	/**
	 * Runs only when the player has no team yet. A squad member joins the leader's team, or
	 * failing that any squadmate's team, and otherwise the side chosen by Rules.balancedTeam from
	 * current participant counts. Example: the leader has no entry and squadmate B is on team 1,
	 * so the player gets team 1.
	 */
	private void assign(ServerPlayer player) { teams.computeIfAbsent(player.m_20148_(), id -> { UUID leader = squads.get(id); if (leader != null) { if (teams.containsKey(leader)) return teams.get(leader); for (var entry : squads.entrySet()) if (entry.getValue().equals(leader) && teams.containsKey(entry.getKey())) return teams.get(entry.getKey()); } return Rules.balancedTeam(humanSlots(0), humanSlots(1)); }); }

	/**
	 * Counts online players who are participating and assigned to the given team; players merely
	 * holding a team entry in the lobby are not counted.
	 */
	int humanSlots(int team) {
		if (server == null) return 0;
		int count = 0;
		for (ServerPlayer player : onlinePlayers())
			if (participating(player) && teams.getOrDefault(player.m_20148_(), -1) == team) count++;
		return count;
	}

	/** Whether the player currently belongs to the live match. */
	boolean participating(ServerPlayer player) {
		// Every input comes from this class: match active and world idle, live connection,
		// enrolment in playing, assigned team, editor state, m_5833_ and whether a respawn is
		// pending.
		return MatchParticipation.participant(active() && !worldCycle.busy(), player.f_8906_ != null && player.f_8906_.f_9742_.m_129536_(), playing.contains(player.m_20148_()), teams.getOrDefault(player.m_20148_(), -1), editing(player), player.m_5833_(), respawns.waiting(player));
	}
	public boolean chatVisible(ServerPlayer speaker, ServerPlayer listener) {
		return ChatCohorts.visible(participating(speaker), participating(listener), teamChat.contains(speaker.m_20148_()), assignedTeam(speaker), assignedTeam(listener));
	}

	/**
	 * Builds the chat prefix and colour. A team-chat participant gets "TEAM · " plus the team's
	 * short name, a global one "ALL · " plus it, and a non-participant "LOBBY" in grey 0xAAAAAA.
	 * Team 0 is red 0xFF5555 and the other team blue 0x5555FF; the level shown is 1 when no
	 * database is open.
	 */
	public Component chatName(ServerPlayer player, Component message) {
		boolean participating = participating(player);
		int team = assignedTeam(player);
		String prefix = participating ? (teamChat.contains(player.m_20148_()) ? "TEAM \u00b7 " : "ALL \u00b7 ") + matchTeams.shortName(team) : "LOBBY";
		String role = participating ? matchTeams.name(team) : "Lobby";
		int color = participating ? (team == 0 ? 0xFF5555 : 0x5555FF) : 0xAAAAAA;
		return Messages.playerName(prefix, role, db == null ? 1 : db.profile(player.m_20148_()).level(), message, color);
	}

	/**
	 * "team" always enables team chat and "global" always disables it. "toggle" flips the current
	 * state because && binds tighter than ||: a toggling player already in teamChat gets team
	 * false and is removed.
	 */
	private int chatCommand(ServerPlayer player, String mode) {
		if (!participating(player)) { player.m_213846_(Messages.warning("Chat mode can only be changed while in a match.")); return 0; }
		boolean team = mode.equals("team") || mode.equals("toggle") && !teamChat.contains(player.m_20148_());
		if (team) teamChat.add(player.m_20148_()); else teamChat.remove(player.m_20148_());
		player.m_213846_(Messages.success(team ? "Team chat enabled: only your team receives your messages." : "Global match chat enabled: both teams receive your messages."));
		return 1;
	}

	/**
	 * The announcement is a grey base message carrying a bold team tag in team colour, the player
	 * name in grey and a gray join or leave phrase.
	 */
	private void matchPresence(ServerPlayer player, boolean joined) {
		int team = assignedTeam(player);
		matchMessage(Messages.info("").m_7220_(Component.m_237113_("[" + matchTeams.shortName(team) + "] ").m_130938_(style -> style.m_178520_(team == 0 ? 0xFF5555 : 0x5555FF).m_131136_(true)))
			.m_7220_(Component.m_237113_(player.m_6302_()).m_130938_(style -> style.m_178520_(0xAAAAAA)))
			.m_7220_(Component.m_237113_(joined ? " joined the match." : " left the match.").m_130940_(ChatFormatting.GRAY)));
	}
	/**
	 * Only participants receive match messages; lobby players and editors see none.
	 */
	private void matchMessage(Component message) { for (ServerPlayer player : onlinePlayers()) if (participating(player)) player.m_213846_(message); }
	/**
	 * Lists only players whose connection object exists and passes the connection check, so
	 * players still logging in or already disconnecting are left out.
	 */
	private List<ServerPlayer> onlinePlayers() { return server == null ? List.of() : server.m_6846_().m_11314_().stream().filter(p -> p.f_8906_ != null && p.f_8906_.f_9742_.m_129536_()).toList(); }
	int assignedTeam(ServerPlayer player) { return teams.getOrDefault(player.m_20148_(), -1); }
	/**
	 * Guards run in order and the first failure explains itself to the client. The map vote and a
	 * preparing reload both park the player in pendingDeployment, and tick() calls play() again
	 * once the world cycle is idle.
	 */
	public void play(ServerPlayer player) {
		if (editing(player)) { Network.sync(player, false, "Exit map editing before joining a match."); return; }
		if (mapBallot != null) { pendingDeployment.add(player.m_20148_()); Network.sync(player, false, "Map voting is open; deployment starts after the vote."); return; }
		if (paused()) { Network.sync(player, false, "Match paused; wait for an admin to resume."); return; }
		if (backupQueued || backupSaving) { Network.sync(player, false, "Regeneration backup is being saved; wait before deploying."); return; }
		if (worldCycle.busy()) { if (worldCycle.preparing()) pendingDeployment.add(player.m_20148_()); Network.sync(player, false, "Battlefield is reloading. Please wait in the lobby."); return; }
		// 4096 is 64 * 64, the squared form of the 64 blocks named in the message, the same
		// threshold restartMatch writes as 64 * 64.
		if (spawns[0] == null || spawns[1] == null || zones.isEmpty() || spawns[0].m_82557_(spawns[1]) < 4096.0) { Network.sync(player, false, "Arena needs two spawns 64 blocks apart and a capture zone."); return; }
		if (playing.contains(player.m_20148_())) return;
		if (player.m_21224_()) return;
		var loadout = db.equipped(player.m_20148_(), db.profile(player.m_20148_()).selected());
		// The kit is built once here only to catch IllegalStateException and show its message;
		// deploy() builds it again without a catch.
		try { playerKit(player, loadout); } catch (IllegalStateException exception) { Network.sync(player, false, exception.getMessage()); return; }
		// No match and no prepared battlefield: the player is queued and a reload begins.
		// battlefieldReady then sets matchPrepared because the queue is non-empty, and tick()
		// replays play() for them.
		if (!active() && !matchPrepared) {
			if (!hasTemplate()) { Network.sync(player, false, "Admin must save a battlefield template with /warfare admin savebackup before starting a match."); return; }
			pendingDeployment.add(player.m_20148_());
			worldCycle.begin();
			return;
		}
		assign(player);
		// joinTeam returns a negative team when the side is full; the reply names the squad limit
		// for squad members and the overall limit otherwise.
		int team = MatchPopulation.joinTeam(teams.get(player.m_20148_()), humanSlots(0), humanSlots(1), squads.containsKey(player.m_20148_()));
		if (team < 0) { Network.sync(player, false, squads.containsKey(player.m_20148_()) ? "Your squad team is full (64 players)." : "Match full (128 players)."); return; }
		teams.put(player.m_20148_(), team);
		// The first player to get this far starts the match, so endTime is set before any
		// deployment.
		if (endTime == 0) startMatch();
		worldCycle.releaseForDeployment(player);
		// The inventory, mode, dimension and exact position are stored under Warfare* keys before
		// deploy() wipes the inventory; restore() reads the same keys to put the player back.
		CompoundTag tag = player.getPersistentData();
		tag.m_128365_(BACKUP, player.m_150109_().m_36026_(new ListTag()));
		tag.m_128359_("WarfareMode", player.f_8941_.m_9290_().m_46405_());
		tag.m_128359_("WarfareDimension", player.m_9236_().m_46472_().m_135782_().toString());
		tag.m_128347_("WarfareX", player.m_20185_()); tag.m_128347_("WarfareY", player.m_20186_()); tag.m_128347_("WarfareZ", player.m_20189_());
		Medical.backup(player);
		// Added to playing before matchPresence, so participating() is already true and the
		// joining player receives their own announcement.
		playing.add(player.m_20148_());
		deploy(player);
		matchPresence(player, true);
		bots.reconcile();
		Network.sync(player, false);
	}

	private void deploy(ServerPlayer player) { deploy(player, spawns[teams.get(player.m_20148_())]); }

	/**
	 * Rebuilds the kit from the selected loadout and plans slots from the saved layout. It clears
	 * the inventory and places only items whose planned slot is non-negative, then teleports to
	 * origin in level m_129783_ facing yaw -90 for team 0 and 90 for team 1. The selected hotbar
	 * index follows the first kit item when its slot is 0..8, otherwise 0.
	 */
	void deploy(ServerPlayer player, Vec3 origin) {
		var loadout = db.equipped(player.m_20148_(), db.profile(player.m_20148_()).selected());
		var organized = playerKit(player, loadout);
		List<ItemStack> kit = organized.items();
		// plan() receives each item's role, whether that item is non-empty, and the player's saved
		// layout for the selected loadout, and returns one target slot per kit item.
		int[] slots = InventoryLayout.plan(organized.roles(), kit.stream().map(item -> !item.m_41619_()).toList(), db.inventoryLayout(player.m_20148_(), db.profile(player.m_20148_()).selected()));
		player.m_143403_(GameType.ADVENTURE);
		player.m_150109_().m_6211_();
		for (int i = 0; i < kit.size(); i++) if (slots[i] >= 0) player.m_150109_().m_6836_(InventoryLayout.inventorySlot(slots[i]), kit.get(i));
		Gear.equipArmor(player, loadout);
		ClassEquipment.apply(player, loadout.classId());
		player.m_20331_(false); player.m_150110_().f_35936_ = false; player.m_150110_().f_35935_ = false; player.m_6885_(); player.m_9213_(player);
		player.m_8999_(server.m_129783_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, teams.get(player.m_20148_()) == 0 ? -90f : 90f, 0);
		Medical.reset(player);
		player.m_21153_(player.m_21233_()); player.m_36324_().m_38705_(20); player.m_150109_().f_35977_ = slots[0] >= 0 && slots[0] < 9 ? slots[0] : 0;
	}

	void recoverLobby(ServerPlayer player) { worldCycle.recoverLobby(player); }
	public boolean inLobby(ServerPlayer player) { return player.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY) && !editing(player) && !playing.contains(player.m_20148_()); }

	public boolean usableLoadout(ServerPlayer player) { return LobbyPolicy.usable(deployed(player), inLobby(player), editing(player), player.m_6084_(), player.m_5833_()); }

	/**
	 * The player's own lobby inventory and mode are backed up only when no backup exists, so
	 * repeated reloads never overwrite it with a test kit. The kit is then equipped the same way
	 * as in deploy() but without teleport, game mode change or health reset.
	 */
	void lobbyLoadout(ServerPlayer player) { if (!inLobby(player) || player.m_21224_()) return; CompoundTag tag = player.getPersistentData(); if (!tag.m_128441_("WarfareLobbyInventory")) { tag.m_128365_("WarfareLobbyInventory", player.m_150109_().m_36026_(new ListTag())); if (!tag.m_128441_("WarfareLobbyMode")) tag.m_128359_("WarfareLobbyMode", player.f_8941_.m_9290_().m_46405_()); } var loadout = db.equipped(player.m_20148_(), db.profile(player.m_20148_()).selected()); var organized = playerKit(player, loadout); List<ItemStack> kit = organized.items(); int[] slots = InventoryLayout.plan(organized.roles(), kit.stream().map(item -> !item.m_41619_()).toList(), db.inventoryLayout(player.m_20148_(), db.profile(player.m_20148_()).selected())); player.m_150109_().m_6211_(); for (int i = 0; i < kit.size(); i++) if (slots[i] >= 0) player.m_150109_().m_6836_(InventoryLayout.inventorySlot(slots[i]), kit.get(i)); Gear.equipArmor(player, loadout); Medical.reset(player); ClassEquipment.apply(player, loadout.classId()); player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); }

	/**
	 * Refuses outside the lobby, because lobbyLoadout itself returns silently there and the player
	 * would get no feedback.
	 */
	public void reloadLobbyLoadout(ServerPlayer player) {
		if (!inLobby(player)) {
			Network.sync(player, false, "Return to the lobby to reload your test loadout.");
			return;
		}
		lobbyLoadout(player);
		Network.sync(player, false, "Lobby loadout reloaded. You are not enrolled in the match.");
	}

	/**
	 * Undoes lobbyLoadout. Without the WarfareLobbyInventory tag it does nothing. Otherwise it
	 * reloads the saved list, restores the mode with SURVIVAL as fallback and removes both tags,
	 * so a second call is a no-op.
	 */
	private void restoreLobbyInventory(ServerPlayer player) { CompoundTag tag = player.getPersistentData(); if (!tag.m_128441_("WarfareLobbyInventory")) return; ClassEquipment.reset(player); player.m_150109_().m_6211_(); player.m_150109_().m_36035_(tag.m_128437_("WarfareLobbyInventory", 10)); player.m_143403_(GameType.m_46402_(tag.m_128461_("WarfareLobbyMode"), GameType.SURVIVAL)); player.m_20331_(player.m_7500_()); player.m_150110_().f_35936_ = player.m_7500_(); player.m_150110_().f_35935_ = false; player.m_6885_(); tag.m_128473_("WarfareLobbyInventory"); tag.m_128473_("WarfareLobbyMode"); }

	/**
	 * Returns without the BACKUP tag. Protected players get their items back but are neither moved
	 * nor switched to their old mode. The tag is removed at the end, so running restore twice
	 * cannot apply the backup twice.
	 */
	private void restore(ServerPlayer player) {
		CompoundTag tag = player.getPersistentData();
		if (!tag.m_128441_(BACKUP)) return;
		ClassEquipment.reset(player);
		player.m_150109_().m_6211_();
		// The saved list is read with tag type 10, compound entries, matching the list written at
		// deployment.
		player.m_150109_().m_36035_(tag.m_128437_(BACKUP, 10));
		if (!worldCycle.protectedPlayer(player)) {
			player.m_143403_(GameType.m_46402_(tag.m_128461_("WarfareMode"), GameType.SURVIVAL));
			// The teleport happens only when the saved dimension id still resolves to a loaded
			// level; otherwise the player stays where they are with the restored items.
			var level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("WarfareDimension"))));
			if (level != null) player.m_8999_(level, tag.m_128459_("WarfareX"), tag.m_128459_("WarfareY"), tag.m_128459_("WarfareZ"), player.m_146908_(), player.m_146909_());
		}
		Medical.restore(player);
		tag.m_128473_(BACKUP);
	}
	/**
	 * Voluntary exit from a match. Unlike logout it keeps the player's team entry, and living
	 * non-editors are handed back to the world cycle as residents after their inventory is
	 * restored.
	 */
	public void leave(ServerPlayer player) {
		flushChallengeTime(player.m_20148_());
		if (playing.contains(player.m_20148_()) && active()) matchPresence(player, false);
		teamChat.remove(player.m_20148_());
		boundsCountdown.tick(player.m_20148_(), false);
		pendingDeployment.remove(player.m_20148_());
		mortars.close(player);
		ClassEquipment.reset(player);
		respawns.forget(player.m_20148_());
		playing.remove(player.m_20148_());
		if (!player.m_21224_()) {
			restore(player);
			if (!editing(player)) worldCycle.resident(player);
		}
		damage.remove(player.m_20148_());
		bots.reconcile();
		Network.sync(player, false);
	}

	/**
	 * Editors must respawn first. Otherwise the editor is exited, the player leaves the match, and
	 * a living player has their drone session ended and is sent to the lobby. A dead player is
	 * told to respawn instead.
	 */
	private int returnToLobby(ServerPlayer player) {
		if (LobbyCommand.mustRespawnEditor(editing(player), player.m_6084_())) { player.m_213846_(Messages.warning("Respawn before leaving map editing.")); return 0; }
		if (editing(player)) mapEditor.exit(player);
		leave(player);
		if (player.m_6084_()) {
			DroneSessions.end(player); player.m_6915_(); player.m_8127_(); player.m_9213_(player); recoverLobby(player);
		}
		updateMotd(); publishAdmin();
		Network.sync(player, false, player.m_6084_() ? "Returned to lobby." : "Left the match. Respawn to return to the lobby.");
		return 1;
	}

	/**
	 * Every persistent key beginning with "Warfare" is carried from the old player entity to the
	 * new one, so inventory backups, lobby backups and editor state survive death and dimension
	 * changes.
	 */
	private void clonePlayer(PlayerEvent.Clone event) {
		CompoundTag original = event.getOriginal().getPersistentData(), clone = event.getEntity().getPersistentData();
		for (String key : original.m_128431_()) if (key.startsWith("Warfare")) clone.m_128365_(key, original.m_128423_(key).m_6426_());
	}

	/**
	 * Editor state takes priority, then an ongoing reload, then the match. A match player respawns
	 * as a spectator at their team spawn with an empty inventory. respawns.death is called only if
	 * no respawn is already pending, so a death that death() already recorded is not counted
	 * twice.
	 */
	private void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (player.getPersistentData().m_128441_("WarfareMapEditor")) { mapEditor.login(player); return; }
		if (worldCycle.busy()) { if (!player.m_21224_()) restore(player); worldCycle.respawn(player); return; }
		if (playing.contains(player.m_20148_())) {
			boolean lethal = respawns.waiting(player);
			if (!lethal) respawns.death(player);
			player.m_150109_().m_6211_();
			Medical.reset(player);
			player.m_21153_(player.m_21233_());
			player.m_143403_(GameType.SPECTATOR);
			// team() assigns a team if somehow missing, so the spawns index is never -1.
			Vec3 origin = spawns[team(player)];
			player.m_8999_(server.m_129783_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 0, 60);
		} else {
			restore(player);
			worldCycle.resident(player);
		}
		Network.sync(player, false);
	}

	/**
	 * A cancelled toss is put back into the inventory, so match, protected and lobby players never
	 * lose the item.
	 */
	private void toss(ItemTossEvent event) {
		if (playing.contains(event.getPlayer().m_20148_()) || event.getPlayer() instanceof ServerPlayer player && (worldCycle.protectedPlayer(player) || inLobby(player))) { event.setCanceled(true); event.getPlayer().m_150109_().m_36054_(event.getEntity().m_32055_()); }
	}

	private void pickup(EntityItemPickupEvent event) { if (playing.contains(event.getEntity().m_20148_())) event.setCanceled(true); }

	/**
	 * Players with m_7500_ are untouched, and protected players can use nothing. For match and
	 * lobby players doors, trapdoors, gates, buttons and levers still work but the held item does
	 * not. Any other block refuses use, and the click goes through only for medical supplies or
	 * equipment.
	 */
	private void interact(PlayerInteractEvent.RightClickBlock event) {
		if (event.getEntity().m_7500_()) return;
		if (event.getEntity() instanceof ServerPlayer player && worldCycle.protectedPlayer(player)) { event.setCanceled(true); return; }
		if (!playing.contains(event.getEntity().m_20148_()) && !(event.getEntity() instanceof ServerPlayer p && inLobby(p))) return;
		Block block = event.getLevel().m_8055_(event.getPos()).m_60734_();
		if (block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock || block instanceof ButtonBlock || block instanceof LeverBlock) { event.setUseBlock(Event.Result.ALLOW); event.setUseItem(Event.Result.DENY); return; }
		event.setUseBlock(Event.Result.DENY);
		if (Medical.isSupply(event.getItemStack()) || Gear.isEquipment(event.getItemStack())) { event.setUseItem(Event.Result.ALLOW); } else event.setCanceled(true);
	}

	/**
	 * Bots and enrolled players drop nothing on death, so kits never spill onto the battlefield.
	 */
	private void drops(LivingDropsEvent event) {
		if (bots.team(event.getEntity()) >= 0 || event.getEntity() instanceof ServerPlayer player && playing.contains(player.m_20148_()))
			event.setCanceled(true);
	}

	/**
	 * Both lists stay empty unless the viewer is in a combat team and a match is running. Players
	 * and bots are sorted by whether their combat team equals the viewer's, and the viewer appears
	 * in their own friendly list.
	 */
	public Network.Combatants combatants(ServerPlayer player) {
		int team = combatTeam(player);
		List<UUID> friendly = new ArrayList<>();
		List<UUID> enemy = new ArrayList<>();
		if (team >= 0 && active()) {
			for (ServerPlayer other : server.m_6846_().m_11314_()) {
				if (other.m_6084_() && combatTeam(other) >= 0)
					(combatTeam(other) == team ? friendly : enemy).add(other.m_20148_());
			}
			for (LivingEntity bot : bots.living()) if (bot.m_6084_() && combatTeam(bot) >= 0) (combatTeam(bot) == team ? friendly : enemy).add(bot.m_20148_());
		}
		return new Network.Combatants(friendly, enemy);
	}

	/**
	 * Players count only while deployed, so lobby players and players awaiting respawn are -1;
	 * every other entity answers through bots.team, which is negative for non-bots.
	 */
	public int combatTeam(LivingEntity entity) {
		return entity instanceof ServerPlayer player ? deployed(player)
			? teams.getOrDefault(player.m_20148_(), -1) : -1 : bots.team(entity);
	}

	/**
	 * On the server side, entities tagged warfare_bot that the bot manager does not own are
	 * refused when they join a level, so no untracked bot appears.
	 */
	private void entityJoin(EntityJoinLevelEvent event) {
		if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living
			&& living.m_19880_().contains("warfare_bot") && bots.team(living) < 0)
			event.setCanceled(true);
	}

	private void npcInteract(PlayerInteractEvent.EntityInteract event) {
		if (event.getTarget().m_19880_().contains("warfare_bot")) event.setCanceled(true);
	}

	/**
	 * Checks run in priority order and the first match decides. A lobby player hit by
	 * DamageTypes.f_286979_ passes straight through. Then come lobby protection, pause for
	 * combatants, protected players and players waiting to respawn. Hits are then allowed only
	 * between opposite teams or between two unaffiliated entities.
	 */
	private void hurt(LivingHurtEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && player.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY)
			&& event.getSource().m_276093_(DamageTypes.f_286979_)) return;
		if (LobbyProtection.protectedDamage(event.getEntity(), event.getSource())) {
			event.setCanceled(true);
			return;
		}
		if (paused() && combatTeam(event.getEntity()) >= 0) { event.setCanceled(true); return; }
		if (event.getEntity() instanceof ServerPlayer protectedPlayer && worldCycle.protectedPlayer(protectedPlayer)) {
			event.setCanceled(true);
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player && respawns.waiting(player)) {
			event.setCanceled(true);
			return;
		}
		int team = combatTeam(event.getEntity());
		if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
			int attackerTeam = combatTeam(attacker);
			// Cancels when either side is in a team and they are not on opposite teams. Example: a
			// team 0 player hitting an unaffiliated mob (-1) is cancelled; -1 against -1 passes; 0
			// against 1 passes.
			if ((team >= 0 || attackerTeam >= 0) && (team < 0 || attackerTeam < 0 || team == attackerTeam)) {
				event.setCanceled(true);
				return;
			}
			if (team >= 0 && attackerTeam >= 0) {
				respawns.combat(event.getEntity());
				respawns.combat(attacker);
				if (event.getAmount() > 0) bots.underAttack(event.getEntity());
			}
			// Player hits other than kinetic bullets are recorded here under the attacker's UUID;
			// confirmDamage records hits keyed by scoreIdentity.
			if (team >= 0 && attacker instanceof ServerPlayer
				&& !(event.getSource().m_7640_() instanceof EntityKineticBullet))
				damage.computeIfAbsent(event.getEntity().m_20148_(), ignored -> new HashMap<>())
					.put(attacker.m_20148_(), System.currentTimeMillis());
		}
	}

	/**
	 * Called from outside this class with an attacker and target. Enemy hits by a player mark
	 * challenge activity; any enemy pairing marks both in combat, alerts the target's bot, and
	 * stamps an assist entry keyed by scoreIdentity.
	 */
	void confirmDamage(LivingEntity target, LivingEntity attacker) {
		if (attacker instanceof ServerPlayer attackingPlayer && combatTeam(attacker) >= 0
			&& combatTeam(target) >= 0 && combatTeam(attacker) != combatTeam(target))
			challengeTime.activity(attackingPlayer.m_20148_(), server.m_129921_());
		if (combatTeam(target) >= 0 && combatTeam(attacker) >= 0 && combatTeam(target) != combatTeam(attacker)) {
			respawns.combat(target);
			respawns.combat(attacker);
			bots.underAttack(target);
		}
		if (combatTeam(target) >= 0 && combatTeam(attacker) >= 0 && combatTeam(target) != combatTeam(attacker))
			damage.computeIfAbsent(target.m_20148_(), ignored -> new HashMap<>()).put(scoreIdentity(attacker), System.currentTimeMillis());
	}

	/**
	 * Only combat-team victims score. Deaths are always counted, and the kill goes to the causing
	 * entity's team only when it is an enemy. Recent hitters and ClassEquipment field assists
	 * become assists, and a dead player is handed to the respawn queue.
	 */
	private void death(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		if (dead instanceof ServerPlayer player) mortars.close(player);
		int victimTeam = combatTeam(dead);
		if (victimTeam < 0) return;
		matchScores.add(scoreIdentity(dead), "deaths");
		if (dead instanceof ServerPlayer player) {
			ClassEquipment.reset(player);
			db.reward(dead.m_20148_(), 0, 0, "deaths");
		}
		Entity direct = event.getSource().m_7639_();
		UUID killerId = direct == null ? null : direct.m_20148_();
		int killerTeam = direct instanceof LivingEntity killer ? combatTeam(killer) : -1;
		// The weapon label is chosen in order: attack drone, any entity flagged
		// WarfareDronePayload, mortar shell, else the damage source's own id.
		boolean headshot = combat.death(dead, direct instanceof LivingEntity credited ? credited : null,
			event.getSource().m_7640_(), event.getSource().m_7640_() instanceof DroneEntity ? "Attack Drone"
				: event.getSource().m_7640_() != null && event.getSource().m_7640_().getPersistentData().m_128471_("WarfareDronePayload") ? "Bomber Drone"
				: event.getSource().m_7640_() instanceof MortarShellEntity ? "Mortar"
				: event.getSource().m_19385_());
		// Self-kills and team kills fail this test, so they add no score and no kill reward.
		if (killerTeam >= 0 && killerTeam != victimTeam) {
			score[killerTeam]++;
			matchScores.add(scoreIdentity((LivingEntity) direct), "kills");
			if (direct instanceof ServerPlayer killer) {
				// Challenge kills and per-gun kill counts need GunKillCredit to agree; the XP and
				// currency reward from KillRewards is paid whenever the killer is an enemy player.
				if (GunKillCredit.eligible(active(), paused(), killerTeam, victimTeam, killer == dead)) {
					db.challenge(killerId, true, headshot, false, 0);
					challengeTime.activity(killerId, server.m_129921_());
				}
				KillRewards.Reward reward = KillRewards.forKill(headshot);
				db.reward(killerId, reward.xp(), reward.currency(), "kills");
				int gunSlot = combat.lethalGun(dead, killer, event.getSource().m_7640_());
				if (gunSlot >= 0 && GunKillCredit.eligible(active(), paused(), killerTeam, victimTeam, killer == dead))
					db.gunKill(killerId, gunSlot);
			}
		}
		// The victim's hit map is removed so it cannot be credited twice. Field assists from
		// ClassEquipment join it stamped with the current time, creating the map if there were no
		// hits.
		Map<UUID, Long> hits = damage.remove(dead.m_20148_());
		Set<UUID> fieldAssists = ClassEquipment.assists(dead.m_20148_(), dead.m_9236_().m_46467_());
		if (!fieldAssists.isEmpty()) {
			if (hits == null) hits = new HashMap<>();
			for (UUID helper : fieldAssists) hits.put(helper, System.currentTimeMillis());
		}
		if (hits != null) {
			for (Map.Entry<UUID, Long> hit : hits.entrySet()) {
				int attackerTeam = teams.getOrDefault(hit.getKey(), bots.scoreTeam(hit.getKey()));
				// An entry becomes an assist only if it is not the killer, belongs to an enrolled
				// player or a bot, is on the opposite team, and is under 15000 ms old. Example: a
				// hit 16 seconds before death earns nothing.
				if (!hit.getKey().equals(direct instanceof LivingEntity killerEntity ? scoreIdentity(killerEntity) : killerId)
					&& (playing.contains(hit.getKey()) || bots.scoreTeam(hit.getKey()) >= 0)
					&& attackerTeam >= 0 && attackerTeam != victimTeam
					&& System.currentTimeMillis() - hit.getValue() < 15_000) {
					matchScores.add(hit.getKey(), "assists");
					// Only enrolled humans receive the 40 XP and 40 currency; bot assists only
					// reach the scoreboard.
					if (playing.contains(hit.getKey()))
						db.reward(hit.getKey(), 40, 40, "assists");
				}
			}
		}
		if (dead instanceof ServerPlayer player) {
			respawns.death(player);
			Network.sync(player, false);
		}
	}

	public void markCombat(LivingEntity entity) {
		respawns.combat(entity);
	}

	/**
	 * Lists living bots plus deployed, alive players in level m_129783_.
	 */
	List<LivingEntity> spawnCombatants() {
		List<LivingEntity> result = new ArrayList<>(bots.living());
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (deployed(player) && player.m_6084_() && player.m_9236_() == server.m_129783_())
				result.add(player);
		}
		return result;
	}

	/**
	 * Runs at the END phase. A pending server restart suspends all other work. Otherwise voice,
	 * bounds, editor, vote, world cycle, automatic start and MOTD run each tick or every 20 ticks,
	 * then deployments and deferred starts, then match logic. A busy world cycle stops the tick
	 * after the 20-tick publish.
	 */
	private void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || server == null) return;
		if (serverRestartAt != 0) {
			// Restart time is a System.nanoTime deadline set five seconds ahead by
			// queueServerRestart; it is cleared before the stop call so it fires once.
			if (System.nanoTime() >= serverRestartAt) {
				serverRestartAt = 0;
				server.m_7570_(false);
			}
			return;
		}
		tickVoice();
		tickBounds();
		mapEditor.tick();
		tickMapVote();
		worldCycle.tick();
		if (server.m_129921_() % 20 == 0) tickAutomaticMatchStart();
		if (active()) server.m_129783_().m_8886_();
		if (server.m_129921_() % 20 == 0) updateMotd();
		mortars.flightTick();
		if (!worldCycle.busy()) {
			// Iterates a copy because play() can add the same player back, for example when the
			// battlefield is still unprepared.
			for (UUID playerId : new ArrayList<>(pendingDeployment)) {
				pendingDeployment.remove(playerId);
				ServerPlayer player = server.m_6846_().m_11259_(playerId);
				if (player != null) play(player);
			}
			// A queued round starts only when prepared. If the arena lost its spawns or zones in
			// the meantime, the round is dropped with a broadcast. A queue request that finds a
			// match already active is simply discarded.
			if (nextRoundQueued && matchPrepared) {
				nextRoundQueued = false;
				if (!active()) {
					if (spawns[0] != null && spawns[1] != null && !zones.isEmpty() && spawns[0].m_82557_(spawns[1]) >= 4096.0)
						startMatch();
					else {
						matchPrepared = false;
						server.m_6846_().m_240416_(Messages.warning("Next match stopped: arena needs two spawns 64 blocks apart and a capture zone."), false);
					}
				}
			} else if (nextRoundQueued && active()) nextRoundQueued = false;
			// The deferred bot check runs once the reload is finished, with the command source
			// replaced by the server's own.
			if (pendingBotCheck > 0) {
				int count = pendingBotCheck;
				pendingBotCheck = 0;
				testBots(server.m_129893_(), count);
			}
		}
		if (backupQueued) saveBackup();
		if (!worldCycle.busy()) ClassEquipment.tick(server, server.m_129783_().m_46467_());
		// While reloading, only admin, vote and player syncs are published every 20 ticks; all
		// match logic below is skipped.
		if (worldCycle.busy()) {
			if (++webTicks % 20 == 0) {
				publishAdmin();
				publishVotes();
				for (ServerPlayer player : server.m_6846_().m_11314_()) Network.sync(player, false);
			}
			return;
		}
		// Every 20 ticks: challenge time, vehicles and mortars tick and the admin snapshot is
		// published. Players are synced here only when no match runs, because a running match
		// syncs them in its own 20-tick block.
		if (++webTicks % 20 == 0) {
			tickChallengeTime();
			vehicles.tick();
			mortars.tick();
			publishAdmin();
			if (endTime == 0)
				for (ServerPlayer player : server.m_6846_().m_11314_())
					Network.sync(player, false);
		}
		if (endTime == 0) return;
		// While paused, bots still tick (they were frozen by setPaused) and players are synced
		// every 20 paused ticks; the clock, zones and respawns stand still.
		if (paused()) {
			bots.tick();
			if (++ticks % 20 == 0) for (ServerPlayer player : server.m_6846_().m_11314_()) Network.sync(player, false);
			return;
		}
		// Time up: finish() queues the next round and lets a map be chosen.
		if (System.currentTimeMillis() >= endTime) {
			finish();
			return;
		}
		if (botCheckTick != 0) server.m_129783_().m_8886_();
		combat.prune(server.m_129783_().m_46467_());
		bots.tick();
		// When the testbots deadline passes, diagnostics are logged and the check ends. If no
		// human is enrolled, the match ends without queueing another round.
		if (botCheckTick != 0 && server.m_129783_().m_46467_() >= botCheckTick) {
			System.getLogger("Warfare").log(System.Logger.Level.INFO, bots.diagnostics());
			botCheckTick = 0;
			if (playing.isEmpty()) { finish(false); return; }
		}
		// Players waiting to respawn are pinned at their team spawn with zero velocity, and
		// teleported only when they are in another level or more than 1 block away (squared
		// distance above 1.0).
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (respawns.waiting(player) && player.m_6084_()) {
				player.m_9213_(player);
				Vec3 spawn = spawns[team(player)];
				if (player.m_9236_() != server.m_129783_() || player.m_20182_().m_82557_(spawn) > 1.0)
					player.m_8999_(server.m_129783_(), spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0, 60);
				player.m_20256_(Vec3.f_82478_);
			}
		}
		if (++ticks % 20 != 0) return;
		respawns.prune(server.m_129783_().m_46467_());
		// Each zone counts deployed, alive players inside its radius in level m_129783_: team 0 as
		// russia, everyone else as ukraine, plus bots by their team. Rules.captureStep turns the
		// counts into the new progress.
		for (Zone zone : arenaZones()) {
			List<ServerPlayer> contents = server.m_6846_().m_11314_().stream().filter(player -> deployed(player) && player.m_6084_()
				&& player.m_9236_() == server.m_129783_()
				&& player.m_20182_().m_82557_(zone.pos) <= zone.radius * zone.radius).toList();
			int russia = (int)contents.stream().filter(player -> teams.get(player.m_20148_()) == 0).count();
			int ukraine = contents.size() - russia;
			for (LivingEntity bot : bots.living()) if (bot.m_20182_().m_82557_(zone.pos) <= zone.radius * zone.radius) {
				if (bots.team(bot) == 0) russia++; else ukraine++;
			}
			zone.russia = russia;
			zone.ukraine = ukraine;
			zone.progress = Rules.captureStep(zone.progress, russia, ukraine);
			// Full progress of +30 belongs to team 0, -30 to team 1.
			int capturing = zone.progress == 30 ? 0 : zone.progress == -30 ? 1 : -1;
			// Ownership changes only on reaching full progress for a team other than the current
			// owner. Players inside at that moment earn 150 XP, 150 currency and a capture; bots
			// inside earn a scoreboard capture.
			if (capturing != -1 && capturing != zone.owner) {
				zone.owner = capturing;
				for (ServerPlayer player : contents) if (teams.get(player.m_20148_()) == capturing) {
					db.reward(player.m_20148_(), 150, 150, "captures");
					matchScores.add(player.m_20148_(), "captures");
				}
				for (LivingEntity bot : bots.living()) if (bots.team(bot) == capturing && bot.m_20182_().m_82557_(zone.pos) <= zone.radius * zone.radius)
					matchScores.add(scoreIdentity(bot), "captures");
				matchMessage(Messages.success(zone.name + " captured by " + teamName(capturing) + (zone.scores ? "" : " (no team score)")));
			}
			// An owned zone adds EmplacementPolicy.teamScore to its owner on every 20-tick pass,
			// so holding a zone keeps scoring.
			if (zone.owner != -1) score[zone.owner] += EmplacementPolicy.teamScore(zone.scores, zone.owner);
		}
		// Enrolled players get their food value and saturation set each pass; every player is then
		// synced.
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (playing.contains(player.m_20148_())) {
				player.m_36324_().m_38705_(20);
				player.m_36324_().m_38717_(5);
			}
			Network.sync(player, false);
		}
		// Hit entries older than 15 seconds can no longer become assists, so they are dropped
		// here.
		damage.values().forEach(hits -> hits.entrySet().removeIf(entry -> System.currentTimeMillis() - entry.getValue() > 15_000));
	}

	/**
	 * Bots score under bots.scoreId rather than their entity UUID, so their stats can be looked up
	 * under that id; everything else uses its own UUID.
	 */
	private UUID scoreIdentity(LivingEntity entity) {
		return bots.team(entity) >= 0 ? bots.scoreId(entity) : entity.m_20148_();
	}

	/**
	 * Row building is cached. It rebuilds only when the tick, the per-player cohort (team and
	 * status) or the bot roster size changes. Status is 0 alive and deployed, 1 dead or awaiting
	 * respawn, 2 outside the match. Bot rows join only while a match runs with an idle world, and
	 * ScoreboardCohorts picks rows by whether the viewer participates.
	 */
	List<Network.ScoreRow> scoreboardRows(ServerPlayer viewer) {
		long tick = server.m_129921_();
		Map<UUID, ScoreboardCohorts.Member> cohorts = new LinkedHashMap<>();
		for (ServerPlayer player : onlinePlayers()) {
			int team = participating(player) ? assignedTeam(player) : -1;
			cohorts.put(player.m_20148_(), new ScoreboardCohorts.Member(team, team < 0 ? 2 : !respawns.waiting(player) && player.m_6084_() ? 0 : 1));
		}
		int botCount = bots.rosterSize();
		if (scoreRowsTick != tick || !cachedScoreCohorts.equals(cohorts) || cachedScoreBots != botCount) {
			scoreRowsTick = tick;
			cachedScoreCohorts = Map.copyOf(cohorts);
			cachedScoreBots = botCount;
			List<Network.ScoreRow> rows = new ArrayList<>();
			for (ServerPlayer player : onlinePlayers()) {
				MatchScores.Stats stats = matchScores.get(player.m_20148_());
				ScoreboardCohorts.Member membership = cohorts.get(player.m_20148_());
				rows.add(new Network.ScoreRow(player.m_20148_(), player.m_6302_(), membership.team(),
					db.profile(player.m_20148_()).level(), false, stats.kills(), stats.deaths(),
					stats.assists(), stats.captures(), membership.status()));
			}
			if (active() && !worldCycle.busy()) rows.addAll(bots.scoreRows(matchScores));
			cachedScoreRows = List.copyOf(rows);
		}
		return ScoreboardCohorts.select(cachedScoreRows, participating(viewer));
	}

	/**
	 * Without a gun in hand the level plays a plain sound at the player. With one, a third-person
	 * shot for that gun is sent only to participants within 48 blocks.
	 */
	private void boundsShot(ServerPlayer player) {
		ItemStack stack = player.m_21205_();
		IGun gun = IGun.getIGunOrNull(stack);
		if (gun == null) {
			server.m_129783_().m_5594_(null, player.m_20183_(), SoundEvents.f_11847_, SoundSource.PLAYERS, 1, 1);
			return;
		}
		Network.BattleSound gunshot = new Network.BattleSound(0, gun.getGunId(stack), gun.getGunDisplayId(stack),
			SoundManager.SHOOT_3P_SOUND, 1, 1, 48, player.m_20185_(), player.m_20188_(), player.m_20189_());
		for (ServerPlayer other : onlinePlayers()) if (participating(other) && other.m_20280_(player) < 48.0 * 48.0)
			Network.battleSound(other, gunshot);
	}

	/**
	 * The radio is added to the kit exactly when the player belongs to a squad in the registry.
	 */
	private Gear.Organized playerKit(ServerPlayer player, Database.Loadout saved) {
		return MilitaryRadio.include(Gear.organizedPlayer(saved, db.progression(player.m_20148_())),
			squadRegistry != null && squadRegistry.of(player.m_20148_()) != null);
	}

    /**
     * Runs every tick and rebuilds the routing table for all online players. Radios are reconciled
     * every 10 ticks. The room is "lobby", "match" for enrolled non-editors, or "editor:" plus the
     * dimension id; speaking requires being alive, not m_5833_, in lobby, deployed or editing, and
     * a passing connection check.
     */
    private void tickVoice() {
        Map<UUID, VoiceRouting.Peer> peers = new HashMap<>();
        for (ServerPlayer p : onlinePlayers()) {
            SquadRegistry.Squad squad = squadRegistry == null ? null : squadRegistry.of(p.m_20148_());
            boolean inSquad = squad != null;
            if (server.m_129921_() % 10 == 0) MilitaryRadio.reconcile(p, inSquad);
            String room = inLobby(p) ? "lobby"
                    : playing.contains(p.m_20148_()) && !editing(p) ? "match"
                    : "editor:" + p.m_9236_().m_46472_().m_135782_();
            boolean canSpeak = p.m_6084_() && !p.m_5833_()
                    && (inLobby(p) || deployed(p) || editing(p))
                    && p.f_8906_ != null && p.f_8906_.m_6198_();
            UUID session = voiceSessions.computeIfAbsent(p.m_20148_(), id -> UUID.randomUUID());
            peers.put(p.m_20148_(), new VoiceRouting.Peer(p.m_20148_(), inSquad ? squad.id() : null, session, room,
                    p.m_9236_().m_46472_().m_135782_().toString(), inLobby(p), canSpeak,
                    inSquad && MilitaryRadio.has(p), p.m_20185_(), p.m_20188_(), p.m_20189_()));
        }
        // Sessions of players no longer online are dropped, so a returning player receives a new
        // session id.
        voiceSessions.keySet().retainAll(peers.keySet());
        WarfareVoice.publish(peers);
    }

    // Deployed players standing in the "red" region get a countdown and are killed when it runs out.
    private void tickBounds() {
        if (server == null) return;
        for (ServerPlayer p : onlinePlayers()) {
            boolean counting = boundsCountdown.contains(p.m_20148_());
            boolean outOfBounds = active() && !paused() && !worldCycle.busy() && deployed(p) && p.m_6084_()
                    && !p.m_7500_() && !editing(p) && p.m_9236_() == server.m_129783_()
                    && matchRegions.contains("red", p.m_20185_(), p.m_20186_(), p.m_20189_());
            // tick returns the seconds left and 0 on expiry. At 0 the countdown is cleared first
            // so it cannot fire again, the client HUD is cleared, and the player swings, makes a
            // shot sound and takes Float.MAX_VALUE damage. Otherwise the count goes out on the
            // first tick and every 20 ticks, and is cleared when the player leaves the region.
            int left = boundsCountdown.tick(p.m_20148_(), outOfBounds);
            if (left == 0) {
                boundsCountdown.tick(p.m_20148_(), false);
                Network.sync(p, false, "WARFARE_BOUNDS:clear");
                p.m_21011_(InteractionHand.MAIN_HAND, true);
                boundsShot(p);
                p.m_6469_(p.m_269291_().m_287172_(), Float.MAX_VALUE);
            } else if (outOfBounds && (!counting || server.m_129921_() % 20 == 0)) {
                Network.sync(p, false, "WARFARE_BOUNDS:" + left);
            } else if (counting && !outOfBounds) {
                Network.sync(p, false, "WARFARE_BOUNDS:clear");
            }
        }
    }

    /**
     * Resets scores, pause state, zones and mortars for a fresh match and sets endTime from
     * matchMinutes via MatchSettings.millis. Setting endTime is what makes active() true for every
     * other method.
     */
    private void startMatch() {
        matchScores.clear();
        scoreRowsTick = Long.MIN_VALUE;
        matchPause.reset();
        matchPrepared = false;
        activeMatchMillis = MatchSettings.millis(matchMinutes);
        endTime = System.currentTimeMillis() + activeMatchMillis;
        ticks = 0;
        score[0] = score[1] = 0;
        for (Zone zone : zones) {
            zone.progress = 0;
            zone.owner = -1;
            zone.ukraine = 0;
            zone.russia = 0;
        }
        mortars.resetMatch();
        bots.start(server.m_129783_());
    }

    /**
     * The no-argument form, used by the time limit and /warfare admin end, queues the next round
     * and allows a map choice.
     */
    private void finish() {
        finish(true, true);
    }

    private void finish(boolean queueNext) {
        finish(queueNext, false);
    }

    /**
     * Does nothing when no match runs. Participants are captured before state is wiped, so they
     * can be told the result. Match state is then cleared; if a next round is queued, the next map
     * goes to a vote, a random eligible map, or the current map, and every non-editor is restored
     * and handed back to the world cycle.
     */
    private void finish(boolean queueNext, boolean chooseMap) {
        if (endTime == 0) return;
        if (discord != null) discord.matchEnded();
        matchPause.reset();
        List<ServerPlayer> participants = onlinePlayers().stream().filter(this::participating).toList();
        flushChallengeTime();
        ClassEquipment.clear(server);
        combat.clear();
        BattleAudio.clear();
        bots.stop();
        respawns.clear();
        botCheckTick = 0;
        // Example: a score of 3 : 5 gives the team 1 name plus " wins"; equal scores give "Draw".
        String result = score[0] == score[1] ? "Draw" : teamName(score[0] > score[1] ? 0 : 1) + " wins";
        for (ServerPlayer p : participants)
            p.m_213846_(Messages.success("Match finished: " + result + " (" + score[0] + " : " + score[1] + ")"));
        endTime = 0;
        playing.clear();
        teamChat.clear();
        boundsCountdown.clear();
        damage.clear();
        matchPrepared = false;
        pendingDeployment.clear();
        pendingBotCheck = 0;
        nextRoundQueued = queueNext;
        if (queueNext) {
            var maps = battlefields.eligible();
            // A vote needs map choice requested, voting enabled and at least one eligible map.
            // Without voting, a random eligible map is selected first; otherwise the current map
            // reloads. A selection or reload failure is passed to votingFailed rather than thrown.
            if (chooseMap && battlefields.voting && !maps.isEmpty()) {
                voteRequests.clear();
                mapBallot = new MapBallot(maps.stream().map(Battlefields.MapInfo::id).toList(),
                        System.currentTimeMillis());
                worldCycle.holdForVote();
                server.m_6846_().m_240416_(Messages.info(
                        "Vote for the next battlefield! Voting lasts 60 seconds. Use /warfare vote <map_id>."), false);
                publishVotes();
            } else {
                try {
                    if (chooseMap && !maps.isEmpty()) {
                        worldCycle.holdForVote();
                        selectBattlefield(maps.get(ThreadLocalRandom.current().nextInt(maps.size())).id());
                    }
                    worldCycle.begin();
                } catch (Exception error) {
                    worldCycle.votingFailed(error);
                }
            }
        }
        // Iterates a copy of the player list because restore and the world cycle can move players
        // between levels.
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            if (editing(p)) continue;
            mortars.close(p);
            if (!p.m_21224_()) {
                restore(p);
                worldCycle.resident(p);
            }
            Network.sync(p, false);
        }
    }

    void suspendEmplacements() {
        mortars.stop();
        vehicles.stop();
    }

    /**
     * Restarts vehicles and mortars, then wipes zone ownership and team scores, because
     * emplacements count as capture zones, and recomputes the admin terrain bounds.
     */
    void resumeEmplacements() {
        vehicles.start(server);
        mortars.start(server);
        for (Zone zone : zones) {
            zone.owner = -1;
            zone.progress = 0;
            zone.ukraine = 0;
            zone.russia = 0;
        }
        score[0] = score[1] = 0;
        refreshTerrainBounds();
        adminWeb.refreshTerrain();
    }

    public static String teamName(int team) {
        return INSTANCE == null ? TeamNames.DEFAULT.name(team) : INSTANCE.matchTeams.name(team);
    }

    TeamNames teamNames() {
        return matchTeams;
    }

    /**
     * Clearing scoreRowsTick makes scoreboards pick up the new names; bots and Discord are told as
     * well.
     */
    void applyTeamNames(TeamNames names) {
        matchTeams = names;
        scoreRowsTick = Long.MIN_VALUE;
        bots.refreshNames();
        if (discord != null) discord.minecraftTeamNames(names);
    }

    public int team(ServerPlayer p) {
        assign(p);
        return teams.get(p.m_20148_());
    }

    int matchScore(int team) {
        return score[team];
    }

    /**
     * Elapsed time is the pause-aware clock minus the start time (endTime - activeMatchMillis),
     * clamped to 0..activeMatchMillis. Example: a 60-minute match with 10 minutes left gives 3000
     * seconds.
     */
    int elapsedSeconds() {
        if (!active()) return 0;
        long elapsed = Math.min(activeMatchMillis,
                Math.max(0, matchPause.clock(System.currentTimeMillis()) - (endTime - activeMatchMillis)));
        return (int) (elapsed / 1000);
    }

    /**
     * Before a match, this reports the full configured duration; during one, endTime minus the
     * pause-aware clock, never below 0.
     */
    public int remaining() {
        if (endTime == 0) return matchMinutes * 60;
        return (int) Math.max(0, (endTime - matchPause.clock(System.currentTimeMillis())) / 1000);
    }

    /**
     * Example: 307 seconds left with a score of 3 and 1 gives "<team> | 5:07 | 3 : 1".
     */
    public String status(ServerPlayer p) {
        int r = remaining();
        return teamName(team(p)) + " | " + (r / 60) + ":" +
                String.format("%02d", r % 60) + " | " + score[0] + " : " + score[1];
    }

    /**
     * Drains the seconds buffered for the player and writes them as challenge time; nothing is
     * written without a database.
     */
    private void flushChallengeTime(UUID player) {
        int seconds = challengeTime.drain(player);
        if (seconds > 0 && db != null) db.challenge(player, false, false, false, seconds);
    }

    private void flushChallengeTime() {
        for (UUID player : challengeTime.ids()) flushChallengeTime(player);
    }

    /**
     * Every 20 ticks, a player counts as active only while the match runs unpaused and they are
     * deployed, alive, not m_5833_ and in level m_129783_; whatever seconds the sampler returns
     * are written at once.
     */
    private void tickChallengeTime() {
        for (ServerPlayer p : onlinePlayers()) {
            int seconds = challengeTime.sample(p.m_20148_(),
                    active() && !paused() && deployed(p) && p.m_6084_() && !p.m_5833_()
                            && p.m_9236_() == server.m_129783_(),
                    p.m_20182_(), server.m_129921_());
            if (seconds > 0) db.challenge(p.m_20148_(), false, false, false, seconds);
        }
    }

    // ---- progression ----

    public void purchase(ServerPlayer p, int tab, int item, int tier) {
        long tick = server.m_129921_();
        // Throttle purchase requests to one per 8 ticks per player.
        if (tick - progressionRequests.getOrDefault(p, -4611686018427387904L) < 8) return;
        progressionRequests.put(p, tick);
        try {
            // db.purchase returns false for an item already owned, which is charged nothing;
            // invalid or unaffordable requests arrive as exceptions and their message is shown.
            Network.sync(p, false,
                    db.purchase(p.m_20148_(), tab, item, tier)
                            ? "Unlocked. Select it in the armory to use it."
                            : "Already unlocked; no credits charged.");
        } catch (IllegalArgumentException | IllegalStateException error) {
            Network.sync(p, false, error.getMessage());
        }
    }

    /**
     * LoadoutEditPolicy allows edits in the lobby or while waiting to respawn. A loadout
     * containing anything still locked is refused before saving, and a lobby player has the new
     * kit equipped straight away.
     */
    public void save(ServerPlayer p, int slot, Database.Loadout loadout) {
        if (!LoadoutEditPolicy.allowed(playing.contains(p.m_20148_()), p.m_21224_(),
                respawns.waiting(p))) {
            Network.sync(p, false,
                    "Edit loadouts in the lobby or while waiting to respawn.");
            return;
        }
        try {
            db.requireUnlocked(p.m_20148_(), loadout);
        } catch (IllegalArgumentException error) {
            Network.sync(p, false, error.getMessage());
            return;
        }
        db.save(p.m_20148_(), slot, loadout);
        if (inLobby(p)) lobbyLoadout(p);
        Network.sync(p, false, playing.contains(p.m_20148_())
                ? "Loadout saved for your next respawn." : "Loadout saved and equipped.");
    }

    /**
     * Rebuilds the member-to-leader map from a registry snapshot, so every squad change is
     * reflected in team assignment without incremental bookkeeping.
     */
    private void refreshSquads() {
        squads.clear();
        if (squadRegistry != null)
            for (var squad : squadRegistry.snapshot())
                for (UUID member : squad.members()) squads.put(member, squad.leader());
    }

    /**
     * The join code is revealed only to the leader. Offline members show the first 8 characters of
     * their UUID. The invitation's squad name is found in the registry snapshot, or "" if none.
     */
    public Network.SquadSnapshot squadSnapshot(ServerPlayer p) {
        var squad = squadRegistry == null ? null : squadRegistry.of(p.m_20148_());
        var invite = squadRegistry == null ? null :
                squadRegistry.invite(p.m_20148_(), System.currentTimeMillis());
        String invitedName = invite == null ? "" : squadRegistry.snapshot().stream()
                .filter(candidate -> candidate.id().equals(invite.squad()))
                .map(SquadRegistry.Squad::name).findFirst().orElse("");
        if (squad == null) return new Network.SquadSnapshot(
                "", "", "", "", List.of(), invitedName, "");
        List<Network.SquadMember> members = new ArrayList<>();
        for (UUID id : squad.members()) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            members.add(new Network.SquadMember(id,
                    member == null ? id.toString().substring(0, 8) : member.m_6302_(), member != null));
        }
        return new Network.SquadSnapshot(squad.id().toString(), squad.name(),
                squad.leader().equals(p.m_20148_()) ? squad.code() : "",
                squad.leader().toString(), members, invitedName, "");
    }

    /**
     * Throttled to one call per 500 ms per player. Kinds 0 to 5 are create, join, accept, invite,
     * leave and close. Joining or accepting requires being outside the match and the deployment
     * queue. After any change, squads, radios and voice rooms are rebuilt, a non-enrolled player
     * is reassigned to follow their squad, and every player is synced.
     */
    public void squadAction(ServerPlayer p, Network.SquadAction action) {
        long now = System.currentTimeMillis();
        if (now - squadRequests.getOrDefault(p.m_20148_(), 0L) < 500) return;
        squadRequests.put(p.m_20148_(), now);
        try {
            if (editing(p)) throw new IllegalArgumentException("Exit map editing before managing squads");
            switch (action.kind()) {
                case 0 -> squadRegistry.create(p.m_20148_(), action.value());
                case 1 -> {
                    if (playing.contains(p.m_20148_()) || pendingDeployment.contains(p.m_20148_()))
                        throw new IllegalArgumentException("Return to lobby and cancel deployment before joining a squad");
                    squadRegistry.join(p.m_20148_(), action.value());
                }
                case 2 -> {
                    if (playing.contains(p.m_20148_()) || pendingDeployment.contains(p.m_20148_()))
                        throw new IllegalArgumentException("Return to lobby before accepting an invitation");
                    squadRegistry.accept(p.m_20148_(), now);
                }
                case 3 -> {
                    ServerPlayer target = server.m_6846_().m_11255_(action.value());
                    if (target == null) throw new IllegalArgumentException("Select an online player");
                    squadRegistry.invite(p.m_20148_(), target.m_20148_(), now);
                    target.m_213846_(Messages.info(
                            p.m_6302_() + " invited you to their squad. Open M → Squad Management to accept."));
                }
                case 4 -> squadRegistry.leave(p.m_20148_());
                case 5 -> squadRegistry.close(p.m_20148_());
                default -> throw new IllegalArgumentException("Unknown squad action");
            }
            refreshSquads();
            for (ServerPlayer online : onlinePlayers())
                MilitaryRadio.reconcile(online, squadRegistry.of(online.m_20148_()) != null);
            tickVoice();
            if (!playing.contains(p.m_20148_())) {
                teams.remove(p.m_20148_());
                assign(p);
            }
            for (ServerPlayer online : server.m_6846_().m_11314_())
                Network.sync(online, false);
            publishSquadVoice();
        } catch (IllegalArgumentException | IllegalStateException error) {
            p.m_213846_(Messages.error(error.getMessage()));
            Network.sync(p, false);
        } catch (Exception error) {
            p.m_213846_(Messages.error("Squad change could not be saved. Try again."));
        }
    }

    /**
     * Inviting without a squad first creates one named after the player. Each command word maps to
     * an action kind: invite 3, accept 2, anything else 4 (leave).
     */
    private int party(ServerPlayer player, String action, String argument) {
        try {
            if (action.equals("invite") && squadRegistry.of(player.m_20148_()) == null) {
                squadRegistry.create(player.m_20148_(), player.m_6302_() + " squad");
                refreshSquads();
            }
            squadAction(player, new Network.SquadAction(
                    action.equals("invite") ? 3 : action.equals("accept") ? 2 : 4, argument));
            return 1;
        } catch (Exception e) {
            player.m_213846_(Messages.error("Could not change squad: " + e.getMessage()));
            return 0;
        }
    }

    private void publishSquadVoice() {
        if (discord == null || squadRegistry == null) return;
        discord.minecraftSquads(squadRegistry.snapshot().stream()
                .map(squad -> new DiscordSquadVoice.Squad(
                        squad.id(), squad.name(), squad.leader(), squad.members()))
                .toList());
    }

    /**
     * Silently refuses while a match, reload or backup is underway. If the battlefield is not
     * prepared, the check is deferred through pendingBotCheck and a reload; otherwise a match
     * starts and botCheckTick is set. Example: 15 seconds gives a deadline 300 game ticks ahead.
     */
    private int testBots(CommandSourceStack source, int seconds) {
        if (active() || worldCycle.busy() || backupQueued || backupSaving) return 0;
        if (spawns[0] == null || spawns[1] == null || zones.isEmpty() || spawns[0].m_82557_(spawns[1]) < 4096.0) { source.m_81352_(Messages.error("Arena needs two spawns 64 blocks apart and a capture zone.")); return 0; }
        if (!matchPrepared) {
            if (!hasTemplate()) {
                source.m_81352_(Messages.error(
                        "Save a battlefield template with /warfare admin savebackup first."));
                return 0;
            }
            pendingBotCheck = seconds;
            worldCycle.begin();
            source.m_288197_(() -> Messages.info("Loading saved battlefield before the bot check."), false);
            return 1;
        }
        startMatch();
        botCheckTick = server.m_129783_().m_46467_() + seconds * 20L;
        source.m_288197_(
                () -> Messages.success("Started " + seconds + "-second bot objective-progress check."),
                false);
        return 1;
    }

    // ---- inventory layouts ----

    public void saveInventoryLayout(ServerPlayer p, int slot) {
        // Only the currently selected loadout, 0 to 2, can be saved, and only by a player who can
        // use their loadout and is alive, not m_5833_, not waiting to respawn and not in a
        // non-lobby reload.
        if (slot < 0 || slot > 2 || !usableLoadout(p) || !p.m_6084_() || p.m_5833_()
                || respawns.waiting(p) || (worldCycle.busy() && !inLobby(p))
                || slot != db.profile(p.m_20148_()).selected()) {
            Network.sync(p, false,
                    "Deploy with this loadout and arrange your inventory before saving its layout.");
            return;
        }
        try {
            Gear.Organized kit = playerKit(p, db.equipped(p.m_20148_(), slot));
            Map<String, Integer> layout = new LinkedHashMap<>();
            Set<Integer> usedSlots = new HashSet<>();
            // Each expected kit item claims the first still unused slot among 0..36 whose stack
            // matches it, so two identical items land in two different slots; roles left unmatched
            // keep their entry from the existing layout through merge.
            for (int index = 0; index < kit.items().size(); index++) {
                ItemStack expected = kit.items().get(index);
                if (expected.m_41619_()) continue;
                for (int inventorySlot = 0; inventorySlot < 37; inventorySlot++) {
                    if (usedSlots.contains(inventorySlot)
                            || !layoutMatches(expected, p.m_150109_().m_8020_(InventoryLayout.inventorySlot(inventorySlot)))) continue;
                    layout.put(kit.roles().get(index), inventorySlot);
                    usedSlots.add(inventorySlot);
                    break;
                }
            }
            if (layout.isEmpty()) {
                Network.sync(p, false, "No loadout gear found to save. Existing layout preserved.");
                return;
            }
            Map<String, Integer> existing = db.inventoryLayout(p.m_20148_(), slot);
            db.inventoryLayout(p.m_20148_(), slot, InventoryLayout.merge(existing, layout));
            Network.sync(p, false, "Inventory layout saved for loadout " + (slot + 1) + ".");
        } catch (IllegalStateException | IllegalArgumentException error) {
            Network.sync(p, false, "Cannot save inventory layout: " + error.getMessage());
        }
    }

    /**
     * Match on the item itself, then on gun id for guns and ammo id for ammo, so two different
     * guns sharing one item type are told apart.
     */
    private static boolean layoutMatches(ItemStack expected, ItemStack actual) {
        if (actual.m_41619_() || expected.m_41720_() != actual.m_41720_()) return false;
        if (expected.m_41720_() instanceof IGun gun)
            return gun.getGunId(expected).equals(gun.getGunId(actual));
        if (expected.m_41720_() instanceof IAmmo ammo)
            return ammo.getAmmoId(expected).equals(ammo.getAmmoId(actual));
        return true;
    }

    /**
     * An empty map clears the stored layout, so the next deployment falls back to the default
     * placement from InventoryLayout.plan.
     */
    public void resetInventoryLayout(ServerPlayer p, int slot) {
        if (slot < 0 || slot > 2) return;
        db.inventoryLayout(p.m_20148_(), slot, Map.of());
        Network.sync(p, false, "Inventory layout reset for loadout " + (slot + 1)
                + "; applies on next deployment.");
    }

    private int discordCommand(ServerPlayer sender, String action) {
        DiscordLinkResult result = discord == null
                ? DiscordLinkResult.failure("Discord linking is unavailable.")
                : discord.linkCommand(sender.m_20148_(), action);
        // Only results carrying a code are offered to Network.copyDiscordCode; whether it
        // succeeded is passed to serverMessage to pick the chat text.
        result.serverMessage(result.hasCode() && Network.copyDiscordCode(sender, result)).ifPresent(sender::m_213846_);
        return result.error() ? 0 : 1;
    }

    /**
     * /warfare opens the client screen; the player subcommands follow. The admin subtree is gated
     * by requires with level 2. Location and map edits issued by an editor are routed into that
     * map's editor data rather than the live arena.
     */
    private void commands(RegisterCommandsEvent event) {
        var command = Commands.m_82127_("warfare")
                .then(BotVehicleCrew.commands())
                .executes(c -> { Network.sync(c.getSource().m_81375_(), true); return 1; })
                .then(Commands.m_82127_("vote")
                        .executes(c -> { c.getSource().m_288197_(() -> Messages.warning(mapBallot == null
                                ? "Map voting is closed."
                                : "Vote with /warfare vote <map_id>. Options: " + String.join(", ", mapBallot.options())), false); return 1; })
                        .then(Commands.m_82129_("map", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(mapBallot == null
                                        ? java.util.List.of()
                                        : mapBallot.options(), b))
                                .executes(c -> { vote(c.getSource().m_81375_(), StringArgumentType.getString(c, "map")); return 1; })))
                .then(Commands.m_82127_("discord")
                        .executes(c -> discordCommand(c.getSource().m_81375_(), "status"))
                        .then(Commands.m_82127_("link")
                                .executes(c -> discordCommand(c.getSource().m_81375_(), "link")))
                        .then(Commands.m_82127_("unlink")
                                .executes(c -> discordCommand(c.getSource().m_81375_(), "unlink")))
                        .then(Commands.m_82127_("status")
                                .executes(c -> discordCommand(c.getSource().m_81375_(), "status"))))
                .then(Commands.m_82127_("play")
                        .executes(c -> { play(c.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("layout")
                        .then(Commands.m_82127_("save")
                                .executes(c -> {
                                    var player = c.getSource().m_81375_();
                                    saveInventoryLayout(player, db.profile(player.m_20148_()).selected());
                                    return 1;
                                }))
                        .then(Commands.m_82127_("reset")
                                .executes(c -> {
                                    var player = c.getSource().m_81375_();
                                    resetInventoryLayout(player, db.profile(player.m_20148_()).selected());
                                    return 1;
                                })))
                .then(Commands.m_82127_("chat")
                        .executes(c -> chatCommand(c.getSource().m_81375_(), "toggle"))
                        .then(Commands.m_82127_("global")
                                .executes(c -> chatCommand(c.getSource().m_81375_(), "global")))
                        .then(Commands.m_82127_("team")
                                .executes(c -> chatCommand(c.getSource().m_81375_(), "team"))))
                .then(Commands.m_82127_("leave")
                        .executes(c -> { leave(c.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("party")
                        .then(Commands.m_82127_("invite")
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .executes(c -> party(c.getSource().m_81375_(), "invite", StringArgumentType.getString(c, "player")))))
                        .then(Commands.m_82127_("accept")
                                .executes(c -> party(c.getSource().m_81375_(), "accept", "")))
                        .then(Commands.m_82127_("leave")
                                .executes(c -> party(c.getSource().m_81375_(), "leave", ""))))
                .then(Commands.m_82127_("admin")
                        .requires(s -> s.m_6761_(2))
                        .executes(c -> { requestAdmin(c.getSource().m_81375_(), new Network.AdminRequest(0, 0, "")); return 1; })
                        .then(Commands.m_82127_("menu")
                                .executes(c -> { requestAdmin(c.getSource().m_81375_(), new Network.AdminRequest(0, 0, "")); return 1; }))
                        .then(vehicles.commands())
                        .then(mortars.commands())
                        .then(Commands.m_82127_("spawn")
                                .then(Commands.m_82129_("team", StringArgumentType.word())
                                        .suggests((c, b) -> { b.suggest("russia"); b.suggest("ukraine"); return b.buildFuture(); })
                                        .executes(c -> {
                                            var p = c.getSource().m_81375_();
                                            String t = StringArgumentType.getString(c, "team");
                                            // Only the two literal suggestions are accepted;
                                            // russia maps to team 0 and ukraine to team 1.
                                            if (!t.equals("russia") && !t.equals("ukraine")) return 0;
                                            if (editing(p)) {
                                                var payload = new JsonObject();
                                                payload.addProperty("operation", "spawn-save");
                                                payload.addProperty("team", t.equals("russia") ? 0 : 1);
                                                payload.addProperty("x", p.m_20185_());
                                                payload.addProperty("y", p.m_20186_());
                                                payload.addProperty("z", p.m_20189_());
                                                editorArenaEdit(payload, p);
                                                return 1;
                                            }
                                            // Live spawn edits apply only with no match running,
                                            // no reload underway and the player in level
                                            // m_129783_, and are persisted immediately through
                                            // Arena.save.
                                            if (endTime == 0L && !worldCycle.busy() && p.m_9236_() == server.m_129783_()) {
                                                spawns[t.equals("russia") ? 0 : 1] = p.m_20182_();
                                                Arena.save(this, server);
                                                return 1;
                                            }
                                            return 0;
                                        })))
                        .then(Commands.m_82127_("zone")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> {
                                            var p = c.getSource().m_81375_();
                                            if (editing(p)) {
                                                var payload = new JsonObject();
                                                payload.addProperty("operation", "zone-save");
                                                payload.addProperty("name", StringArgumentType.getString(c, "name"));
                                                payload.addProperty("x", p.m_20185_());
                                                payload.addProperty("y", p.m_20186_());
                                                payload.addProperty("z", p.m_20189_());
                                                editorArenaEdit(payload, p);
                                                return 1;
                                            }
                                            if (endTime == 0L && !worldCycle.busy() && p.m_9236_() == server.m_129783_()) {
                                                String name = StringArgumentType.getString(c, "name");
                                                // The zone cap only blocks new names; existing zones may still be moved.
                                                if (name.length() > 64 || zones.size() >= 64 && zones.stream().noneMatch(z -> z.name.equals(name)))
                                                    return 0;
                                                // Re-using a name moves that zone: the old entry is
                                                // removed and a new one appended with default radius
                                                // and cleared progress.
                                                zones.removeIf(z -> z.name.equals(name));
                                                zones.add(new Zone(name, p.m_20182_()));
                                                objectiveZoneCache = null;
                                                Arena.save(this, server);
                                                return 1;
                                            }
                                            return 0;
                                        })))
                .then(Commands.m_82127_("testbots")
                        .executes(c -> testBots(c.getSource(), 15))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(15, 120))
                                .executes(c -> testBots(c.getSource(), IntegerArgumentType.getInteger(c, "seconds")))))
                .then(Commands.m_82127_("validaterouting")
                        .executes(c -> {
                            try {
                                BotNavigationDiagnostics.validate(server.m_129783_());
                                c.getSource().m_288197_(() -> Messages.info("Soldier routed around a corner, across offset and long railed/waterlogged slab bridges, and resumed from a raised midpoint."), false);
                                return 1;
                            } catch (IllegalStateException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("validateclearance")
                        .executes(c -> {
                            try {
                                SoldierClearanceDiagnostics.validate(server.m_129783_());
                                c.getSource().m_288197_(() -> Messages.info("Soldier successfully routed through a two-block-high corridor."), false);
                                return 1;
                            } catch (IllegalStateException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("botstatus")
                        .executes(c -> {
                            c.getSource().m_288197_(() -> Messages.info(bots.diagnostics()), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("validatehitboxes")
                        .executes(c -> {
                            try {
                                var players = new ArrayList<>(bots.living());
                                server.m_6846_().m_11314_().stream()
                                        .filter(this::deployed).forEach(players::add);
                                int checks = HitboxDiagnostics.validate(players);
                                c.getSource().m_288197_(() -> Messages.success(
                                        "Validated " + checks + " live TacZ chest/head intersections at 8, 128 and 384 blocks."), false);
                                return 1;
                            } catch (IllegalStateException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("validategear")
                        .executes(c -> {
                            try {
                                int checks = Gear.validateCatalog();
                                c.getSource().m_288197_(() -> Messages.success(
                                        "Validated " + checks + " weapon/attachment combinations."), false);
                                return 1;
                            } catch (IllegalStateException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("bots")
                        .executes(c -> {
                            c.getSource().m_288197_(() -> Messages.info("Bot limits: " + teamName(0) + " " + bots.count(0)
                                    + ", " + teamName(1) + " " + bots.count(1)), false);
                            return 1;
                        })
                        .then(Commands.m_82129_("per_team", IntegerArgumentType.integer(0, MatchPopulation.TEAM))
                                .executes(c -> botCommand(c.getSource(), -1, IntegerArgumentType.getInteger(c, "per_team"))))
                        .then(Commands.m_82127_("russia")
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(0, MatchPopulation.TEAM))
                                        .executes(c -> botCommand(c.getSource(), 0, IntegerArgumentType.getInteger(c, "count")))))
                        .then(Commands.m_82127_("ukraine")
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(0, MatchPopulation.TEAM))
                                        .executes(c -> botCommand(c.getSource(), 1, IntegerArgumentType.getInteger(c, "count"))))))
                .then(Commands.m_82127_("restart")
                        .executes(c -> {
                            try {
                                restartMatch();
                                c.getSource().m_288197_(() -> Messages.info("Match restart queued; restoring saved battlefield."), true);
                                return 1;
                            } catch (IllegalArgumentException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("duration")
                        .executes(c -> {
                            c.getSource().m_288197_(() -> Messages.info("Next match duration: " + matchMinutes + " minutes"), false);
                            return matchMinutes;
                        })
                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 24 * 60))
                                .executes(c -> {
                                    setMatchMinutes(IntegerArgumentType.getInteger(c, "minutes"));
                                    c.getSource().m_288197_(() -> Messages.success("Match duration saved: "
                                            + matchMinutes + " minutes; applies to the next match."), true);
                                    return 1;
                                })))
                .then(Commands.m_82127_("maps")
                        .executes(c -> {
                            c.getSource().m_288197_(() -> Messages.info("Current map: " + battlefields.active
                                    + "; voting " + battlefields.voting + "; maps: "
                                    + String.join(", ", battlefields.maps.keySet())), false);
                            return 1;
                        })
                        .then(Commands.m_82127_("teams")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("team0", StringArgumentType.string())
                                                .then(Commands.m_82129_("team1", StringArgumentType.greedyString())
                                                        .executes(c -> {
                                                            // Full names are sent; mapEdit keeps the stored
                                                            // short names when short0 and short1 are absent.
                                                            var payload = new com.google.gson.JsonObject();
                                                            payload.addProperty("operation", "map-team-names");
                                                            payload.addProperty("id", StringArgumentType.getString(c, "id"));
                                                            payload.addProperty("team0", StringArgumentType.getString(c, "team0"));
                                                            payload.addProperty("team1", StringArgumentType.getString(c, "team1"));
                                                            try {
                                                                mapEdit(payload, c.getSource().m_230896_());
                                                                c.getSource().m_288197_(() -> Messages.success("Map team names saved"), false);
                                                                return 1;
                                                            } catch (Exception ex) {
                                                                c.getSource().m_81352_(Messages.warning(ex.getMessage()));
                                                                return 0;
                                                            }
                                                        })))))
                        .then(Commands.m_82127_("teamshort")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("short0", StringArgumentType.word())
                                                .then(Commands.m_82129_("short1", StringArgumentType.word())
                                                        .executes(c -> {
                                                            // Current full names are re-sent unchanged, so only
                                                            // the short names change.
                                                            var id = StringArgumentType.getString(c, "id");
                                                            try {
                                                                var current = battlefields.teamNames(id);
                                                                var payload = new com.google.gson.JsonObject();
                                                                payload.addProperty("operation", "map-team-names");
                                                                payload.addProperty("id", id);
                                                                payload.addProperty("team0", current.team0());
                                                                payload.addProperty("team1", current.team1());
                                                                payload.addProperty("short0", StringArgumentType.getString(c, "short0"));
                                                                payload.addProperty("short1", StringArgumentType.getString(c, "short1"));
                                                                mapEdit(payload, c.getSource().m_230896_());
                                                                c.getSource().m_288197_(() -> Messages.success("Map short team names saved"), false);
                                                                return 1;
                                                            } catch (Exception ex) {
                                                                c.getSource().m_81352_(Messages.warning(ex.getMessage()));
                                                                return 0;
                                                            }
                                                        })))))
                        .then(Commands.m_82127_("create")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(c -> editorCommand(c.getSource(), "map-create",
                                                        StringArgumentType.getString(c, "id"),
                                                        StringArgumentType.getString(c, "name"))))))
                        .then(Commands.m_82127_("edit")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(c -> editorCommand(c.getSource(), "map-load",
                                                StringArgumentType.getString(c, "id"), null))))
                        .then(Commands.m_82127_("exit")
                                .executes(c -> editorCommand(c.getSource(), "map-edit-exit", "default", null)))
                        .then(Commands.m_82127_("saveeditor")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(c -> editorCommand(c.getSource(), "map-editor-save",
                                                StringArgumentType.getString(c, "id"), null))))
                        .then(Commands.m_82127_("load")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(c -> mapCommand(c.getSource(), "map-load", StringArgumentType.getString(c, "id"), null))))
                        .then(Commands.m_82127_("save")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(c -> mapCommand(c.getSource(), "map-save",
                                                        StringArgumentType.getString(c, "id"),
                                                        StringArgumentType.getString(c, "name"))))))
                        .then(Commands.m_82127_("voting")
                                .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                        .executes(c -> {
                                            // This builds a full "map-settings" payload from the
                                            // active map's stored id, name and enabled flag,
                                            // changing only voting.
                                            var active = battlefields.maps.get(battlefields.active);
                                            if (active == null) { c.getSource().m_81352_(Messages.error("Unknown map")); return 0; }
                                            var payload = new com.google.gson.JsonObject();
                                            payload.addProperty("operation", "map-settings");
                                            payload.addProperty("id", active.id());
                                            payload.addProperty("name", active.name());
                                            payload.addProperty("enabled", active.enabled());
                                            payload.addProperty("voting", BoolArgumentType.getBool(c, "enabled"));
                                            try {
                                                mapEdit(payload);
                                                c.getSource().m_288197_(() -> Messages.success("Map voting settings saved"), true);
                                                return 1;
                                            } catch (Exception ex) {
                                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                                return 0;
                                            }
                                        }))))
                .then(Commands.m_82127_("savebackup")
                        .executes(c -> {
                            try {
                                queueBackup(c.getSource());
                                c.getSource().m_288197_(() -> Messages.info("Regeneration backup queued. Completion will be reported."), false);
                                return 1;
                            } catch (IllegalArgumentException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("reloadworld")
                        .executes(c -> {
                            // A map vote, queued or running backup blocks the reload. A running
                            // match is finished without queueing another round before the world
                            // cycle reloads.
                            if (mapBallot != null || backupQueued || backupSaving) {
                                c.getSource().m_81352_(Messages.error("Wait for the regeneration backup to finish"));
                                return 0;
                            }
                            if (active()) finish(true, false);
                            matchPrepared = false;
                            worldCycle.begin();
                            return 1;
                        }))
                .then(Commands.m_82127_("end")
                        .executes(c -> { finish(); return 1; })));
        event.getDispatcher().register(command);
        event.getDispatcher().register(LobbyCommand.command(this::returnToLobby));
    }

	/**
	 * Web-originated edits carry no sender, so the operator check inside adminEdit is skipped for
	 * them.
	 */
	private CompletableFuture<Map<String, Object>> adminEdit(JsonObject object) {
		return adminEdit(object, null);
	}

	/**
	 * Executes on the server thread. An in-game sender's connection and permission are checked
	 * again, restarts block everything except server-restart, and operations are dispatched by
	 * name in order. Anything not handled earlier is a live arena edit, which rolls back zones and
	 * spawns if saving fails and then republishes terrain bounds.
	 */
	private CompletableFuture<Map<String, Object>> adminEdit(JsonObject object,
			ServerPlayer sender) {
		var future = new CompletableFuture<Map<String, Object>>();
		server.execute(() -> {
			if (future.isCancelled())
				return;
			try {
				if (sender != null && (sender.f_8906_ == null || !sender.f_8906_
						.m_6198_() ||
						server.m_6846_().m_11259_(sender.m_20148_()) != sender || !sender.m_20310_(2)))
					throw new IllegalArgumentException("Operator permission required");
				var operation = object.get("operation").getAsString();
				if ((serverRestartPreparing || serverRestartAt != 0) &&
						!operation.equals("server-restart"))
					throw new IllegalArgumentException("Minecraft server is restarting");
				// Any operation that can change map, arena, emplacement or template data marks map
				// metadata stale before running.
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
					if (target != null && !operation.equals("user-kick"))
						Network.sync(
								target, false, "Profile updated by administrator.");
					publishAdmin();
					future.complete(Map.of("ok", true));
					return;
				}
				// Arena edits aimed at an editor map are written to that map's files and finish
				// here; only edits for the live arena continue below.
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
					if (active() && operation.equals("spawn-save"))
						throw new IllegalArgumentException(
								"Team spawn edits are available between matches");
					// Snapshots for rollback: if validation or Arena.save throws, zones and spawns
					// are restored exactly and the exception propagates.
					var savedZones = new ArrayList<Zone>(zones);
					var savedSpawns = spawns.clone();
					try {
						if (operation.equals("zone-delete")) {
							var removed = object.get("name").getAsString();
							if (!zones.removeIf((zone) -> zone.name.equals(removed)))
								throw new IllegalArgumentException("Unknown zone");
						} else {
							var x = object.get("x").getAsDouble();
							var y = object.get("y").getAsDouble();
							var z = object.get("z").getAsDouble();
							// Rejects non-finite coordinates, horizontal values past 29999984 and
							// heights outside the overworld's vertical limits as given by the two
							// level calls.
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
								// original names the zone being edited. It is removed first so a
								// rename or move frees its own name for the duplicate check, and a
								// non-empty original that no longer exists is reported as stale.
								var original =
										object.has("original") ? object.get("original").getAsString() : "";
								var existing =
										zones.stream().filter((zone) -> zone.name.equals(original)).findFirst()
												.orElse(null);
								if (!original.isEmpty() &&
										!zones.removeIf((zone) -> zone.name.equals(original)))
									throw new IllegalArgumentException(
											"Zone no longer exists; refresh");
								if (zones.size() >= 64 ||
										zones.stream().anyMatch((zone) -> zone.name.equals(name)))
									throw new IllegalArgumentException(
											"Duplicate name or maximum 64 zones");
								var zone = new Zone(name, position);
								// The radius comes from the request or else the previous value, 12
								// for a new zone; an edited zone keeps its owner and progress.
								zone.radius =
										ZoneSize.read(object, existing == null ? 12 : existing.radius);
								if (existing != null) {
									zone.owner = existing.owner;
									zone.progress = existing.progress;
								}
								// An edited zone goes back at its old index from the snapshot, so
								// zone order stays stable.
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
				objectiveZoneCache = null;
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
				// Null dereferences from absent JSON fields are reported as a missing field
				// instead of a bare NullPointerException.
				future.completeExceptionally(e instanceof NullPointerException
						? new IllegalArgumentException("Missing required field") : e);
			}
		});
		return future;
	}

	/**
	 * Ignores requests without a live server, connection or current player entry. Non-operators
	 * get an error snapshot. Edits (kind 2) are throttled to one per 4 ticks and other requests to
	 * one per 10; a throttled kind 0 still gets a snapshot reply. Edits are parsed and run through
	 * adminEdit.
	 */
	public void requestAdmin(ServerPlayer player, Network.AdminRequest request) {
		if (server == null || player.f_8906_ == null || !player.f_8906_.m_6198_() ||
				server.m_6846_().m_11259_(player.m_20148_()) != player)
			return;
		if (!player.m_20310_(2)) {
			Network.adminSnapshot(player, new Network.AdminSnapshot(request.id(), false, false, false,
					"", "Operator permission required"));
			return;
		}
		var limits = request.kind() == 2 ? nativeAdminEdits : nativeAdminRequests;
		var now = server.m_129921_();
		if (now - limits.getOrDefault(player, -4611686018427387904L) < (request.kind() == 2 ? 4 : 10)) {
			if (request.kind() == 2)
				replyAdmin(player, request.id(), false, false, "Wait briefly before the next edit");
			else if (request.kind() == 0)
				replyAdmin(player, request.id(), true, true, "");
			return;
		}
		limits.put(player, now);
		if (request.kind() != 2) {
			replyAdmin(player, request.id(), request.kind() == 0, true, "");
			Network.adminTerrain(player);
			return;
		}
		try {
			var body = AdminProtocol.edit(request.body());
			// The future may complete on another thread, so the reply is moved back to the server
			// thread and dropped if the player has gone.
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
	 * The reply is the web state without mapConfigurations. A player in the editor gets team
	 * names, zones, spawns, mortars and vehicle spawns of the map being edited instead. Errors are
	 * cut to 256 characters, and a snapshot rejected by AdminProtocol becomes an error reply.
	 */
	private void replyAdmin(ServerPlayer player, int id, boolean terrain, boolean snapshot,
			String error) {
		if (!player.m_20310_(2)) {
			Network.adminSnapshot(player, new Network.AdminSnapshot(id, false, false, false, "",
					"Operator permission required"));
			return;
		}
		var object = JsonParser.parseString(adminWeb.stateJson()).getAsJsonObject();
		object.remove("mapConfigurations");
		var json = object.toString();
		String editing = mapEditor.map(player);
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
			AdminProtocol.snapshot(json);
			Network.adminSnapshot(player, new Network.AdminSnapshot(id, terrain, true, snapshot, json,
					error.length() > 256 ? error.substring(0, 256) : error));
		} catch (IllegalArgumentException e) {
			Network.adminSnapshot(player,
					new Network.AdminSnapshot(id, false, true, false, "", e.getMessage()));
		}
	}

	/**
	 * Only a running match can be paused, so this is false between matches whatever MatchPause
	 * holds.
	 */
	public boolean paused() {
		return active() && matchPause.paused();
	}

	/**
	 * Requires a running match and an idle world; asking for the current state is a no-op. Pausing
	 * records the game time and freezes bots. Resuming extends endTime by the paused wall time and
	 * shifts bot timers and botCheckTick by the paused game ticks.
	 */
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
			// Example: paused at game time 1000 and resumed at 1600 shifts tick timers by 600; the
			// max guards against a clock that went backwards.
			var elapsedTicks = Math.max(0, gameTick - pausedGameTick);
			// Shift tick-based timers by the game ticks spent paused.
			bots.resumeTimers(elapsedTicks);
			if (botCheckTick != 0)
				botCheckTick += elapsedTicks;
		}
		publishAdmin();
		for (var player : server.m_6846_().m_11314_())
			Network.sync(player, false, requested ? "Match paused" : "Match resumed");
	}

	/**
	 * The new length is saved before it is applied and takes effect at the next startMatch; the
	 * running match keeps its endTime.
	 */
	private void setMatchMinutes(int minutes) {
		MatchSettings.save(server.m_129843_(LevelResource.f_78182_), minutes);
		matchMinutes = minutes;
		publishAdmin();
		for (var player : server.m_6846_().m_11314_())
			Network.sync(player, false);
	}

	/**
	 * Editor commands send start false, so map-load opens the editor instead of reloading the live
	 * battlefield; the command source's player, if any, becomes the actor.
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

	/**
	 * Map commands run with no actor, so map-load here takes the live reload path.
	 */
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
	 * Applies published map settings, then reloads zones and spawns from the arena files; an
	 * IOException is rethrown as IllegalStateException.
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
	 * Handles only zone, spawn, mortar, emplacement and vehicle operations. The target map is the
	 * sender's editor map unless the request names one. Without a map it returns false so the
	 * caller edits the live arena; an unknown map id throws.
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

	/**
	 * The edited rules are saved before activation, so a failed write leaves the old rules active.
	 * The database progression cache is then invalidated and every player is told their existing
	 * unlocks remain.
	 */
	private void progressionEdit(JsonObject object) {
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

	/**
	 * Both armor sets are validated through Gear.armor before saving; any exception there stops
	 * the preset from being written.
	 */
	private void gearPresetEdit(JsonObject object) {
		var operation = object.get("operation").getAsString();
		var id = object.get("id").getAsString();
		try {
			if (operation.equals("gear-preset-delete"))
				battlefields.gear.deletePreset(id);
			else if (operation.equals("gear-preset-save")) {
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

    private void mapEdit(JsonObject request) {
        mapEdit(request, null);
    }

    /**
     * Region, skin, gear, environment, team name, delete, editor exit, editor save, create and
     * editor-load operations run even during reloads. The remaining operations (map-settings, live
     * map-save, map-load) require an idle world cycle and no backup.
     */
    private void mapEdit(JsonObject request, ServerPlayer actor) {
        String operation = request.get("operation").getAsString();
        invalidateMapMetadata();
        if (operation.equals("map-region-save") || operation.equals("map-region-delete")) {
            String id = request.get("id").getAsString();
            // Regions can be managed only from inside the editor of that same map, because the
            // selection is read from the actor through WorldEditRegions.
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
            // The active match picks up region changes at once; edits to other maps wait until
            // they are selected.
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
            // Every preset id in either team's list must exist, and its helmet and vest sets must
            // pass Gear.armor, before the assignment is saved.
            for (var team : gear.presetIds()) for (String presetId : team) {
                var preset = battlefields.gear.presets().stream()
                        .filter(candidate -> candidate.get("id").equals(presetId)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown gear preset"));
                Gear.armor((Integer) preset.get("helmetSet"), true);
                Gear.armor((Integer) preset.get("vestSet"), false);
            }
            try { battlefields.gear.assign(id, gear); }
            catch (java.io.IOException exception) { throw new IllegalStateException("Cannot save issued gear assignments", exception); }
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
            // Deletion is refused while anything could be using the map: reload, vote, backup,
            // upload, a loaded editor, or any online player whose editor tag names this id.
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
        // Inside the editor, map-save saves the editor copy and only for the map being edited, not
        // while that same map is loading as the live battlefield.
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
        // With start false, map-load opens the editor. A web request may name a player, who must
        // be online and pass the level 2 check, to be moved into it.
        if (operation.equals("map-load") && request.has("start") && !adminBoolean(request, "start")) {
            String id = request.get("id").getAsString();
            if (!battlefields.maps.containsKey(id)) throw new IllegalArgumentException("Unknown map");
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
        if (worldCycle.busy() || backupQueued || backupSaving) {
            throw new IllegalArgumentException("Wait for map voting, reload or backup to finish");
        }
        String id = request.get("id").getAsString();
        switch (operation) {
            case "map-settings" -> {
                battlefields.configure(id, request.get("name").getAsString(),
                        adminBoolean(request, "enabled"), adminBoolean(request, "voting"));
                publishAdmin();
            }
            case "map-save" -> {
                Battlefields.validId(id);
                // The MapInfo is built and discarded, so any exception its constructor raises for
                // the id or name aborts before the backup is queued.
                new Battlefields.MapInfo(id, request.get("name").getAsString(), true);
                // New ids are refused at 32 stored maps; an existing id can be overwritten only
                // while it is the active map.
                if (!battlefields.maps.containsKey(id) && battlefields.maps.size() >= 32) {
                    throw new IllegalArgumentException("Maximum 32 maps");
                }
                if (battlefields.maps.containsKey(id) && !battlefields.active.equals(id)) {
                    throw new IllegalArgumentException("Load that map before overwriting it; use a new ID");
                }
                if (!Battlefields.arenaReady(Battlefields.configuration(
                        server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_), "arena.json"))) {
                    throw new IllegalArgumentException("Configure team spawns and a capture zone first");
                }
                // The live save goes through the regular backup queue. saveBackup sees backupMapId
                // and stores the template under this map rather than as the generic template.
                queueBackup(server.m_129893_());
                backupMapId = id; backupMapName = request.get("name").getAsString();
            }
            // Finishes any match without queueing another round, selects the map and reloads. With
            // start true (or absent) the players who were enrolled are queued to redeploy and a
            // round is queued. A selection failure is reported to the world cycle and rethrown.
            case "map-load" -> {
                boolean enter = !request.has("start") || adminBoolean(request, "start");
                if (!battlefields.ready(id) || !battlefields.maps.containsKey(id)) {
                    throw new IllegalArgumentException("Map is not ready; save its template and configure the arena first");
                }
                LinkedHashSet<UUID> participants = new LinkedHashSet<>(playing);
                if (active()) finish(false);
                worldCycle.holdForVote();
                try {
                    selectBattlefield(id);
                    pendingDeployment.clear();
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

    /**
     * Only JSON booleans pass; strings such as "true" and numbers are rejected with the field name
     * in the message.
     */
    private static boolean adminBoolean(JsonObject request, String field) {
        JsonElement value = request.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException(field + " must be true or false");
        }
        return value.getAsBoolean();
    }

    /**
     * Switches the active map and reloads zones and spawns from its arena; stale metadata and
     * terrain are invalidated so the next publish rebuilds them.
     */
    private void selectBattlefield(String id) {
        battlefields.select(id);
        invalidateMapMetadata();
        adminWeb.invalidateTerrain();
        zones.clear();
        Arrays.fill(spawns, null);
        Arena.load(this, server);
        refreshTerrainBounds();
    }

    /**
     * Editors cannot vote, and repeat requests within 500 ms are dropped silently. A rejected vote
     * means the ballot is closed or the id is not among its options.
     */
    public void vote(ServerPlayer player, String mapId) {
        if (editing(player)) { player.m_213846_(Messages.warning("Exit editor mode to vote.")); return; }
        long now = System.currentTimeMillis();
        long previous = voteRequests.getOrDefault(player.m_20148_(), 0L);
        if (now - previous < 500L) return;          // Rate-limit vote requests per player.
        voteRequests.put(player.m_20148_(), now);
        if (mapBallot == null || !mapBallot.vote(player.m_20148_(), mapId, System.currentTimeMillis())) {
            player.m_213846_(Messages.warning("Map voting is closed or that map is unavailable."));
            return;
        }
        player.m_213846_(Messages.success("Vote saved: " + battlefields.maps.get(mapId).name()));
        publishVotes(); publishAdmin();
    }

    /**
     * Each player gets the ballot with per-map counts and their own choice; editors always receive
     * a closed, empty ballot.
     */
    private void publishVotes() {
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            List<Network.VoteMap> options = mapBallot == null ? List.of() : mapBallot.options().stream()
                    .map(id -> new Network.VoteMap(id, battlefields.maps.get(id).name(), mapBallot.count(id))).toList();
            if (editing(player)) {
                Network.mapVoteState(player, new Network.MapVoteState(false, 0, List.of(), ""));
                continue;
            }
            Network.mapVoteState(player, new Network.MapVoteState(mapBallot != null,
                    mapBallot == null ? 0 : mapBallot.remaining(System.currentTimeMillis()), options,
                    mapBallot == null ? "" : mapBallot.selected(player.m_20148_())));
        }
    }

    /**
     * Runs every 20 ticks only while an automatic start is waiting. AutomaticMatchStart picks a
     * map from the eligible list and the busy flags, or returns null to wait; a pick is selected,
     * a round queued and a reload started.
     */
    private void tickAutomaticMatchStart() {
        if (!automaticMatchStart.waiting()) return;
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

    /**
     * When the ballot's time runs out it is cleared before loading, so a failing load cannot be
     * retried every tick; the failure keeps players in the lobby through votingFailed.
     */
    private void tickMapVote() {
        if (mapBallot == null || mapBallot.remaining(System.currentTimeMillis()) > 0) return;
        String winner = mapBallot.winner(ThreadLocalRandom.current());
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

    /**
     * Counts are persisted before they are applied; clearing scoreRowsTick forces scoreboards to
     * show the new roster.
     */
    private void setBotCounts(int russia, int ukraine) {
        if (worldCycle.busy()) throw new IllegalArgumentException("Wait for battlefield reload or voting before changing bot limits");
        var counts = new BotSettings.Counts(russia, ukraine);
        BotSettings.save(server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_), counts);
        bots.counts(counts); scoreRowsTick = Long.MIN_VALUE; publishAdmin();
    }

    private int botCommand(CommandSourceStack source, int team, int count) {
        try {
            // Only the named team's count changes: team 0 sets russia, team 1 sets ukraine, and any
            // other value sets both to count.
            setBotCounts(team == 1 ? bots.count(0) : count, team == 0 ? bots.count(1) : count);
            source.m_288197_(() -> Messages.info("Bot limits: " + teamName(0) + " " + bots.count(0)
                    + ", " + teamName(1) + " " + bots.count(1)), true);
            return 1;
        } catch (RuntimeException exception) {
            source.m_81352_(Messages.error(exception.getMessage())); return 0;
        }
    }

    /**
     * Needs an idle world, a saved template and a valid arena. A running match is finished with a
     * queued round; otherwise the deployment queue is emptied and a reload with a queued round
     * starts.
     */
    private void restartMatch() {
        if (worldCycle.busy() || backupQueued || backupSaving) {
            throw new IllegalArgumentException("Wait for battlefield reload, voting or backup to finish");
        }
        if (!hasTemplate()) throw new IllegalArgumentException("Save a battlefield backup before restarting a match");
        if (spawns[0] == null || spawns[1] == null || zones.isEmpty()
                || spawns[0].m_82557_(spawns[1]) < 64 * 64) {
            throw new IllegalArgumentException("Arena needs two spawns 64 blocks apart and a capture zone");
        }
        if (active()) finish(true, false);
        else { matchPrepared = false; nextRoundQueued = true; pendingDeployment.clear(); worldCycle.begin(); }
        publishAdmin();
    }

    /**
     * Two-phase: the request must carry confirmed true and no map work may be running. The
     * coordinator then prepares asynchronously, and the result is checked on the server thread.
     * Success schedules the stop five seconds later through serverRestartAt.
     */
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
        serverRestartPreparing = true;
        MinecraftServer owner = server;
        ServerRestart coordinator = serverRestart;
        coordinator.prepare().whenComplete((prepared, failure) -> owner.execute(() -> {
            // If the server stopped or was replaced while preparing, the prepared restart is
            // cancelled instead of firing against a dead server.
            if (server != owner) {
                coordinator.cancel();
                reply.completeExceptionally(new IllegalArgumentException("Server is stopping"));
                return;
            }
            serverRestartPreparing = false;
            if (failure != null) {
                reply.completeExceptionally(failure.getCause() == null ? failure : failure.getCause());
                return;
            }
            if (reply.isCancelled()) { coordinator.cancel(); return; }
            // Map work that began while preparing cancels the restart, so a reload or save is
            // never cut off.
            if (worldCycle.busy() || backupQueued || backupSaving || adminWeb.worldImportBusy()) {
                coordinator.cancel();
                reply.completeExceptionally(new IllegalArgumentException("Map work started; retry after it finishes"));
                return;
            }
            serverRestartAt = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(5L);
            owner.m_6846_().m_240416_(Messages.warning(
                    "Minecraft server restarting in five seconds. Please reconnect shortly."), false);
            reply.complete(Map.of("ok", true, "queued", true));
            publishAdmin();
        }));
    }

    /**
     * A match can start only after a battlefield template directory exists on disk.
     */
    private boolean hasTemplate() {
        return Files.isDirectory(Battlefields.template(server.m_129843_(
                net.minecraft.world.level.storage.LevelResource.f_78182_)));
    }

    /**
     * Called when a reload finishes. The battlefield counts as prepared only if a round,
     * deployment or bot check is waiting for it, so an idle reload never starts a match.
     */
    void battlefieldReady() {
        matchPrepared = nextRoundQueued || !pendingDeployment.isEmpty() || pendingBotCheck > 0;
    }

    /**
     * Called when a reload fails; every pending start path is dropped and the ballot closed, so
     * nothing retries against a broken battlefield.
     */
    void battlefieldFailed() {
        automaticMatchStart.cancel();
        matchPrepared = false; nextRoundQueued = false;
        pendingDeployment.clear(); pendingBotCheck = 0;
        mapBallot = null; publishVotes();
    }

    /**
     * An editor saves their editor template at once and no backup is queued. Otherwise the request
     * is remembered for saveBackup, which runs on the next tick; a second request while one is
     * pending or saving is refused.
     */
    private void queueBackup(CommandSourceStack backupRequester) {
        if (backupRequester.m_81373_() instanceof ServerPlayer player && editing(player)) {
            if (worldCycle.preparing() && mapEditor.map(player).equals(battlefields.active)) {
                throw new IllegalArgumentException("Wait until this map finishes loading");
            }
            mapEditor.save(mapEditor.map(player));
            invalidateMapMetadata();
            backupRequester.m_288197_(() -> Messages.success("Editor battlefield template saved"), true);
            publishAdmin();
            return;
        }
        if (worldCycle.busy() || backupQueued || backupSaving) {
            throw new IllegalArgumentException("Wait for battlefield reloading or the current backup to finish");
        }
        this.backupRequester = backupRequester;
        backupQueued = true;
        backupStatus = "Regeneration backup queued";
        publishAdmin();
    }

    /**
     * The world is saved first, then copied either into the named map's template store or as the
     * generic template. The finally block clears the busy flag and requester whatever happens, so
     * one failure does not block later backups.
     */
    private void saveBackup() {
        backupQueued = false;
        backupSaving = true;
        backupStatus = "Saving regeneration backup";
        publishAdmin();
        try {
            if (worldCycle.busy()) {
                throw new IllegalArgumentException("Wait for battlefield reloading to finish");
            }
            server.m_195514_(false, true, true);
            Path template;
            if (backupMapId != null) {
                battlefields.saveCurrent(backupMapId, backupMapName);
                template = Battlefields.templateStore(server.m_129843_(LevelResource.f_78182_), backupMapId)
                        .resolve("battlefield-template");
            } else {
                template = WorldCycleStore.captureTemplate(server.m_129843_(LevelResource.f_78182_));
            }
            invalidateMapMetadata();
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

    /**
     * intValueExact rejects any fractional part or value outside int range: 3.0 gives 3, while 3.5
     * or 3000000000 raise an error naming the field; a missing field fails the same way.
     */
    private static int adminInt(JsonObject object, String name) {
        try {
            return object.get(name).getAsBigDecimal().intValueExact();
        } catch (Exception e) {
            throw new IllegalArgumentException(name + " must be an integer");
        }
    }

    /**
     * Returns the cached configuration for the map, or empty zone, spawn, mortar and vehicle lists
     * when metadata is unavailable or the id is unknown.
     */
    Map<String, Object> editorMetadata(String id) {
        Object value = mapMetadata == null ? null : mapMetadata.snapshot().configurations().get(id);
        return value instanceof Map<?, ?> settings ? (Map<String, Object>) settings : Map.of(
                "zones", List.of(), "spawns", List.of(), "mortars", List.of(), "vehicleSpawns", List.of());
    }

    void invalidateMapMetadata() {
        if (mapMetadata != null) {
            mapMetadata.invalidate();
        }
    }

    /**
     * Assembles the whole admin view from live state and hands it to the admin web: players, bots
     * and vehicles, zones, spawns, users, restart and Discord status, timer, votes, map metadata,
     * gear, skins, bot counts and emplacements. It is called after almost every change and every
     * 20 ticks.
     */
    private void publishAdmin() {
        List<Battlefields.MapInfo> maps = List.copyOf(battlefields.maps.values());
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
        var zoneEntries = new ArrayList<Map<String, Object>>();
        for (var z : zones) {
            zoneEntries.add(Map.of("name", z.name, "x", z.pos.f_82479_, "y", z.pos.f_82480_,
                    "z", z.pos.f_82481_, "owner", z.owner,
                    "progress", z.progress,
                    "contested", z.russia > 0 && z.ukraine > 0, "radius", z.radius));
        }
        ArrayList<Map<String, Object>> spawnPoints = new ArrayList<>();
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
        // Map.of accepts at most ten pairs, so the first nine go there and the rest are added with
        // put.
        var snapshot = new LinkedHashMap<String, Object>(Map.of(
                "updated", System.currentTimeMillis(),
                "active", active(), "remaining", remaining(),
                "score", List.of(score[0], score[1]),
                "players", server.m_6846_().m_11309_(),
                "bots", bots.living().size(),
                "entities", entities, "zones", zoneEntries, "spawns", spawnPoints));
        var users = db.users();
        for (var user : users) user.put("online",
                server.m_6846_().m_11259_(UUID.fromString((String) user.get("id"))) != null);
        snapshot.put("users", users);
        snapshot.put("serverRestartAvailable", serverRestart != null && serverRestart.available());
        snapshot.put("serverRestartStatus", serverRestart == null
                ? "Dedicated server restart unavailable" : serverRestart.status());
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
        snapshot.put("teamCapacity", MatchPopulation.TEAM);
        // Per team: participating humans, the bot slots MatchPopulation allows beside them, and
        // the bots actually alive.
        snapshot.put("teamPopulation", List.of(
                Map.of("players", humanSlots(0),
                        "botSlots", MatchPopulation.bots(humanSlots(0), bots.count(0)),
                        "bots", bots.living().stream().filter(bot -> bots.team(bot) == 0).count()),
                Map.of("players", humanSlots(1),
                        "botSlots", MatchPopulation.bots(humanSlots(1), bots.count(1)),
                        "bots", bots.living().stream().filter(bot -> bots.team(bot) == 1).count())));
        var mortarPoints = mortars.adminPoints();
        snapshot.put("mortars", mortarPoints);
        snapshot.put("emplacements", mortarPoints);
        snapshot.put("vehicleSpawns", vehicles.adminPoints());
        snapshot.put("vehicleTypes", vehicles.adminTypes());
        snapshot.put("vehicleTypeLabels", vehicles.adminLabels());
        adminWeb.publish(snapshot);
    }

    /**
     * One row per player or bot. Bots report their bot level, players their profile level; only X
     * and Z are sent.
     */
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

    /**
     * Recomputes bounds from the X and Z of zones, set spawns, and overworld vehicle and mortar
     * points; clearing objectiveZoneCache makes arenaZones remerge emplacements.
     */
    void refreshTerrainBounds() {
        objectiveZoneCache = null;
        if (server == null) return;
        var points = new ArrayList<double[]>();
        for (var z : zones) points.add(new double[]{z.pos.f_82479_, z.pos.f_82481_});
        for (var p : spawns) if (p != null) points.add(new double[]{p.f_82479_, p.f_82481_});
        for (var spawn : vehicles.adminPoints()) {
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

    /**
     * Editors see the terrain of the map they are editing; everyone else sees the live
     * battlefield.
     */
    public Network.MapTerrain mapTerrain(ServerPlayer player) {
        if (editing(player)) return mapEditor.terrain(player);
        return mapTerrain();
    }

    /**
     * Deployed means taking part in the match and not waiting to respawn, so spectating dead
     * players are excluded.
     */
    public boolean deployed(ServerPlayer player) {
        return participating(player) && !respawns.waiting(player);
    }
    public boolean active() {
        return endTime != 0;
    }

    public int score(int team) {
        return score[team];
    }

    /**
     * The phase is chosen in order of precedence: VOTING, FAILED, RELOADING, then PAUSED or LIVE
     * during a match, else LOBBY. Discord gets the text with § codes stripped, plus squads and
     * player teams. The server MOTD is rewritten only when it changed.
     */
    private void updateMotd() {
        var map = battlefields.maps.get(battlefields.active);
        boolean voting = mapBallot != null;
        // During a vote the remaining time shown is the ballot's, not the match clock.
        String phase = voting ? "VOTING"
                : worldCycle.failed() ? "FAILED"
                : worldCycle.busy() ? "RELOADING"
                : active() ? paused() ? "PAUSED" : "LIVE" : "LOBBY";
        int remaining = voting ? mapBallot.remaining(System.currentTimeMillis()) : remaining();
        String motd = LiveMotd.format(map == null ? battlefields.active : map.name(), phase,
                remaining, score[0], score[1],
                server.m_6846_().m_11309_(), bots.rosterSize(), matchTeams);
        if (discord != null) {
            discord.minecraftStatus(motd.replaceAll("\u00a7.", ""));
            publishSquadVoice();
            var players = new LinkedHashMap<UUID, Integer>();
            for (var player : server.m_6846_().m_11314_()) {
                players.put(player.m_20148_(),
                        participating(player) ? teams.getOrDefault(player.m_20148_(), -1) : -1);
            }
            discord.minecraftPlayers(Map.copyOf(players), active() && !worldCycle.busy());
        }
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

    /**
     * Lists the player and their squadmates. A player outside any squad uses their own id as
     * leader, so only they appear; the list is capped at SquadRegistry.MEMBERS.
     */
    public List<String> squadNames(ServerPlayer player) {
        var leader = squads.getOrDefault(player.m_20148_(), player.m_20148_());
        return server.m_6846_().m_11314_().stream()
                .filter(other -> other == player || leader.equals(squads.get(other.m_20148_())))
                .map(other -> other.m_6302_()
                        + " [Lv " + db.profile(other.m_20148_()).level() + "]")
                .limit(SquadRegistry.MEMBERS)
                .toList();
    }

    public boolean liveBattlefield(Level level) {
        return server != null && level == server.m_129783_();
    }

    /**
     * True when the point falls inside any capture zone, emplacement zones included, as tested by
     * ObjectiveTerrain.contains with each zone's radius.
     */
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
    /**
     * Without emplacement zones this returns the live zones list itself. Otherwise it returns an
     * immutable merge, rebuilt when the emplacement list object changes or the total size no
     * longer matches.
     */
    List<Zone> arenaZones() {
        var emplacements = mortars.captureZones();
        if (emplacements.isEmpty()) return zones;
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
