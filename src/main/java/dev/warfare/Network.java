/*
 * Defines the mod's network channel and the message records sent over it: game state, spawn
 * choices, terrain images, combat events, scoreboards, admin traffic, map votes, squad data and
 * progression. Each registered record has a static encode and decode that write and read fields in
 * the same order, and many records re-check their fields in a compact constructor, so bad data
 * throws while decode is still building the record. init must run first because it sets CHANNEL,
 * which the send helpers use. Client-bound messages are handed to client classes, and server-bound
 * ones go with the sending player to Warfare.INSTANCE. Per-player weak maps throttle terrain sends
 * and track which progression rules each player was last sent.
 */
package dev.warfare;

import dev.warfare.client.AdminMenu;
import dev.warfare.client.BattleSounds;
import dev.warfare.client.ClientState;
import dev.warfare.client.CombatHud;
import dev.warfare.client.EditorOutlines;
import dev.warfare.client.MapVoteScreen;
import dev.warfare.client.MortarCamera;
import dev.warfare.client.RespawnMap;
import dev.warfare.client.RespawnTerrain;
import dev.warfare.client.ScoutMarkers;
import dev.warfare.client.SquadScreen;
import dev.warfare.client.TabScoreboard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state and static helpers. The private constructor at the end stops instances
 * from being created.
 */
public final class Network {
    /**
     * Set by init. Every send helper dereferences it, and only copyDiscordCode checks it for null
     * before use.
     */
    private static SimpleChannel CHANNEL;
    /**
     * Holds the terrain revision last sent to each player. sendTerrain skips an unrequested resend
     * of that revision, and adminTerrain skips any resend of it. As a WeakHashMap, an entry goes
     * away once its ServerPlayer is no longer strongly reachable.
     */
    private static final Map<ServerPlayer, Long> terrainDelivered = new WeakHashMap<>();
    /**
     * Holds the time of the last terrain-request log line for each player, so explicit requests
     * are logged at most once every 30 seconds.
     */
    private static final Map<ServerPlayer, Long> terrainDiagnostics = new WeakHashMap<>();
    /**
     * Holds the time of the last terrain send to each player. Both terrain senders wait 5 seconds
     * after it before they send again.
     */
    private static final Map<ServerPlayer, Long> terrainSentAt = new WeakHashMap<>();
    /**
     * Sound event for one client. Its constructor has no checks, so the limits on kind, range,
     * volume, pitch and coordinates are enforced only in decode.
     */
    public record BattleSound(int kind, ResourceLocation gun, ResourceLocation display, String name, float volume, float pitch, int range, double x, double y, double z) {
        static void encode(BattleSound value, FriendlyByteBuf buffer) {
            // Field order must match decode exactly. gun and display use the same write call, and
            // name is written with 32, the same argument decode passes.
            buffer.m_130130_(value.kind); buffer.m_130085_(value.gun); buffer.m_130085_(value.display); buffer.m_130072_(value.name, 32); buffer.writeFloat(value.volume); buffer.writeFloat(value.pitch); buffer.m_130130_(value.range);
            buffer.writeDouble(value.x); buffer.writeDouble(value.y); buffer.writeDouble(value.z);
        }
        static BattleSound decode(FriendlyByteBuf buffer) {
            BattleSound value = new BattleSound(buffer.m_130242_(), buffer.m_130281_(), buffer.m_130281_(), buffer.m_130136_(32), buffer.readFloat(), buffer.readFloat(), buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            // Accepts kind 0 or 1, range 1–1024, a finite volume from 0 to 4 inclusive, a finite
            // pitch above 0 up to 4, and finite coordinates. A volume of 0 passes but a pitch of 0
            // throws, so BattleSounds.receive never sees such a value.
            if (value.kind < 0 || value.kind > 1 || value.range < 1 || value.range > 1024 || !Float.isFinite(value.volume)
                    || value.volume < 0F || value.volume > 4F || !Float.isFinite(value.pitch) || value.pitch <= 0F || value.pitch > 4F
                    || !Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) throw new IllegalArgumentException("Invalid battle audio"); return value;
        }
    }
    /**
     * Targets only the given player. Like every send helper, it needs init to have run.
     */
    public static void battleSound(ServerPlayer player, BattleSound sound) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), sound); }
    /**
     * Holds the ProgressionRules object last sent to each player. sync compares it by identity, so
     * a new rules object with identical JSON is still sent again.
     */
    private static final Map<ServerPlayer, ProgressionRules> progressionSent = new WeakHashMap<>();
    /**
     * Carries the text from rules.json(). Encode and decode both pass 512 * 1024 (524,288) as the
     * string argument.
     */
    public record ProgressionConfig(String body) {
        static void encode(ProgressionConfig value, FriendlyByteBuf buffer) { buffer.m_130072_(value.body, 512 * 1024); }
        static ProgressionConfig decode(FriendlyByteBuf buffer) { return new ProgressionConfig(buffer.m_130136_(512 * 1024)); }
    }
    /**
     * Purchase request from the client. Decode does no range checks, so whatever three ints arrive
     * reach Warfare.INSTANCE.purchase unchanged.
     */
    public record ProgressionPurchase(int gun, int type, int item) {
        static void encode(ProgressionPurchase value, FriendlyByteBuf buffer) {
            buffer.writeInt(value.gun); buffer.writeInt(value.type); buffer.writeInt(value.item);
        }
        static ProgressionPurchase decode(FriendlyByteBuf buffer) {
            return new ProgressionPurchase(buffer.readInt(), buffer.readInt(), buffer.readInt());
        }
    }
    /**
     * Wire form of ProgressionData. Each collection is written as a count followed by its entries,
     * and the four challenge counters follow with no count.
     */
    public record ProgressionSnapshot(ProgressionData data) {
        static void encode(ProgressionSnapshot value, FriendlyByteBuf buffer) {
            // Encode does not bound these counts. Decode throws above 128 guns, 8192 attachments,
            // 128 kill entries or 128 patches, so oversized data fails on the receiving side.
            buffer.m_130130_(value.data.guns().size()); for (int gun : value.data.guns()) buffer.m_130130_(gun);
            buffer.m_130130_(value.data.attachments().size()); for (var key : value.data.attachments()) buffer.m_130072_(key, 16);
            buffer.m_130130_(value.data.kills().size()); for (var entry : value.data.kills().entrySet()) { buffer.m_130130_(entry.getKey()); buffer.m_130130_(entry.getValue()); }
            buffer.m_130130_(value.data.patches().size()); for (int patch : value.data.patches()) buffer.m_130130_(patch);
            var stats = value.data.challenges(); buffer.m_130130_(stats.kills()); buffer.m_130130_(stats.headshots()); buffer.m_130130_(stats.vehicles()); buffer.m_130130_(stats.seconds());
        }
        /**
         * Rebuilds the data into a HashSet and HashMap. Duplicate guns, attachments or patches
         * collapse, and a repeated kill key keeps the last value read.
         */
        static ProgressionSnapshot decode(FriendlyByteBuf buffer) {
            Set<Integer> guns = new HashSet<>();
            for (int remaining = bounded(buffer.m_130242_(), 128); remaining > 0; remaining--) guns.add(buffer.m_130242_());
            Set<String> attachments = new HashSet<>();
            for (int remaining = bounded(buffer.m_130242_(), 8192); remaining > 0; remaining--) attachments.add(buffer.m_130136_(16));
            Map<Integer, Integer> kills = new HashMap<>();
            for (int remaining = bounded(buffer.m_130242_(), 128); remaining > 0; remaining--) kills.put(buffer.m_130242_(), buffer.m_130242_());
            Set<Integer> patches = new HashSet<>();
            for (int remaining = bounded(buffer.m_130242_(), 128); remaining > 0; remaining--) patches.add(buffer.m_130242_());
            // Arguments are read as kills, headshots, vehicles, seconds, the same order encode
            // writes them.
            var challenges = new ChallengeStats(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
            return new ProgressionSnapshot(new ProgressionData(guns, attachments, kills, patches, challenges));
        }
    }
    /**
     * General client request. kind selects the server action in init's handler. Only kind 1 reads
     * loadout, and only kinds 1, 10 and 11 read slot.
     */
    public record Action(int kind, int slot, Database.Loadout loadout) {
        /**
         * A loadout is always written, even for kinds that ignore it, because decode always reads
         * one.
         */
        static void encode(Action v, FriendlyByteBuf b) { b.m_130130_(v.kind); b.m_130130_(v.slot); writeLoadout(b, v.loadout); }
        static Action decode(FriendlyByteBuf b) { return new Action(b.m_130242_(), b.m_130242_(), readLoadout(b)); }
    }
    /**
     * Capture point carried inside State. russia and ukraine are the two team counts that
     * contested compares.
     */
    public record Objective(String name, double x, double y, double z, int owner, int progress, int russia, int ukraine) {
        /**
         * True only when both counts are positive. For example, russia 2 and ukraine 0 is not
         * contested.
         */
        public boolean contested() { return russia > 0 && ukraine > 0; } }
    /**
     * The full lobby and match view for one client, built by sync and read by ClientState.receive.
     */
    public record State(int xp, int money, int kills, int deaths, int assists, int captures, int selected,
                        List<Database.Loadout> loadouts, int team, int seconds, int russiaScore, int ukraineScore,
                        boolean deployed, boolean active, boolean paused, List<Objective> objectives, List<String> squad,
                        boolean open, String notice, List<String> teamNames, List<String> teamShortNames) {
        /**
         * The canonical constructor runs for every overload and for decode. It requires exactly
         * two full and two short team names, then replaces both lists with the ones TeamNames
         * builds from them.
         */
        public State { if (teamNames.size() != 2 || teamShortNames.size() != 2) throw new IllegalArgumentException("Two team names required");
            var names = new TeamNames(teamNames.get(0), teamNames.get(1), teamShortNames.get(0), teamShortNames.get(1));
            teamNames = names.list(); teamShortNames = names.shortList(); }
        /**
         * This overload takes no short names. It derives them from the two full names through the
         * two-argument TeamNames constructor.
         */
        public State(int xp, int money, int kills, int deaths, int assists, int captures, int selected,
                     List<Database.Loadout> loadouts, int team, int seconds, int russiaScore, int ukraineScore,
                     boolean deployed, boolean active, boolean paused, List<Objective> objectives, List<String> squad,
                     boolean open, String notice, List<String> teamNames) {
            this(xp, money, kills, deaths, assists, captures, selected, loadouts, team, seconds, russiaScore,
                    ukraineScore, deployed, active, paused, objectives, squad, open, notice, teamNames,
                    new TeamNames(teamNames.get(0), teamNames.get(1)).shortList());
        }
        /**
         * This overload takes no team names at all and uses TeamNames.DEFAULT for both lists.
         */
        public State(int xp, int money, int kills, int deaths, int assists, int captures, int selected,
                     List<Database.Loadout> loadouts, int team, int seconds, int russiaScore, int ukraineScore,
                     boolean deployed, boolean active, boolean paused, List<Objective> objectives, List<String> squad,
                     boolean open, String notice) {
            this(xp, money, kills, deaths, assists, captures, selected, loadouts, team, seconds, russiaScore,
                    ukraineScore, deployed, active, paused, objectives, squad, open, notice,
                            TeamNames.DEFAULT.list(), TeamNames.DEFAULT.shortList());
        }
        /**
         * Index 0 or 1 picks a team name. Any other value, such as -1, gives "Neutral".
         */
        public String teamName(int team) { return team >= 0 && team < 2 ? teamNames.get(team) : "Neutral"; }
        /**
         * Short names follow the same rule, returning "N" outside 0–1. In the encode that starts
         * here, loadouts are written with no count, objectives are bounded to 192, and names are
         * written with 32 and short names with 8, the same arguments decode uses.
         */
        public String teamShortName(int team) { return team >= 0 && team < 2 ? teamShortNames.get(team) : "N"; } static void encode(State v, FriendlyByteBuf b) {
            b.m_130130_(v.xp); b.m_130130_(v.money); b.m_130130_(v.kills); b.m_130130_(v.deaths); b.m_130130_(v.assists); b.m_130130_(v.captures);
            b.m_130130_(v.selected); for (var l : v.loadouts) writeLoadout(b, l); b.m_130130_(v.team); b.m_130130_(v.seconds);
            b.m_130130_(v.russiaScore); b.m_130130_(v.ukraineScore); b.writeBoolean(v.deployed); b.writeBoolean(v.active); b.writeBoolean(v.paused);
            // bounded throws before any objective is written if there are more than 192.
            b.m_130130_(bounded(v.objectives.size(), 192));
            for (var objective : v.objectives) { b.m_130072_(objective.name, 64); b.writeDouble(objective.x); b.writeDouble(objective.y); b.writeDouble(objective.z); b.writeInt(objective.owner); b.writeInt(objective.progress); b.m_130130_(objective.russia); b.m_130130_(objective.ukraine); }
            // The squad list is not bounded when written, but decode accepts at most 4 names. A
            // larger squad therefore fails on the receiving side.
            b.m_130130_(v.squad.size()); for (var player : v.squad) b.m_130072_(player, 32); b.writeBoolean(v.open); b.m_130072_(v.notice, 256);
            for (var team : v.teamNames) b.m_130072_(team, 32); for (var team : v.teamShortNames) b.m_130072_(team, 8); }
        /**
         * Reads fields in encode order. List fields become immutable copies, and the canonical
         * constructor re-checks the team name lists.
         */
        static State decode(FriendlyByteBuf b) { int xp = b.m_130242_(), money = b.m_130242_(), kills = b.m_130242_(), deaths = b.m_130242_(), assists = b.m_130242_(), captures = b.m_130242_(), selected = b.m_130242_();
            // Exactly three loadouts are read with no count prefix. A State encoded with any other
            // number of loadouts shifts every field read after them.
            var loadouts = new java.util.ArrayList<Database.Loadout>(); for (int i = 0; i < 3; i++) loadouts.add(readLoadout(b)); int team = b.m_130242_(); int seconds = b.m_130242_(); int russiaScore = b.m_130242_(), ukraineScore = b.m_130242_(); boolean deployed = b.readBoolean(), active = b.readBoolean(), paused = b.readBoolean(); int count = bounded(b.m_130242_(), 192); var objectives = new java.util.ArrayList<Objective>();
            for (int i = 0; i < count; i++) objectives.add(new Objective(b.m_130136_(64), b.readDouble(), b.readDouble(), b.readDouble(), b.readInt(), b.readInt(), b.m_130242_(), b.m_130242_()));
            // Java evaluates arguments left to right, so open, notice, the two names and the two
            // short names are read in the order encode wrote them.
            var squad = new java.util.ArrayList<String>(); int squadCount = bounded(b.m_130242_(), 4); for (int i = 0; i < squadCount; i++) squad.add(b.m_130136_(32)); return new State(xp, money, kills, deaths, assists, captures, selected, List.copyOf(loadouts), team, seconds, russiaScore, ukraineScore, deployed, active, paused, List.copyOf(objectives), List.copyOf(squad), b.readBoolean(), b.m_130136_(256), List.of(b.m_130136_(32), b.m_130136_(32)), List.of(b.m_130136_(8), b.m_130136_(8))); }
    }
    /**
     * Spawn option listed inside SpawnState. It has no checks of its own, and SpawnState.decode
     * limits its kind to 0–2, its cooldown to 0–3600 and its coordinates to finite values.
     */
    public record SpawnPoint(int kind, String id, String name, double x, double y, double z,
                             boolean available, String reason, boolean bot, int cooldown) {}
    /**
     * Respawn screen data. The compact constructor stores an immutable copy of points, so later
     * changes to the caller's list do not reach the packet.
     */
    public record SpawnState(boolean waiting, int delay, List<SpawnPoint> points) {
        public SpawnState {
            points = List.copyOf(points);
        }
        static void encode(SpawnState value, FriendlyByteBuf buffer) {
            buffer.writeBoolean(value.waiting); buffer.m_130130_(value.delay);
            // More than 512 points throws before any point is written.
            buffer.m_130130_(bounded(value.points.size(), 512));
            for (var point : value.points) {
                buffer.m_130130_(point.kind); buffer.m_130072_(point.id, 64);
                buffer.m_130072_(point.name, 64); buffer.writeDouble(point.x);
                buffer.writeDouble(point.y); buffer.writeDouble(point.z);
                buffer.writeBoolean(point.available); buffer.m_130072_(point.reason, 128);
                buffer.writeBoolean(point.bot); buffer.m_130130_(point.cooldown);
            }
        }
        static SpawnState decode(FriendlyByteBuf buffer) {
            boolean waiting = buffer.readBoolean();
            // delay must be from 0 to 3600. A negative value throws just as an oversized count
            // does.
            int delay = bounded(buffer.m_130242_(), 3_600);
            int count = bounded(buffer.m_130242_(), 512); var points = new ArrayList<SpawnPoint>();
            for (int index = 0; index < count; index++) {
                int kind = bounded(buffer.m_130242_(), 2);
                String id = buffer.m_130136_(64), name = buffer.m_130136_(64);
                double x = buffer.readDouble(), y = buffer.readDouble(), z = buffer.readDouble();
                // Non-finite coordinates are refused here because SpawnPoint has no constructor
                // checks.
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
                    throw new IllegalArgumentException("Invalid spawn coordinate");
                // The remaining fields are read in argument order: available, reason, bot, then
                // the bounded cooldown.
                points.add(new SpawnPoint(kind, id, name, x, y, z, buffer.readBoolean(),
                        buffer.m_130136_(128), buffer.readBoolean(), bounded(buffer.m_130242_(), 3_600)));
            }
            return new SpawnState(waiting, delay, points);
        }
    }
    public record SpawnChoice(int kind, String id) {
        static void encode(SpawnChoice value, FriendlyByteBuf buffer) {
            buffer.m_130130_(value.kind); buffer.m_130072_(value.id, 64);
        }
        static SpawnChoice decode(FriendlyByteBuf buffer) {
            // A kind outside 0–2 throws during decode, so Warfare.INSTANCE.respawns.choose only
            // receives 0, 1 or 2.
            return new SpawnChoice(bounded(buffer.m_130242_(), 2), buffer.m_130136_(64));
        }
    }
    /**
     * Sends the player's current respawn snapshot. Only when that snapshot says the player is
     * waiting does it also offer terrain through sendTerrain, which may still skip the send.
     */
    public static void spawnState(ServerPlayer player) {
        SpawnState state = Warfare.INSTANCE.respawns.snapshot(player);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
        if (state.waiting) sendTerrain(player, false);
    }
    // Explicit requests resend the current revision; otherwise only new revisions go out, at most every 5 seconds.
    private static void sendTerrain(ServerPlayer player, boolean requested) {
        // Continues only for a player the respawn system reports as waiting, or for an explicit
        // request from a player passing m_20310_(2). Any other call returns without logging or
        // sending.
        if (!Warfare.INSTANCE.respawns.waiting(player) && !(requested && player.m_20310_(2))) return;
        MapTerrain terrain = Warfare.INSTANCE.mapTerrain(player);
        long now = System.currentTimeMillis();
        // Logs explicit requests at most once per 30 seconds per player, including requests that
        // arrive while the terrain is still null.
        if (requested && now - terrainDiagnostics.getOrDefault(player, 0L) >= 30_000L) {
            terrainDiagnostics.put(player, now);
            System.getLogger("Warfare").log(System.Logger.Level.INFO,
                    "Terrain request from {0}: {1}", player.m_36316_().getName(),
                    terrain == null ? "cache pending; rendering requested"
                            : "sending revision " + terrain.revision + " (" + terrain.png.length + " bytes)");
        }
        // Null terrain sends nothing, and the 5-second gap applies to explicit requests too. For
        // example, after a send at t=0, a request at t=3000 returns here while one at t=6000
        // continues.
        if (terrain == null || now - terrainSentAt.getOrDefault(player, 0L) < 5_000L) return;
        // An unrequested call stops if this revision already went out: revision 4 delivered with
        // revision 4 current sends nothing, while an explicit request resends it. A player never
        // sent terrain reads 0, which never matches because MapTerrain requires revision 1 or
        // more.
        if (!requested && terrainDelivered.getOrDefault(player, 0L) == terrain.revision) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), terrain);
        // Both maps are updated only after a real send, so skipped calls leave the throttle clock
        // unchanged.
        terrainDelivered.put(player, terrain.revision);
        terrainSentAt.put(player, now);
    }
    /**
     * Terrain image for the respawn map: origin x and z, size, revision, and png bytes. The
     * constructor runs on both sides, so decoding bad bounds or an image TerrainImages.validate
     * rejects throws.
     */
    public record MapTerrain(int x, int z, int width, int height, long revision, byte[] png) {
        public MapTerrain {
            // Casting to long before Math.abs matters because Math.abs(Integer.MIN_VALUE) stays
            // negative as an int and would pass the 30,000,000 test. Width and height must each be
            // 1–2048.
            if (Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000 || width < 1
                    || height < 1 || width > 2_048 || height > 2_048 || revision < 1) {
                throw new IllegalArgumentException("Invalid terrain bounds");
            }
            // The png bytes are passed to TerrainImages.validate only after the bounds check has
            // passed.
            TerrainImages.validate(png);
        }
        static void encode(MapTerrain value, FriendlyByteBuf buffer) {
            // x and z are written as plain ints and width and height with the count call. decode
            // reads them back in that same order, followed by the revision and the bytes.
            buffer.writeInt(value.x); buffer.writeInt(value.z); buffer.m_130130_(value.width);
            buffer.m_130130_(value.height); buffer.writeLong(value.revision); buffer.m_130087_(value.png);
        }
        /**
         * Reads fields in encode order, passing 786432 for the byte array, and leaves all
         * validation to the constructor.
         */
        static MapTerrain decode(FriendlyByteBuf buffer) {
            return new MapTerrain(buffer.readInt(), buffer.readInt(), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.readLong(), buffer.m_130101_(786432));
        }
    }
    /**
     * Client side: sends the chosen spawn to the server, where decode bounds its kind to 0–2.
     */
    public static void spawn(int kind, String id) { CHANNEL.sendToServer(new SpawnChoice(kind, id)); }
    /**
     * Player UUIDs split into friendly and enemy lists, each bounded to 4096 when written and when
     * read. The compact constructor stores immutable copies of both lists.
     */
    public record Combatants(List<UUID> friendlyIds, List<UUID> enemyIds) {
        public Combatants { friendlyIds = List.copyOf(friendlyIds); enemyIds = List.copyOf(enemyIds); }
        /**
         * bounded throws before any id is written if a list holds more than 4096.
         */
        private static void writeIds(List<UUID> ids, FriendlyByteBuf buffer) { buffer.m_130130_(bounded(ids.size(), 4096)); for (UUID id : ids) buffer.m_130077_(id); }
        private static List<UUID> readIds(FriendlyByteBuf buffer) {
            var ids = new ArrayList<UUID>(); int count = bounded(buffer.m_130242_(), 4096); for (int i = 0; i < count; i++) ids.add(buffer.m_130259_()); return ids;
        }
        static void encode(Combatants value, FriendlyByteBuf buffer) { writeIds(value.friendlyIds, buffer); writeIds(value.enemyIds, buffer); }
        /**
         * The friendly list is read first, matching the order encode writes the two lists.
         */
        static Combatants decode(FriendlyByteBuf buffer) { return new Combatants(readIds(buffer), readIds(buffer)); }
    }
    /**
     * Combat event for the client HUD. Decode accepts only kind 0 or 1, and the three strings are
     * cut to 64 characters on encode.
     */
    public record Combat(int kind, int attacker, int victim,
                         String attackerName, String victimName, String weapon,
                         int attackerTeam, int victimTeam, boolean headshot,
                         float damage, double x, double y, double z, boolean killed) {
        static void encode(Combat v, FriendlyByteBuf b) {
            // kind and both team values are written as single bytes. Decode reads kind unsigned
            // and the teams signed, so a team of -1 comes back as -1.
            b.writeByte(v.kind); b.writeInt(v.attacker); b.writeInt(v.victim);
            // shortName trims each string to 64 characters first, the same 64 passed to the write
            // and to decode.
            b.m_130072_(shortName(v.attackerName), 64);
            b.m_130072_(shortName(v.victimName), 64); b.m_130072_(shortName(v.weapon), 64);
            b.writeByte(v.attackerTeam); b.writeByte(v.victimTeam); b.writeBoolean(v.headshot);
            b.writeFloat(v.damage); b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
            b.writeBoolean(v.killed);
        }
        static Combat decode(FriendlyByteBuf b) {
            // The unsigned read gives kinds from 0 to 255, and anything above 1 throws before the
            // other fields are read.
            int kind = b.readUnsignedByte(); if (kind > 1) throw new IllegalArgumentException("Unknown combat event");
            return new Combat(kind, b.readInt(), b.readInt(), b.m_130136_(64),
                    b.m_130136_(64), b.m_130136_(64), b.readByte(), b.readByte(),
                    b.readBoolean(), b.readFloat(), b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readBoolean());
        }
    }
    /**
     * Keeps at most the first 64 characters. For example, a 70-character name keeps characters
     * 0–63.
     */
    private static String shortName(String value) { return value.length() > 64 ? value.substring(0, 64) : value; }
    /**
     * Sends one combat event to a single player.
     */
    public static void combat(ServerPlayer player, Combat event) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), event);
    }
    /**
     * Shared range check for counts and small values on both the read and write paths. A value
     * from 0 to max inclusive is returned unchanged and anything else throws. For example,
     * bounded(4, 4) returns 4, while bounded(5, 4) and bounded(-1, 4) throw.
     */
    private static int bounded(int value, int max) {
        if (value < 0 || value > max) throw new IllegalArgumentException("Invalid packet list length");
        return value;
    }
    /**
     * Writes all 19 loadout fields in a fixed order that readLoadout reads back argument by
     * argument. Adding a field means changing both methods in the same position.
     */
    private static void writeLoadout(FriendlyByteBuf b, Database.Loadout l) {
        b.m_130130_(l.primary()); b.m_130130_(l.secondary()); b.m_130130_(l.equipment());
        b.m_130130_(l.optic()); b.m_130130_(l.muzzle()); b.m_130130_(l.grip()); b.m_130130_(l.armor());
        b.m_130130_(l.secondaryOptic()); b.m_130130_(l.secondaryMuzzle()); b.m_130130_(l.secondaryGrip());
        b.m_130130_(l.laser()); b.m_130130_(l.magazine()); b.m_130130_(l.secondaryLaser());
        b.m_130130_(l.secondaryMagazine()); b.m_130130_(l.utility()); b.m_130130_(l.secondaryUtility()); b.m_130130_(l.melee()); b.m_130130_(l.patch());
        b.m_130130_(l.classId());
    }
    /**
     * Passes 19 values to the Database.Loadout constructor by position, so its parameter order
     * must match the write order above. No field is range-checked here.
     */
    private static Database.Loadout readLoadout(FriendlyByteBuf b) {
        return new Database.Loadout(b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                b.m_130242_(), b.m_130242_());
    }
    /**
     * Mortar camera position for the client. The constructor refuses non-finite values, x or z
     * beyond 30,000,000, and pitch beyond ±90, while y and yaw only need to be finite.
     */
    public record MortarFlight(boolean active, double x, double y, double z, float pitch, float yaw) {
        public MortarFlight {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 30_000_000D || Math.abs(z) > 30_000_000D
                    || !Float.isFinite(pitch) || Math.abs(pitch) > 90F || !Float.isFinite(yaw)) {
                throw new IllegalArgumentException("Invalid mortar camera position");
            }
        }
        static void encode(MortarFlight value, FriendlyByteBuf buffer) {
            buffer.writeBoolean(value.active); buffer.writeDouble(value.x); buffer.writeDouble(value.y);
            buffer.writeDouble(value.z); buffer.writeFloat(value.pitch); buffer.writeFloat(value.yaw);
        }
        static MortarFlight decode(FriendlyByteBuf buffer) {
            return new MortarFlight(buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readFloat(), buffer.readFloat());
        }
    }
    /**
     * Sends to one player. The record was already checked when it was constructed.
     */
    public static void mortarFlight(ServerPlayer player, MortarFlight flight) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), flight);
    }
    /**
     * Carries a victim UUID, a position and a tick count. ticks must be 1–200, coordinates must be
     * finite, and x and z at most 30,000,000 in size; this is checked on both sides.
     */
    public record ScoutMark(UUID victim, double x, double y, double z, int ticks) {
        public ScoutMark {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 30_000_000D || Math.abs(z) > 30_000_000D || ticks < 1 || ticks > 200) {
                throw new IllegalArgumentException("Invalid scout mark");
            }
        }
        static void encode(ScoutMark value, FriendlyByteBuf buffer) {
            buffer.m_130077_(value.victim); buffer.writeDouble(value.x); buffer.writeDouble(value.y);
            buffer.writeDouble(value.z); buffer.m_130130_(value.ticks);
        }
        static ScoutMark decode(FriendlyByteBuf buffer) {
            return new ScoutMark(buffer.m_130259_(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.m_130242_());
        }
    }
    /**
     * Sends one scout mark to a single player.
     */
    public static void scoutMark(ServerPlayer player, ScoutMark mark) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), mark);
    }
    /**
     * One scoreboard row. Its checks live in Scoreboard.decode, not in a constructor.
     */
    public record ScoreRow(UUID id, String name, int team, int level, boolean bot,
                           int kills, int deaths, int assists, int captures, int status) {}
    /**
     * Holds up to 256 rows. Encode checks only the row count, and every other check happens on
     * decode.
     */
    public record Scoreboard(List<ScoreRow> rows) {
        static void encode(Scoreboard value, FriendlyByteBuf buffer) {
            buffer.m_130130_(bounded(value.rows.size(), 256));
            for (var row : value.rows) {
                buffer.m_130077_(row.id); buffer.m_130072_(row.name, 64); buffer.writeInt(row.team);
                buffer.m_130130_(row.level); buffer.writeBoolean(row.bot); buffer.m_130130_(row.kills);
                buffer.m_130130_(row.deaths); buffer.m_130130_(row.assists);
                buffer.m_130130_(row.captures); buffer.m_130130_(row.status);
            }
        }
        static Scoreboard decode(FriendlyByteBuf buffer) {
            // identifiers collects each UUID read so far, so a repeated id is detected.
            int count = bounded(buffer.m_130242_(), 256); var rows = new ArrayList<ScoreRow>(); var identifiers = new HashSet<UUID>();
            for (int index = 0; index < count; index++) {
                UUID id = buffer.m_130259_(); String name = buffer.m_130136_(64); int team = buffer.readInt();
                // Passing Integer.MAX_VALUE to bounded only rejects negative counts.
                int level = buffer.m_130242_(); boolean bot = buffer.readBoolean(); int kills = bounded(buffer.m_130242_(), Integer.MAX_VALUE);
                int deaths = bounded(buffer.m_130242_(), Integer.MAX_VALUE); int assists = bounded(buffer.m_130242_(), Integer.MAX_VALUE);
                // status must be 0, 1 or 2.
                int captures = bounded(buffer.m_130242_(), Integer.MAX_VALUE); int status = bounded(buffer.m_130242_(), 2);
                // These checks run after a row's fields are read, and one bad row throws for the
                // whole scoreboard. For example, team 2, level 0 or a second row reusing an
                // earlier id all throw.
                if (team < -1 || team > 1 || level < 1 || level > 99 || !identifiers.add(id)) throw new IllegalArgumentException("Invalid scoreboard row");
                rows.add(new ScoreRow(id, name, team, level, bot, kills, deaths, assists, captures, status));
            }
            return new Scoreboard(List.copyOf(rows));
        }
    }
    /**
     * Admin request from the client. The compact constructor passes every field to
     * AdminProtocol.request, so its checks run both when the client builds the request and when
     * the server decodes it.
     */
    public record AdminRequest(int kind, int id, String body) {
        public AdminRequest { AdminProtocol.request(kind, id, body); }
        static void encode(AdminRequest value, FriendlyByteBuf buffer) {
            buffer.m_130130_(value.kind); buffer.m_130130_(value.id); buffer.m_130072_(value.body, 8192);
        }
        static AdminRequest decode(FriendlyByteBuf buffer) {
            return new AdminRequest(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(8192));
        }
    }
    /**
     * Server reply to an admin request, matched by id, which must not be negative.
     */
    public record AdminSnapshot(int id, boolean open, boolean allowed, boolean success,
                                String state, String message) {
        public AdminSnapshot {
            if (id < 0) throw new IllegalArgumentException("Invalid admin response");
            // When allowed is false, open and success are forced to false and state is emptied, so
            // a denied reply never carries state even if the caller passed some.
            if (!allowed) { open = false; success = false; state = ""; }
        }
        static void encode(AdminSnapshot value, FriendlyByteBuf buffer) {
            buffer.m_130130_(value.id); buffer.writeBoolean(value.open);
            buffer.writeBoolean(value.allowed); buffer.writeBoolean(value.success);
            // state is written as the byte array AdminProtocol.snapshot returns. Decode reads that
            // array with 1048576 as its argument and turns it back into a String as UTF-8.
            buffer.m_130087_(AdminProtocol.snapshot(value.state)); buffer.m_130072_(value.message, 256);
        }
        static AdminSnapshot decode(FriendlyByteBuf buffer) {
            // id is checked before the other fields are read. The constructor then checks it again
            // and applies the denied-reply rule to the decoded flags.
            int id = buffer.m_130242_(); if (id < 0) throw new IllegalArgumentException("Invalid admin response");
            return new AdminSnapshot(id, buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                    new String(buffer.m_130101_(1048576), StandardCharsets.UTF_8),
                    buffer.m_130136_(256));
        }
    }
    /**
     * Client side: building the request runs AdminProtocol.request before anything is sent.
     */
    public static void adminRequest(int kind, int id, String body) {
        CHANNEL.sendToServer(new AdminRequest(kind, id, body));
    }
    public static void adminSnapshot(ServerPlayer player, AdminSnapshot snapshot) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), snapshot);
    }
    /**
     * Sends terrain to a player passing m_20310_(2) without sendTerrain's respawn-waiting test or
     * request logging. It shares both maps with sendTerrain, so it sends only a revision not yet
     * delivered and only 5 seconds or more after the last terrain send.
     */
    public static void adminTerrain(ServerPlayer player) {
        if (!player.m_20310_(2)) return;
        MapTerrain terrain = Warfare.INSTANCE.mapTerrain(player);
        long now = System.currentTimeMillis();
        if (terrain == null || now - terrainSentAt.getOrDefault(player, 0L) < 5_000L
                || terrainDelivered.getOrDefault(player, 0L) == terrain.revision) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), terrain);
        terrainDelivered.put(player, terrain.revision); terrainSentAt.put(player, now);
    }
    /**
     * Map ballot entry. The id goes through Battlefields.validId, the name must be non-null,
     * non-blank and at most 48 characters, and votes must be non-negative.
     */
    public record VoteMap(String id, String name, int votes) {
        public VoteMap { Battlefields.validId(id); if (name == null || name.isBlank() || name.length() > 48 || votes < 0) throw new IllegalArgumentException("Invalid map ballot"); }
    }
    /**
     * Map vote screen state. remaining must be 0–60, there can be at most 32 maps with distinct
     * ids, there must be at least one map while voting, and selected must be empty or one of the
     * listed ids.
     */
    public record MapVoteState(boolean voting, int remaining, List<VoteMap> maps, String selected) {
        public MapVoteState {
            maps = List.copyOf(maps);
            // For example, voting false with no maps and selected "" passes. voting true with no
            // maps, or selected "x" when no map has that id, throws.
            if (remaining < 0 || remaining > 60 || maps.size() > 32 || selected == null || selected.length() > 32
                    || maps.stream().map(VoteMap::id).distinct().count() != maps.size() || voting && maps.isEmpty()
                    || !selected.isEmpty() && maps.stream().noneMatch(map -> map.id().equals(selected)))
                throw new IllegalArgumentException("Invalid map vote state");
        }
        static void encode(MapVoteState value, FriendlyByteBuf buffer) {
            buffer.writeBoolean(value.voting); buffer.m_130130_(value.remaining);
            // The map count is written without bounded because the constructor already limits it
            // to 32.
            buffer.m_130130_(value.maps.size());
            for (var map : value.maps) { buffer.m_130072_(map.id, 32); buffer.m_130072_(map.name, 48); buffer.m_130130_(map.votes); }
            buffer.m_130072_(value.selected, 32);
        }
        static MapVoteState decode(FriendlyByteBuf buffer) {
            boolean voting = buffer.readBoolean(); int remaining = buffer.m_130242_();
            // The count is checked before the loop, so at most 32 entries are read. Each VoteMap
            // and then the whole state are checked again by their constructors.
            int count = buffer.m_130242_(); if (count < 0 || count > 32) throw new IllegalArgumentException("Too many vote maps");
            var maps = new ArrayList<VoteMap>(); for (int index = 0; index < count; index++) maps.add(new VoteMap(buffer.m_130136_(32), buffer.m_130136_(48), buffer.m_130242_()));
            return new MapVoteState(voting, remaining, maps, buffer.m_130136_(32));
        }
    }
    /**
     * The client's vote. Battlefields.validId runs when it is built and again when the server
     * decodes it.
     */
    public record MapVoteChoice(String id) {
        public MapVoteChoice { Battlefields.validId(id); }
        static void encode(MapVoteChoice value, FriendlyByteBuf buffer) { buffer.m_130072_(value.id, 32); }
        static MapVoteChoice decode(FriendlyByteBuf buffer) { return new MapVoteChoice(buffer.m_130136_(32)); }
    }
    /**
     * Client side: an invalid id throws from the constructor before anything is sent.
     */
    public static void mapVote(String map) { CHANNEL.sendToServer(new MapVoteChoice(map)); }
    public static void mapVoteState(ServerPlayer player, MapVoteState state) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
    }
    /**
     * Code for the client to copy. recipient must be non-null, and code must be exactly 32
     * lowercase hex characters; this is checked on both sides.
     */
    public record DiscordClipboard(UUID recipient, String code) {
        public DiscordClipboard {
            if (recipient == null || code == null || !code.matches("[a-f0-9]{32}"))
                throw new IllegalArgumentException("Invalid pairing-code packet");
        }
        static void encode(DiscordClipboard value, FriendlyByteBuf buffer) { buffer.m_130077_(value.recipient); buffer.m_130072_(value.code, 32); }
        static DiscordClipboard decode(FriendlyByteBuf buffer) { return new DiscordClipboard(buffer.m_130259_(), buffer.m_130136_(32)); }
        /**
         * True only when the given UUID equals recipient.
         */
        public boolean accepts(UUID local) { return recipient.equals(local); }
        /**
         * Prints the recipient but replaces the code with <redacted>.
         */
        @Override public String toString() { return "DiscordClipboard[recipient=" + recipient + ", code=<redacted>]"; }
    }
    /**
     * Returns false without sending when init has not run or when result.clipboard returns an
     * empty value. result receives the player's UUID and whether CHANNEL.isRemotePresent reports
     * this channel on the player's connection.
     */
    public static boolean copyDiscordCode(ServerPlayer player, DiscordLinkResult result) {
        if (CHANNEL == null) return false;
        var clipboard = result.clipboard(player.m_20148_(), CHANNEL.isRemotePresent(player.f_8906_.f_9742_));
        if (clipboard.isEmpty()) return false;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), clipboard.get());
        return true;
    }
    /**
     * Squad member entry. SquadSnapshot limits it to 4 per snapshot, and its name is written with
     * 32.
     */
    public record SquadMember(UUID id, String name, boolean online) {}
    /**
     * Squad view for one client. The constructor copies members and requires id and leader up to
     * 36 characters, name and invitation up to 32, notice up to 256, at most 4 members, and a code
     * that is empty or 24 uppercase hex characters.
     */
    public record SquadSnapshot(String id, String name, String code, String leader,
                                List<SquadMember> members, String invitation, String notice) {
        public SquadSnapshot {
            members = List.copyOf(members);
            if (id == null || id.length() > 36 || name == null || name.length() > 32
                    || code == null || !code.isEmpty() && !code.matches("[A-F0-9]{24}")
                    || leader == null || leader.length() > 36 || members.size() > 4
                    || invitation == null || invitation.length() > 32
                    || notice == null || notice.length() > 256)
                throw new IllegalArgumentException("Invalid squad snapshot");
        }
        static void encode(SquadSnapshot value, FriendlyByteBuf buffer) {
            buffer.m_130072_(value.id, 36); buffer.m_130072_(value.name, 32);
            buffer.m_130072_(value.code, 24); buffer.m_130072_(value.leader, 36);
            // The member count is written without bounded because the constructor already limits
            // it to 4, the same bound decode uses.
            buffer.m_130130_(value.members.size());
            for (var member : value.members) {
                buffer.m_130077_(member.id); buffer.m_130072_(member.name, 32);
                buffer.writeBoolean(member.online);
            }
            buffer.m_130072_(value.invitation, 32); buffer.m_130072_(value.notice, 256);
        }
        static SquadSnapshot decode(FriendlyByteBuf buffer) {
            // The four strings are read before the member count, matching the encode order.
            String id = buffer.m_130136_(36), name = buffer.m_130136_(32), code = buffer.m_130136_(24),
                    leader = buffer.m_130136_(36); int count = bounded(buffer.m_130242_(), 4);
            var members = new ArrayList<SquadMember>();
            for (int index = 0; index < count; index++) members.add(new SquadMember(buffer.m_130259_(),
                    buffer.m_130136_(32), buffer.readBoolean()));
            return new SquadSnapshot(id, name, code, leader, members, buffer.m_130136_(32), buffer.m_130136_(256));
        }
        /**
         * Prints only the name, so the code and other fields stay out of string output.
         */
        @Override public String toString() {
            return "SquadSnapshot[name=" + name + ", code=<redacted>]";
        }
    }
    /**
     * Squad command from the client. kind must be 0–5 and value at most 64 characters with no ISO
     * control characters; this is checked both when it is built and when it is decoded.
     */
    public record SquadAction(int kind, String value) {
        public SquadAction {
            if (kind < 0 || kind > 5 || value == null || value.length() > 64
                    || value.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("Invalid squad action");
        }
        /**
         * Prints the kind but hides the value.
         */
        @Override public String toString() { return "SquadAction[kind=" + kind + ", value=<redacted>]"; }
        static void encode(SquadAction action, FriendlyByteBuf buffer) {
            buffer.m_130130_(action.kind); buffer.m_130072_(action.value, 64);
        }
        static SquadAction decode(FriendlyByteBuf buffer) { return new SquadAction(buffer.m_130242_(), buffer.m_130136_(64)); }
    }
    /**
     * Client side: an invalid kind or value throws here, before anything is sent.
     */
    public static void squadAction(int kind, String value) { CHANNEL.sendToServer(new SquadAction(kind, value)); }
    /**
     * Sends an EditorOutlineSnapshot to one player. The client hands it to EditorOutlines.receive.
     */
    public static void editorOutlines(ServerPlayer player, EditorOutlineSnapshot snapshot) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), snapshot);
    }

    /**
     * Creates the "warfare:main" channel and registers each message with its own id and a single
     * direction. Both sides must report version "34" exactly, because both acceptance tests are
     * "34"::equals. consumerMainThread runs handlers on the main thread.
     */
    public static void init() {
CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("warfare", "main"), () -> "34", "34"::equals, "34"::equals);
        // Client-bound handlers go through DistExecutor.unsafeRunWhenOn(Dist.CLIENT), so the
        // client classes are only reached on the client.
        CHANNEL.messageBuilder(EditorOutlineSnapshot.class, 21, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EditorOutlineSnapshot::encode).decoder(EditorOutlineSnapshot::decode)
                .consumerMainThread((snapshot, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EditorOutlines.receive(snapshot)))
                .add();
        CHANNEL.messageBuilder(SquadAction.class, 19, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SquadAction::encode).decoder(SquadAction::decode).consumerMainThread((action, context) -> {
                    // A message with no sending player is dropped. The same guard appears in every
                    // server-bound handler.
                    ServerPlayer player = context.get().getSender(); if (player != null) Warfare.INSTANCE.squadAction(player, action);
                }).add();
        CHANNEL.messageBuilder(SquadSnapshot.class, 20, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SquadSnapshot::encode).decoder(SquadSnapshot::decode)
                .consumerMainThread((snapshot, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SquadScreen.receive(snapshot))).add();
        CHANNEL.messageBuilder(DiscordClipboard.class, 18, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DiscordClipboard::encode).decoder(DiscordClipboard::decode)
                .consumerMainThread((value, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> dev.warfare.client.DiscordClipboard.receive(value))).add();
        CHANNEL.messageBuilder(MapVoteState.class, 16, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MapVoteState::encode).decoder(MapVoteState::decode)
                .consumerMainThread((state, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MapVoteScreen.receive(state))).add();
        CHANNEL.messageBuilder(MapVoteChoice.class, 17, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MapVoteChoice::encode).decoder(MapVoteChoice::decode)
                .consumerMainThread((choice, context) -> {
                    // The vote id was already checked by Battlefields.validId during decode.
                    ServerPlayer player = context.get().getSender(); if (player != null) Warfare.INSTANCE.vote(player, choice.id());
                }).add();
        CHANNEL.messageBuilder(AdminRequest.class, 14, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminRequest::encode).decoder(AdminRequest::decode)
                .consumerMainThread((request, context) -> {
                    // AdminProtocol.request already ran on these fields while decode built the
                    // record.
                    ServerPlayer player = context.get().getSender(); if (player != null) Warfare.INSTANCE.requestAdmin(player, request);
                }).add();
        CHANNEL.messageBuilder(AdminSnapshot.class, 15, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminSnapshot::encode).decoder(AdminSnapshot::decode)
                .consumerMainThread((snapshot, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AdminMenu.receive(snapshot))).add();
        CHANNEL.messageBuilder(Scoreboard.class, 13, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Scoreboard::encode).decoder(Scoreboard::decode)
                .consumerMainThread((value, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TabScoreboard.receive(value))).add();
        CHANNEL.messageBuilder(MortarFlight.class, 11, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MortarFlight::encode).decoder(MortarFlight::decode)
                .consumerMainThread((value, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MortarCamera.receive(value))).add();
        CHANNEL.messageBuilder(ScoutMark.class, 12, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ScoutMark::encode).decoder(ScoutMark::decode)
                .consumerMainThread((value, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ScoutMarkers.receive(value))).add();
        // Terrain images go to RespawnTerrain. When they are sent is decided by sendTerrain and
        // adminTerrain.
        CHANNEL.messageBuilder(MapTerrain.class, 8, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MapTerrain::encode).decoder(MapTerrain::decode)
                .consumerMainThread((value, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RespawnTerrain.receive(value))).add();
        CHANNEL.messageBuilder(SpawnState.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SpawnState::encode).decoder(SpawnState::decode)
                .consumerMainThread((spawnState, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RespawnMap.receive(spawnState))).add();
        CHANNEL.messageBuilder(SpawnChoice.class, 7, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SpawnChoice::encode).decoder(SpawnChoice::decode)
                .consumerMainThread((choice, context) -> {
                    // choice.kind is already limited to 0–2 by SpawnChoice.decode.
                    ServerPlayer player = context.get().getSender(); if (player != null) Warfare.INSTANCE.respawns.choose(player, choice);
                }).add();
        CHANNEL.messageBuilder(BattleSound.class, 4, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BattleSound::encode).decoder(BattleSound::decode)
                .consumerMainThread((value, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BattleSounds.receive(value))).add();
        CHANNEL.messageBuilder(ProgressionConfig.class, 24, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ProgressionConfig::encode).decoder(ProgressionConfig::decode)
                .consumerMainThread((value, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientState.progressionConfig(value.body))).add();
        CHANNEL.messageBuilder(ProgressionPurchase.class, 22, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ProgressionPurchase::encode).decoder(ProgressionPurchase::decode)
                .consumerMainThread((value, context) -> {
                    // The three ints are forwarded without checks.
                    ServerPlayer player = context.get().getSender(); if (player != null) Warfare.INSTANCE.purchase(player, value.gun(), value.type(), value.item());
                }).add();
        CHANNEL.messageBuilder(ProgressionSnapshot.class, 23, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ProgressionSnapshot::encode).decoder(ProgressionSnapshot::decode)
                .consumerMainThread((value, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientState.progression(value.data))).add();
        // Dispatches client actions by kind: 0 play, 1 save, 2 leave, 4 resync with open true, 6
        // BotVehicleCrew.eject, 7 explicit terrain request, 9 mortars.close, 10 and 11 save or
        // reset the inventory layout for slot, and 12 reloadLobbyLoadout. Any other kind matches
        // no case and does nothing.
        CHANNEL.messageBuilder(Action.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Action::encode).decoder(Action::decode).consumerMainThread((action, ctx) -> {
                    ServerPlayer sp = ctx.get().getSender(); if (sp == null) return;
                    switch (action.kind) { case 0 -> Warfare.INSTANCE.play(sp);
                        // Kind 1 checks slot 0–2 and LoadoutCatalog.valid. On failure it resyncs
                        // the player with a notice instead of saving.
                        case 1 -> { if (action.slot < 0 || action.slot >= 3 || !LoadoutCatalog.valid(action.loadout)) sync(sp, false, "Invalid equipment selection."); else Warfare.INSTANCE.save(sp, action.slot, action.loadout); } case 2 -> Warfare.INSTANCE.leave(sp); case 4 -> sync(sp, true); case 6 -> BotVehicleCrew.eject(sp); case 7 -> sendTerrain(sp, true); case 9 -> Warfare.INSTANCE.mortars.close(sp); case 10 -> Warfare.INSTANCE.saveInventoryLayout(sp, action.slot); case 11 -> Warfare.INSTANCE.resetInventoryLayout(sp, action.slot); case 12 -> Warfare.INSTANCE.reloadLobbyLoadout(sp); }
                }).add();
        CHANNEL.messageBuilder(State.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(State::encode).decoder(State::decode)
                .consumerMainThread((s, ctx) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientState.receive(s))).add();
        // Combatant lists go to ClientState.combatants. sync sends them right after State.
        CHANNEL.messageBuilder(Combatants.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Combatants::encode).decoder(Combatants::decode)
                .consumerMainThread((value, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientState.combatants(value))).add();
        // Combat events go to CombatHud. combat() sends them one player at a time.
        CHANNEL.messageBuilder(Combat.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Combat::encode).decoder(Combat::decode)
                .consumerMainThread((combat, ctx) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CombatHud.receive(combat))).add();
    }

    /**
     * Resync with an empty notice.
     */
    public static void sync(ServerPlayer sp, boolean open) { sync(sp, open, ""); }
    /**
     * Sends the player's whole client view in a fixed order: progression config if the rules
     * object changed, progression snapshot, scoreboard, squad snapshot, State, combatants, and
     * then spawnState, which may also send terrain.
     */
    public static void sync(ServerPlayer sp, boolean open, String notice) {
        Warfare w = Warfare.INSTANCE; var p = w.db.profile(sp.m_20148_());
        // Builds exactly the three loadouts State.decode expects. Each one's armor is replaced by
        // issuedArmor for that loadout's class.
        var copies = new java.util.ArrayList<Database.Loadout>(); for (int i = 0; i < 3; i++) { var l = w.db.equipped(sp.m_20148_(), i); copies.add(l.withArmor(w.issuedArmor(sp, l.classId()))); }
        // put returns the previous rules. The config therefore goes out on a player's first sync,
        // when the previous value is null, and whenever ProgressionRules.active() returns a
        // different object.
        ProgressionRules rules = ProgressionRules.active(); if (progressionSent.put(sp, rules) != rules) CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new ProgressionConfig(rules.json()));
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new ProgressionSnapshot(w.db.progression(sp.m_20148_())));
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new Scoreboard(w.scoreboardRows(sp)));
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), w.squadSnapshot(sp));
        // Team names come from the same w.teamNames() call for both lists, which satisfies State's
        // two-and-two requirement.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new State(p.xp(), p.currency(), p.kills(), p.deaths(), p.assists(), p.captures(), p.selected(),
                java.util.List.copyOf(copies), w.assignedTeam(sp), w.remaining(),
                w.score(0), w.score(1), w.deployed(sp), w.active(), w.paused(),
                w.objectives(), w.squadNames(sp), open, notice, w.teamNames().list(),
                w.teamNames().shortList()));
        // spawnState runs last, so any terrain it sends arrives after the state packets.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), w.combatants(sp)); spawnState(sp); }
    /**
     * Client side: asks the server to buy the given item. The ints are sent without checks.
     */
    public static void purchase(int gun, int type, int item) { CHANNEL.sendToServer(new ProgressionPurchase(gun, type, item)); }
    public static void action(int kind, int slot, Database.Loadout loadout) { CHANNEL.sendToServer(new Action(kind, slot, loadout)); }
    /**
     * Shorthand for kinds that ignore slot and loadout. Slot 0 and Database.Loadout(0, 2, 0) are
     * still sent because decode always reads both.
     */
    public static void action(int kind) { action(kind, 0, new Database.Loadout(0, 2, 0)); }
    /**
     * Private, so the class is used only through its static members.
     */
    private Network() {}
}
