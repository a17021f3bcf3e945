package dev.warfare;

import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side entry point for the warfare mode, holding match, team, squad, voice, zone and
 * loadout state; INSTANCE gives static helpers such as teamName access to it.
 */
@Mod("warfare")
public final class Warfare {

    public static Warfare INSTANCE;

    public Database db;

    private MinecraftServer server;
    MapRegions matchRegions = MapRegions.EMPTY;
    private final BoundsCountdown boundsCountdown = new BoundsCountdown();
    private final MatchChallengeTime challengeTime = new MatchChallengeTime();
    private final CombatFeedback combat = new CombatFeedback(this);
    private final Bots bots = new Bots(this);
    final Respawns respawns = new Respawns(this);
    private final AdminWeb adminWeb = new AdminWeb();
    private final VehicleSpawns vehicles = new VehicleSpawns();
    public final Mortars mortars = new Mortars();
    private final LiveWorldCycle worldCycle = new LiveWorldCycle(this);
    private boolean backupQueued, backupSaving, matchPrepared, nextRoundQueued;
    private final Map<UUID, Long> voteRequests = new HashMap<>();
    private TeamNames matchTeams = TeamNames.DEFAULT;
    private Battlefields battlefields;
    private MapBallot mapBallot;
    private final MatchPause matchPause = new MatchPause();
    private final Set<UUID> pendingDeployment = new LinkedHashSet<>();
    private int pendingBotCheck;
    private long botCheckTick;

    private final Map<UUID, Integer> teams = new HashMap<>();
    private final Set<UUID> playing = new HashSet<>(), teamChat = new HashSet<>();
    private final Map<UUID, UUID> voiceSessions = new HashMap<>();
    private final Map<UUID, UUID> squads = new HashMap<>();
    private SquadRegistry squadRegistry;
    private final Map<UUID, Long> squadRequests = new HashMap<>();
    private final Map<UUID, Map<UUID, Long>> damage = new HashMap<>();
    private final List<Zone> zones = new ArrayList<>();
    private int matchMinutes = 60;
    private DiscordBot discord;
    private long activeMatchMillis, endTime;
    private int ticks;
    private final int[] score = new int[2];
    private final MatchScores matchScores = new MatchScores();
    private long scoreRowsTick = Long.MIN_VALUE;
    /**
     * Keyed by the player object in a WeakHashMap, so entries go away once that object is no
     * longer referenced; squadRequests keys by UUID instead.
     */
    private final Map<ServerPlayer, Long> progressionRequests = new WeakHashMap<>();

    /**
     * A capture zone with a 12-block default radius; owner -1 means neutral, and startMatch and
     * resumeEmplacements put it back to that state.
     */
    static final class Zone {
        String name;
        Vec3 pos;
        double radius = 12.0;
        boolean scores = true;
        int progress;
        int owner = -1;
        int russia;
        int ukraine;

        Zone(String name, Vec3 pos) {
            this.name = name;
            this.pos = pos;
        }
    }

    private void tickVoice() {
        Map<UUID, VoiceRouting.Peer> peers = new HashMap<>();
        for (ServerPlayer p : onlinePlayers()) {
            SquadRegistry.Squad squad = squadRegistry == null ? null : squadRegistry.of(p.m_20148_());
            boolean inSquad = squad != null;
            // Radio state is reconciled only every 10 ticks, while peers are rebuilt on every
            // call.
            if (server.m_129921_() % 10 == 0) MilitaryRadio.reconcile(p, inSquad);
            String room = inLobby(p) ? "lobby"
                    : playing.contains(p.m_20148_()) && !editing(p) ? "match"
                    : "editor:" + p.m_9236_().m_46472_().m_135782_();
            boolean canSpeak = p.m_6084_() && !p.m_5833_()
                    && (inLobby(p) || deployed(p) || editing(p))
                    && p.f_8906_ != null && p.f_8906_.m_6198_();
            // The session id stays the same on every tick for as long as the player stays in
            // voiceSessions.
            UUID session = voiceSessions.computeIfAbsent(p.m_20148_(), id -> UUID.randomUUID());
            peers.put(p.m_20148_(), new VoiceRouting.Peer(p.m_20148_(), inSquad ? squad.id() : null, session, room,
                    p.m_9236_().m_46472_().m_135782_().toString(), inLobby(p), canSpeak,
                    inSquad && MilitaryRadio.has(p), p.m_20185_(), p.m_20188_(), p.m_20189_()));
        }
        // Drops sessions of players who are no longer online, so a player who rejoins gets a fresh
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
            int left = boundsCountdown.tick(p.m_20148_(), outOfBounds);
            if (left == 0) {
                // A second tick with false ends the countdown, so the kill branch does not run
                // again on the following tick for the same player.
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

    private void startMatch() {
        matchScores.clear();
        scoreRowsTick = Long.MIN_VALUE;
        matchPause.reset();
        matchPrepared = false;
        // endTime is counted from now, so elapsedSeconds and remaining measure from this call.
        activeMatchMillis = MatchSettings.millis(matchMinutes);
        endTime = System.currentTimeMillis() + activeMatchMillis;
        ticks = 0;
        score[0] = score[1] = 0;
        // Every zone goes back to neutral with no progress and no counts before bots start.
        for (Zone zone : zones) {
            zone.progress = 0;
            zone.owner = -1;
            zone.ukraine = 0;
            zone.russia = 0;
        }
        mortars.resetMatch();
        bots.start(server.m_129783_());
    }

    private void finish() {
        finish(true, true);
    }

    private void finish(boolean queueNext) {
        finish(queueNext, false);
    }

    private void finish(boolean queueNext, boolean chooseMap) {
        // An endTime of 0 means no match is running, which lets repeated finish calls do nothing.
        if (endTime == 0) return;
        if (discord != null) discord.matchEnded();
        matchPause.reset();
        new LinkedHashSet<>(playing);
        // Participants are collected before playing is cleared below, since that set is what
        // decides who gets the result message.
        List<ServerPlayer> participants = onlinePlayers().stream().filter(this::participating).toList();
        flushChallengeTime();
        ClassEquipment.clear(server);
        combat.clear();
        BattleAudio.clear();
        bots.stop();
        respawns.clear();
        botCheckTick = 0;
        // Equal scores are a draw; otherwise the team with the higher score wins.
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
            // A ballot opens only when a map choice is wanted, voting is enabled and at least one
            // map is eligible; otherwise a random eligible map is picked when a choice is wanted.
            if (chooseMap && battlefields.voting && !maps.isEmpty()) {
                voteRequests.clear();
                mapBallot = new MapBallot(maps.stream().map(Battlefields.MapInfo::id).toList(),
                        System.currentTimeMillis());
                worldCycle.holdForVote();
                server.m_6846_().m_240416_(Messages.info(
                        "Vote for the next battlefield! Voting lasts 60 seconds. Use /warfare vote <map_id>."), false);
                publishVotes();
            } else {
                // Failures in map selection or in starting the world cycle go to votingFailed
                // rather than out of finish, so the cleanup below still runs.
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
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            // Players in the editor keep their state and are not synced here.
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

    void resumeEmplacements() {
        vehicles.start(server);
        mortars.start(server);
        for (Zone zone : zones) {
            zone.owner = -1;
            zone.progress = 0;
            zone.ukraine = 0;
            zone.russia = 0;
        }
        // Scores are reset along with the zones when emplacements resume.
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

    void applyTeamNames(TeamNames names) {
        matchTeams = names;
        // Resetting scoreRowsTick to its minimum forces score rows to be rebuilt with the new
        // names.
        scoreRowsTick = Long.MIN_VALUE;
        bots.refreshNames();
        if (discord != null) discord.minecraftTeamNames(names);
    }

    public int team(ServerPlayer p) {
        assign(p);
        // assign runs first so the map holds an entry for this player before get is unboxed to
        // int.
        return teams.get(p.m_20148_());
    }

    int matchScore(int team) {
        return score[team];
    }

    int elapsedSeconds() {
        if (!active()) return 0;
        // Elapsed time is the pause-adjusted clock minus the start time (endTime -
        // activeMatchMillis), clamped to 0..activeMatchMillis. For a 60-minute match that is
        // paused for 5 minutes, the count stops advancing during the pause and never exceeds
        // 3,600,000 ms.
        long elapsed = Math.min(activeMatchMillis,
                Math.max(0, matchPause.clock(System.currentTimeMillis()) - (endTime - activeMatchMillis)));
        return (int) (elapsed / 1000);
    }

    public int remaining() {
        // With no match running, the configured length is shown instead; 60 minutes gives 3600.
        if (endTime == 0) return matchMinutes * 60;
        return (int) Math.max(0, (endTime - matchPause.clock(System.currentTimeMillis())) / 1000);
    }

    public String status(ServerPlayer p) {
        int r = remaining();
        // Minutes and zero-padded seconds, so 125 seconds shows as "2:05".
        return teamName(team(p)) + " | " + (r / 60) + ":" +
                String.format("%02d", r % 60) + " | " + score[0] + " : " + score[1];
    }

    private void flushChallengeTime(UUID player) {
        int seconds = challengeTime.drain(player);
        if (seconds > 0 && db != null) db.challenge(player, false, false, false, seconds);
    }

    private void flushChallengeTime() {
        for (UUID player : challengeTime.ids()) flushChallengeTime(player);
    }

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
            Network.sync(p, false,
                    db.purchase(p.m_20148_(), tab, item, tier)
                            ? "Unlocked. Select it in the armory to use it."
                            : "Already unlocked; no credits charged.");
        } catch (IllegalArgumentException | IllegalStateException error) {
            Network.sync(p, false, error.getMessage());
        }
    }

    public void save(ServerPlayer p, int slot, Database.Loadout loadout) {
        // Loadouts can only be changed when the policy allows it, which depends on playing state,
        // the player's state and whether they are waiting to respawn.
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
        // In the lobby the new loadout is equipped at once; during a match it applies on the next
        // respawn.
        if (inLobby(p)) lobbyLoadout(p);
        Network.sync(p, false, playing.contains(p.m_20148_())
                ? "Loadout saved for your next respawn." : "Loadout saved and equipped.");
    }

    private void refreshSquads() {
        // Rebuilt from scratch as a member-to-leader map, so removed squads leave no stale
        // entries.
        squads.clear();
        if (squadRegistry != null)
            for (var squad : squadRegistry.snapshot())
                for (UUID member : squad.members()) squads.put(member, squad.leader());
    }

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

    public void squadAction(ServerPlayer p, Network.SquadAction action) {
        long now = System.currentTimeMillis();
        // Requests from the same player closer than 500 ms apart are silently ignored.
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
            // Players outside a match are reassigned a team, so squad changes can move them
            // between teams.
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

    private int party(ServerPlayer player, String action, String argument) {
        try {
            // Inviting without a squad first creates one named after the player.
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

    private int testBots(CommandSourceStack source, int seconds) {
        if (active() || worldCycle.busy() || backupQueued || backupSaving) return 0;
        // Without a prepared match, the saved template is loaded first and the check length is
        // kept in pendingBotCheck for later.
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
        // Seconds are converted to game ticks as a long, so 30 seconds ends the check 600 ticks
        // from now.
        botCheckTick = server.m_129783_().m_46467_() + seconds * 20L;
        source.m_288197_(
                () -> Messages.success("Started " + seconds + "-second bot objective-progress check."),
                false);
        return 1;
    }

    // ---- inventory layouts ----

    public void saveInventoryLayout(ServerPlayer p, int slot) {
        // Only slots 0 to 2 are accepted, and only the loadout that is currently selected, while
        // the player is deployed with it.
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
            // Greedy matching: each kit item takes the first matching inventory slot, and
            // usedSlots stops two roles from claiming the same slot.
            for (int index = 0; index < kit.items().size(); index++) {
                ItemStack expected = kit.items().get(index);
                if (expected.m_41619_()) continue;
                // Indexes 0 to 36 are translated by InventoryLayout.inventorySlot before the
                // player's inventory is read.
                for (int inventorySlot = 0; inventorySlot < 37; inventorySlot++) {
                    if (usedSlots.contains(inventorySlot)
                            || !layoutMatches(expected, p.m_150109_().m_8020_(InventoryLayout.inventorySlot(inventorySlot)))) continue;
                    layout.put(kit.roles().get(index), inventorySlot);
                    usedSlots.add(inventorySlot);
                    break;
                }
            }
            // If nothing matches, the stored layout is left untouched rather than wiped.
            if (layout.isEmpty()) {
                Network.sync(p, false, "No loadout gear found to save. Existing layout preserved.");
                return;
            }
            Map<String, Integer> existing = db.inventoryLayout(p.m_20148_(), slot);
            // Merging with the existing layout keeps stored positions for roles that were not
            // found this time.
            db.inventoryLayout(p.m_20148_(), slot, InventoryLayout.merge(existing, layout));
            Network.sync(p, false, "Inventory layout saved for loadout " + (slot + 1) + ".");
        } catch (IllegalStateException | IllegalArgumentException error) {
            Network.sync(p, false, "Cannot save inventory layout: " + error.getMessage());
        }
    }

    private static boolean layoutMatches(ItemStack expected, ItemStack actual) {
        // Items must be the same item; guns and ammo must also have the same gun or ammo id.
        if (actual.m_41619_() || expected.m_41720_() != actual.m_41720_()) return false;
        if (expected.m_41720_() instanceof IGun gun)
            return gun.getGunId(expected).equals(gun.getGunId(actual));
        if (expected.m_41720_() instanceof IAmmo ammo)
            return ammo.getAmmoId(expected).equals(ammo.getAmmoId(actual));
        return true;
    }

    public void resetInventoryLayout(ServerPlayer p, int slot) {
        if (slot < 0 || slot > 2) return;
        // Saving an empty map clears the layout, and the change takes effect on the next
        // deployment.
        db.inventoryLayout(p.m_20148_(), slot, Map.of());
        Network.sync(p, false, "Inventory layout reset for loadout " + (slot + 1)
                + "; applies on next deployment.");
    }
}
