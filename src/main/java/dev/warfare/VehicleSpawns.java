/*
 * Keeps a set of named vehicle spawn points and the one live vehicle bound to each. start builds a
 * catalog of vehicle entity types, loads the points from vehicle-spawns.json, and rebinds tagged
 * vehicles already present; tick then creates vehicles at unbound, eligible points. The join and
 * leave event handlers keep each point's stored UUID in step with the world: rejected copies are
 * cancelled, and killed or discarded vehicles start a respawn cooldown. Admin JSON edits and the
 * Brigadier commands change the same points map and save it after each change. start must run
 * before the other calls, and stop saves and clears every map.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;

final class VehicleSpawns {

    /**
     * Persistent-data key holding the spawn point's name on each spawned vehicle; join, leave,
     * adopt and start read it to link an entity back to its point.
     */
    private static final String TAG = "WarfareVehicleSpawn";

    /**
     * Keyed by point name. Insertion order sets the order of the list command, adminPoints and the
     * values handed to VehicleSpawnStore.save.
     */
    private final Map<String, VehicleSpawnStore.Point> points = new LinkedHashMap<>();

    /**
     * Wall-clock millisecond time before which a point may not spawn. A missing entry reads as 0,
     * so the point is ready at once. It is never saved, so cooldowns reset on restart.
     */
    private final Map<String, Long> ready = new HashMap<>();

    /**
     * Sorted ids of the entity types that passed both VehicleCatalog checks in start. It gates add
     * and adminEdit and feeds the type suggestions.
     */
    private final Set<String> catalog = new TreeSet<>();

    /**
     * Null before start and after stop; tick, join and leave return early while it is null.
     */
    private MinecraftServer server;

    private Path file;

    /**
     * Set first in stop, so events fired during shutdown cannot rebind points or write the file.
     */
    private boolean closing;

    /**
     * True only after a successful load. It keeps stop from writing an empty points map over the
     * file when loading threw.
     */
    private boolean loaded;

    /**
     * Fills the catalog by making one probe entity per registered type whose id passes supportedId
     * and keeping the id only if supportedEntity accepts that instance. The probe is then passed
     * to m_146870_. Checking the id first avoids instantiating every registered type. A load
     * failure is rethrown as IllegalStateException, with loaded left false.
     */
    void start(MinecraftServer server) {
        this.server = server;
        closing = false;
        file = Battlefields.configuration(
                server.m_129843_(LevelResource.f_78182_),
                "vehicle-spawns.json");
        for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (!VehicleCatalog.supportedId(key.toString())) {
                continue;
            }
            Entity test = ForgeRegistries.ENTITY_TYPES
                    .getValue(key)
                    .m_20615_(server.m_129783_());
            if (VehicleCatalog.supportedEntity(test)) {
                catalog.add(key.toString());
            }
            if (test != null) {
                test.m_146870_();
            }
        }
        try {
            // Points are keyed by name, so if the file holds two points with one name, the later
            // one replaces the earlier.
            for (var point : VehicleSpawnStore.load(file)) {
                points.put(point.name, point);
            }
            loaded = true;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load vehicle spawn points", exception);
        }
        // Gated points drop any vehicle they still reference from the previous run.
        boolean legacyCleared = false;
        for (var point : points.values()) {
            if (!VehicleSpawnRules.gated(point) || point.vehicle == null) {
                continue;
            }
            point.vehicle = null;
            legacyCleared = true;
        }
        // Writes the file only when some binding was actually cleared.
        if (legacyCleared) {
            save();
        }
        // Scans the entities each level currently returns and tries to rebind every supported,
        // tagged vehicle. A vehicle that adopt rejects (unknown point, ineligible point, or
        // another UUID already bound) is passed to m_146870_. Entities not reached here go through
        // join later.
        for (var level : server.m_129785_()) {
            for (Entity vehicle : level.m_8583_()) {
                if (VehicleCatalog.supportedEntity(vehicle)
                        && vehicle.getPersistentData().m_128441_(TAG)
                        && !adopt(vehicle)) {
                    vehicle.m_146870_();
                }
            }
        }
    }

    /**
     * Saves before clearing, so the file reflects the final bindings. Clearing the maps means the
     * next start rebuilds everything from disk.
     */
    void stop() {
        closing = true;
        if (loaded) {
            save();
        }
        loaded = false;
        points.clear();
        ready.clear();
        catalog.clear();
        server = null;
    }

    /**
     * A no-op before start has set the path. Any write failure becomes an IllegalStateException,
     * which adminEdit catches to roll back its change.
     */
    private void save() {
        if (file == null) {
            return;
        }
        try {
            VehicleSpawnStore.save(file, points.values());
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot save vehicle spawn points", exception);
        }
    }

    /**
     * Spawns at most two vehicles per tick across all points. A failed spawn delays that point by
     * three seconds.
     */
    void tick() {
        if (server == null || closing) {
            return;
        }
        // At most two spawn attempts per tick.
        int budget = 2;
        long now = System.currentTimeMillis();
        for (var point : points.values()) {
            if (point.vehicle != null) {
                continue;
            }
            // Short-circuiting means the budget is only spent by points that are eligible and off
            // cooldown. With three such points, the first takes the budget from 2 to 1, the second
            // from 1 to 0, and the third sees 0, fails the check and waits for a later tick.
            if (!eligible(point)
                    || now < ready.getOrDefault(point.name, 0L)
                    || budget-- <= 0) {
                continue;
            }
            // A successful spawn sets point.vehicle, so the point is skipped at the top of the
            // loop until leave clears it.
            if (!spawn(point)) {
                ready.put(point.name, now + 3000L);
            }
        }
    }

    /**
     * Resolves the stored dimension id to a server level. The result is null when the server has
     * no level with that id; every caller checks for this.
     */
    private ServerLevel level(VehicleSpawnStore.Point point) {
        return server.m_129880_(
                ResourceKey.m_135785_(
                        Registries.f_256858_,
                        new ResourceLocation(point.dimension)));
    }

    /**
     * Feeds the live match state (the active flag, both team scores and the elapsed seconds) into
     * the shared unlock rule.
     */
    private boolean eligible(VehicleSpawnStore.Point point) {
        var warfare = Warfare.INSTANCE;
        return VehicleSpawnRules.eligible(
                point,
                warfare.active(),
                warfare.matchScore(0),
                warfare.matchScore(1),
                warfare.elapsedSeconds());
    }

    /**
     * One-line state for the admin views. A bound point reads Active when its UUID is found in its
     * level and Unloaded otherwise. A locked point joins only the thresholds that are set:
     * requiredScore 50, requiredElapsedSeconds 300 and requireBoth false give "Locked: 50 team
     * score OR 300s elapsed", while a score of 0 leaves just "Locked: 300s elapsed".
     */
    private String status(VehicleSpawnStore.Point point) {
        if (point.vehicle != null) {
            return level(point) != null && level(point).m_8791_(point.vehicle) != null
                    ? "Active" : "Unloaded";
        }
        if (!eligible(point)) {
            return "Locked: "
                    + (point.requiredScore > 0 ? point.requiredScore + " team score" : "")
                    + (point.requiredScore > 0 && point.requiredElapsedSeconds > 0 ? (point.requireBoth ? " AND " : " OR ") : "")
                    + (point.requiredElapsedSeconds > 0 ? point.requiredElapsedSeconds + "s elapsed" : "");
        }
        return System.currentTimeMillis() < ready.getOrDefault(point.name, 0L)
                ? "Respawn cooldown" : "Awaiting spawn";
    }

    /**
     * Every failure returns false, and tick turns that into a three-second retry. The checks run
     * from cheapest to most costly: the unlock rule, the level and catalog checks, the m_46805_
     * test on the spawn block, instance creation, and the m_45756_ collision-box test on the
     * positioned vehicle.
     */
    private boolean spawn(VehicleSpawnStore.Point point) {
        if (!eligible(point)) {
            return false;
        }
        var level = this.level(point);
        if (level == null
                || !catalog.contains(point.type)
                || !level.m_46805_(BlockPos.m_274561_(point.x, point.y, point.z))) {
            return false;
        }

        var type = ForgeRegistries.ENTITY_TYPES
                .getValue(new ResourceLocation(point.type));
        var vehicle = type.m_20615_(level);
        // Checked again on the real instance, because creation in this level can fail or yield an
        // entity the catalog would not accept.
        if (!VehicleCatalog.supportedEntity(vehicle)) {
            if (vehicle != null) {
                vehicle.m_146870_();
            }
            return false;
        }
        vehicle.m_7678_(point.x, point.y, point.z, point.yaw, 0f);
        if (!level.m_45756_(vehicle, vehicle.m_20191_())) {
            vehicle.m_146870_();
            return false;
        }
        // The name tag and team id (0, 1, or -1 for neutral) are written before the vehicle enters
        // the level, because join, leave and adopt read them from that point on.
        vehicle.getPersistentData().m_128359_(TAG, point.name);
        vehicle.getPersistentData().m_128405_("WarfareVehicleTeam", point.team);
        VehicleCatalog.provision(vehicle);
        // The binding is recorded and saved before the m_7967_ call, so any join-event check
        // against this point already sees this UUID and accepts the entity. If the call returns
        // false, the binding is undone and saved again.
        point.vehicle = vehicle.m_20148_();
        save();
        if (!level.m_7967_(vehicle)) {
            point.vehicle = null;
            save();
            vehicle.m_146870_();
            return false;
        }
        return true;
    }

    /**
     * Decides whether a tagged entity may belong to its point, and returns false to have it
     * cancelled or discarded. A point with no bound vehicle accepts the entity only while it is
     * eligible, and then binds to it and saves. A bound point accepts only its own UUID, so any
     * other vehicle carrying the same tag is rejected. Accepted VehicleEntity instances also get
     * VehicleAmmo.provision.
     */
    private boolean adopt(Entity vehicle) {
        var name = vehicle.getPersistentData().m_128461_(TAG);
        var point = points.get(name);
        // The && binds tighter than the ||, so the last clause reads as bound-and-different.
        if (point == null
                || (point.vehicle == null && !eligible(point))
                || point.vehicle != null
                && !point.vehicle.equals(vehicle.m_20148_())) {
            return false;
        }
        if (point.vehicle == null) {
            point.vehicle = vehicle.m_20148_();
            save();
        }
        if (vehicle instanceof VehicleEntity mcspVehicle) {
            VehicleAmmo.provision(mcspVehicle);
        }
        return true;
    }

    /**
     * Ignores levels whose f_46443_ flag is set. A tagged entity that adopt rejects is cancelled,
     * so removed or duplicate vehicles never enter the level.
     */
    void join(EntityJoinLevelEvent event) {
        if (server == null || closing || event.getLevel().f_46443_) {
            return;
        }
        if (event.getEntity().getPersistentData().m_128441_(TAG)
                && !adopt(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Acts only for the vehicle a point is currently bound to. An untracked tag, or a point whose
     * vehicle is null, fails the UUID equality test and returns.
     */
    void leave(EntityLeaveLevelEvent event) {
        if (server == null || closing || event.getLevel().f_46443_) {
            return;
        }
        var vehicle = event.getEntity();
        var point = points.get(vehicle.getPersistentData().m_128461_(TAG));
        if (point == null || !vehicle.m_20148_().equals(point.vehicle)) {
            return;
        }
        var reason = vehicle.m_146911_();
        // Any other removal reason keeps the binding, which status then reports as Unloaded.
        // KILLED or DISCARDED frees the point and sets its cooldown; respawnSeconds 60 gives a
        // ready time 60000 ms from now.
        if (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED) {
            point.vehicle = null;
            ready.put(point.name, System.currentTimeMillis()
                    + point.respawnSeconds * 1000L);
            save();
        }
    }

    /**
     * Flattens each point into an ordered field map for the admin interface, with status computed
     * fresh on each call.
     */
    List<Map<String, Object>> adminPoints() {
        var result = new ArrayList<Map<String, Object>>();
        for (var point : points.values()) {
            var view = new LinkedHashMap<String, Object>();
            view.put("name", point.name);
            view.put("type", point.type);
            view.put("dimension", point.dimension);
            view.put("x", point.x);
            view.put("y", point.y);
            view.put("z", point.z);
            view.put("yaw", point.yaw);
            view.put("team", point.team);
            view.put("respawnSeconds", point.respawnSeconds);
            view.put("requiredScore", point.requiredScore);
            view.put("requiredElapsedSeconds", point.requiredElapsedSeconds);
            view.put("requireBoth", point.requireBoth);
            view.put("status", status(point));
            result.add(view);
        }
        return result;
    }

    /**
     * Ordered by type id, because the catalog is a sorted set.
     */
    Map<String, String> adminLabels() {
        var labels = new LinkedHashMap<String, String>();
        for (var type : catalog) {
            labels.put(type, VehicleCatalog.label(type));
        }
        return labels;
    }

    /**
     * Returns a copy, so callers cannot change the catalog.
     */
    List<String> adminTypes() {
        return new ArrayList<>(catalog);
    }

    /**
     * Applies an admin change given as JSON. Both the vehicle-delete and vehicle-save branches
     * save straight away and put the previous map entry back if the save throws, so the map never
     * holds a change that failed to reach disk. Errors from invalid input are thrown as
     * IllegalArgumentException.
     */
    void adminEdit(JsonObject payload) {
        var name = payload.get("name").getAsString();
        var previous = points.get(name);
        var operation = payload.get("operation").getAsString();
        if (operation.equals("vehicle-delete")) {
            if (previous == null) {
                throw new IllegalArgumentException("Unknown vehicle spawn");
            }
            // The point and its cooldown are gone before the bound vehicle reaches m_146870_, so
            // leave finds no point for it and starts no cooldown.
            points.remove(name);
            try {
                save();
            } catch (RuntimeException saveError) {
                points.put(name, previous);
                throw saveError;
            }
            ready.remove(name);
            if (previous.vehicle != null) {
                for (var level : server.m_129785_()) {
                    var vehicle = level.m_8791_(previous.vehicle);
                    if (vehicle != null) vehicle.m_146870_();
                }
            }
            return;
        }
        if (!operation.equals("vehicle-save")) {
            throw new IllegalArgumentException("Unknown operation");
        }
        var type = payload.get("type").getAsString();
        if (!catalog.contains(type)) {
            throw new IllegalArgumentException(
                    "Unknown MCSP vehicle type");
        }
        // The 128-point limit applies only to new names; an existing point can still be replaced
        // when the map is full.
        if (previous == null && points.size() >= 128) {
            throw new IllegalArgumentException("Maximum 128 vehicle spawns");
        }
        var replacement = new VehicleSpawnStore.Point(
                name,
                type,
                payload.get("dimension").getAsString(),
                payload.get("x").getAsDouble(),
                payload.get("y").getAsDouble(),
                payload.get("z").getAsDouble(),
                payload.get("yaw").getAsFloat(),
                payload.get("team").getAsInt(),
                payload.get("respawnSeconds").getAsInt());
        // Unlock fields left out of the payload keep the previous point's values, or 0 and false
        // for a new point. intValueExact throws ArithmeticException on fractional or out-of-range
        // numbers rather than truncating them.
        replacement.requiredScore = payload.has("requiredScore")
                ? payload.get("requiredScore").getAsBigDecimal().intValueExact()
                : previous == null ? 0 : previous.requiredScore;
        replacement.requiredElapsedSeconds = payload.has("requiredElapsedSeconds")
                ? payload.get("requiredElapsedSeconds").getAsBigDecimal().intValueExact()
                : previous == null ? 0 : previous.requiredElapsedSeconds;
        replacement.requireBoth = payload.has("requireBoth")
                ? payload.get("requireBoth").getAsBoolean()
                : previous != null && previous.requireBoth;
        VehicleSpawnStore.validate(replacement);
        var level = level(replacement);
        // The build-height bound is inclusive at m_141937_ and exclusive at m_151558_.
        if (level == null
                || replacement.y < level.m_141937_()
                || replacement.y >= level.m_151558_()) {
            throw new IllegalArgumentException(
                    "Invalid dimension or height");
        }
        // A replaced point keeps its bound vehicle, so changing the settings does not orphan or
        // respawn the current vehicle.
        if (previous != null) {
            replacement.vehicle = previous.vehicle;
        }
        points.put(name, replacement);
        try {
            save();
        } catch (RuntimeException saveError) {
            if (previous == null) {
                points.remove(name);
            } else {
                points.put(name, previous);
            }
            throw saveError;
        }
        // A new name starts with no cooldown, while a replaced point keeps any cooldown it already
        // had.
        if (previous == null) {
            ready.remove(name);
        }
    }

    /**
     * Snapshot of the point names for command suggestions.
     */
    private List<String> names() {
        return new ArrayList<>(points.keySet());
    }

    /**
     * Backs both the add and set commands. Only IllegalArgumentException is turned into an error
     * message and a return of 0; a save failure propagates. The point is saved before the
     * immediate spawn attempt, and if that attempt fails the point stays with no cooldown entry,
     * so tick retries it on its next pass.
     */
    private int add(CommandSourceStack source, String name,
                    String type, String team, Vec3 position,
                    float yaw, int respawnSeconds) {
        try {
            // Duplicate names are rejected here, so the set command cannot overwrite an existing
            // point either.
            if (points.containsKey(name)) {
                throw new IllegalArgumentException(
                        "Name already exists; remove it first.");
            }
            if (points.size() >= 128) {
                throw new IllegalArgumentException(
                        "Maximum 128 vehicle spawn points.");
            }
            if (!catalog.contains(type)) {
                throw new IllegalArgumentException(
                        "Unknown MCSP vehicle. Use /warfare admin vehicle types.");
            }
            // Maps the team word to the stored id: russia 0, ukraine 1, neutral -1.
            int teamId = switch (team) {
                case "russia" -> 0;
                case "ukraine" -> 1;
                case "neutral" -> -1;
                default -> throw new IllegalArgumentException(
                        "Team must be russia, ukraine or neutral.");
            };
            var point = new VehicleSpawnStore.Point(
                    name,
                    type,
                    source.m_81372_().m_46472_().m_135782_().toString(),
                    position.f_82479_,
                    position.f_82480_,
                    position.f_82481_,
                    yaw,
                    teamId,
                    respawnSeconds);
            // Checked against the command source's level, the same level whose id was stored as
            // the point's dimension.
            if (position.f_82480_ < source.m_81372_().m_141937_()
                    || position.f_82480_
                    >= source.m_81372_().m_151558_()) {
                throw new IllegalArgumentException(
                        "Position is outside build height.");
            }
            points.put(name, point);
            save();
            boolean spawned = spawn(point);
            source.m_288197_(() -> Messages.success(
                    "Saved vehicle spawn " + name
                            + " (" + type + "), facing "
                            + Math.round(yaw)
                            + "°, respawn "
                            + respawnSeconds
                            + "s. "
                            + (spawned
                            ? "Vehicle spawned."
                            : "Waiting for the chunk to load or the spawn area to clear.")),
                    false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.m_81352_(Messages.error(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Removes the point, clears its cooldown and saves before the bound vehicle is passed to
     * m_146870_, so leave ignores that vehicle. A vehicle in an unloaded chunk is later rejected
     * in join, because adopt no longer finds its point.
     */
    private int remove(CommandSourceStack source, String name) {
        var point = points.remove(name);
        if (point == null) {
            source.m_81352_(Messages.error(
                    "Unknown vehicle spawn: " + name));
            return 0;
        }
        ready.remove(name);
        save();
        if (point.vehicle != null) {
            for (var level : server.m_129785_()) {
                Entity vehicle = level.m_8791_(point.vehicle);
                if (vehicle != null) {
                    vehicle.m_146870_();
                }
            }
        }
        source.m_288197_(() -> Messages.success(
                "Removed vehicle spawn " + name
                        + " and its vehicle. Unloaded vehicles are removed when their chunk loads."),
                false);
        return 1;
    }

    /**
     * With explicit arguments, the position and yaw come from the command; otherwise they come
     * from the executing entity. The respawn time defaults to 60 seconds.
     */
    private int create(CommandContext<CommandSourceStack> context,
                       boolean hasPosition, boolean hasRespawn)
            throws CommandSyntaxException {
        var position = hasPosition
                ? Vec3Argument.m_120844_(context, "position")
                : context.getSource().m_81375_().m_20182_();
        float yaw = hasPosition
                ? FloatArgumentType.getFloat(context, "yaw")
                : context.getSource().m_81375_().m_146908_();
        return add(
                context.getSource(),
                StringArgumentType.getString(context, "name"),
                ResourceLocationArgument.m_107011_(context, "type").toString(),
                StringArgumentType.getString(context, "team"),
                position,
                yaw,
                hasRespawn
                        ? IntegerArgumentType.getInteger(context, "respawn_seconds")
                        : 60);
    }

    /**
     * Serializes the existing point with Gson, so adminEdit receives every field it reads, and
     * then overrides the three unlock fields. The change therefore goes through the same
     * validation, save and rollback path as any admin edit. Only the words either and both are
     * accepted, and both sets requireBoth.
     */
    private int unlock(CommandContext<CommandSourceStack> context) {
        var name = StringArgumentType.getString(context, "name");
        var mode = StringArgumentType.getString(context, "mode");
        var point = points.get(name);
        if (point == null
                || !(mode.equals("either") || mode.equals("both"))) {
            context.getSource().m_81352_(
                    Messages.error("Select an existing vehicle spawn and either/both mode."));
            return 0;
        }
        var payload = new Gson().toJsonTree(point).getAsJsonObject();
        payload.addProperty("operation", "vehicle-save");
        payload.addProperty("requiredScore",
                IntegerArgumentType.getInteger(context, "score"));
        payload.addProperty("requiredElapsedSeconds",
                IntegerArgumentType.getInteger(context, "elapsed_seconds"));
        payload.addProperty("requireBoth", mode.equals("both"));
        adminEdit(payload);
        context.getSource().m_288197_(() -> Messages.success(
                "Updated unlock requirements for " + name + ". "
                        + status(points.get(name))
                        + ". Existing vehicles remain until destroyed."),
                false);
        return 1;
    }

    /**
     * Builds the vehicle command tree, whose every branch sits under a node that requires
     * m_6761_(2).
     */
    LiteralArgumentBuilder<CommandSourceStack> commands() {
        var vehicle = Commands.m_82127_("vehicle")
                .requires(source -> source.m_6761_(2));
        vehicle.then(Commands.m_82127_("unlock")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((context, builder) ->
                                SharedSuggestionProvider.m_82970_(names(), builder))
                        .then(Commands.m_82129_("score", IntegerArgumentType.integer(0, 1_000_000))
                                .then(Commands.m_82129_("elapsed_seconds", IntegerArgumentType.integer(0, 3600))
                                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                        List.of("either", "both"), builder))
                                                .executes(this::unlock))))));
        // Reports each SoldierEntity riding a VehicleEntity in any level, giving its seat, weapon,
        // available ammo and current target. It returns the number reported, with a notice when
        // there are none.
        vehicle.then(Commands.m_82127_("crews")
                .executes(context -> {
                    int count = 0;
                    for (var level : server.m_129785_()) {
                        for (Entity entity : level.m_8583_()) {
                            if (!(entity instanceof VehicleEntity mcspVehicle)) {
                                continue;
                            }
                            for (Entity passenger : mcspVehicle.m_20197_()) {
                                if (!(passenger instanceof SoldierEntity soldier)) {
                                    continue;
                                }
                                // The ammo count falls back to 0 when the vehicle reports no gun
                                // data for this soldier.
                                int seat = mcspVehicle.getSeatIndex(soldier);
                                GunData gun = mcspVehicle.getGunData(soldier);
                                String text = mcspVehicle.m_7755_().getString()
                                        + " · " + soldier.m_7755_().getString()
                                        + " · seat " + seat
                                        + " · weapon " + mcspVehicle.getGunName(seat)
                                        + " · ammo "
                                        + (gun == null ? 0 : gun.currentAvailableAmmo(mcspVehicle))
                                        + " · target "
                                        + (soldier.m_5448_() == null
                                           ? "none"
                                           : soldier.m_5448_().m_7755_().getString());
                                context.getSource().m_288197_(
                                        () -> Messages.info(text), false);
                                count++;
                            }
                        }
                    }
                    if (count == 0) {
                        context.getSource().m_288197_(
                                () -> Messages.info("No bot vehicle passengers."), false);
                    }
                    return count;
                }));
        // Runs the crew check on the command source's level and returns the vehicle count. An
        // IllegalStateException is shown as an error and gives 0.
        vehicle.then(Commands.m_82127_("validatecrew")
                .executes(context -> {
                    try {
                        int validated = VehicleCrewDiagnostics.validate(
                                context.getSource().m_81372_());
                        context.getSource().m_288197_(
                                () -> Messages.success(
                                        "Validated native boarding capacity, driver preservation and bot-only ejection for "
                                                + validated + " MCSP vehicles."),
                                false);
                        return validated;
                    } catch (IllegalStateException exception) {
                        context.getSource().m_81352_(
                                Messages.error(exception.getMessage()));
                        return 0;
                    }
                }));
        // The report string is shown unchanged; a failure is reported the same way as in
        // validatecrew.
        vehicle.then(Commands.m_82127_("validatecombat")
                .executes(context -> {
                    try {
                        var report = VehicleCombatDiagnostics.validate(
                                context.getSource().m_81372_());
                        context.getSource().m_288197_(
                                () -> Messages.info(report), false);
                        return 1;
                    } catch (IllegalStateException exception) {
                        context.getSource().m_81352_(
                                Messages.error(exception.getMessage()));
                        return 0;
                    }
                }));
        // Returns the number of weapons checked, or 0 when VehicleAmmo.validate throws
        // IllegalStateException.
        vehicle.then(Commands.m_82127_("validateammo")
                .executes(context -> {
                    try {
                        int weapons = VehicleAmmo.validate(
                                context.getSource().m_81372_());
                        context.getSource().m_288197_(
                                () -> Messages.success(
                                        "Validated finite starting ammo and repeat-provision protection for "
                                                + weapons + " MCSP weapons."),
                                false);
                        return weapons;
                    } catch (IllegalStateException exception) {
                        context.getSource().m_81352_(
                                Messages.error(exception.getMessage()));
                        return 0;
                    }
                }));
        vehicle.then(Commands.m_82127_("types")
                .executes(context -> {
                    context.getSource().m_288197_(() -> Messages.info(
                                    "Vehicles (" + catalog.size()
                                            + "): " + String.join(", ", catalog)),
                            false);
                    return catalog.size();
                }));
        // Prints a header with the point count and then one line per point in map order, and
        // returns the point count. A negative team id is shown as Neutral.
        vehicle.then(Commands.m_82127_("list")
                .executes(context -> {
                    context.getSource().m_288197_(() -> Messages.info(
                                    points.isEmpty()
                                            ? "No vehicle spawn points configured."
                                            : "Vehicle spawn points: " + points.size()),
                            false);
                    for (var point : points.values()) {
                        var level = level(point);
                        Entity spawned = point.vehicle == null || level == null
                                ? null : level.m_8791_(point.vehicle);
                        String state = status(point);
                        context.getSource().m_288197_(
                                () -> Messages.info(
                                        point.name
                                                + " · " + point.type
                                                + " · " + (point.team < 0 ? "Neutral" : Warfare.teamName(point.team))
                                                + " · " + point.dimension
                                                + " " + String.format(
                                                Locale.ROOT,
                                                "%.1f %.1f %.1f",
                                                point.x, point.y, point.z)
                                                + " · " + point.respawnSeconds
                                                + "s · " + state),
                                false);
                    }
                    return points.size();
                }));
        // Name suggestions come from a fresh copy of the keys each time.
        vehicle.then(Commands.m_82127_("remove")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((context, builder) ->
                                SharedSuggestionProvider.m_82970_(names(), builder))
                        .executes(context ->
                                remove(context.getSource(),
                                        StringArgumentType.getString(context, "name")))));
        // Grammar for add: name, type, team and an optional respawn time from 5 to 3600 seconds.
        // The position and yaw are taken from the executing entity.
        var teamArgument = Commands.m_82129_("team", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                        List.of("russia", "ukraine", "neutral"), builder))
                .executes(context -> create(context, false, false));
        teamArgument.then(Commands.m_82129_("respawn_seconds", IntegerArgumentType.integer(5, 3600))
                .executes(context -> create(context, false, true)));
        var typeArgument = Commands.m_82129_("type", ResourceLocationArgument.m_106984_())
                .suggests((context, builder) ->
                        SharedSuggestionProvider.m_82970_(catalog, builder))
                .then(teamArgument);
        vehicle.then(Commands.m_82127_("add")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .then(typeArgument)));
        // Grammar for set: name, type, team, then an explicit position and a yaw from -360 to 360,
        // with the same optional respawn bound as add.
        var yawArgument = Commands.m_82129_("yaw",
                FloatArgumentType.floatArg(-360f, 360f))
                .executes(context -> create(context, true, false));
        yawArgument.then(Commands.m_82129_("respawn_seconds", IntegerArgumentType.integer(5, 3600))
                .executes(context -> create(context, true, true)));
        var positionArgument = Commands.m_82129_("position", Vec3Argument.m_120841_())
                .then(yawArgument);
        var setTeamArgument = Commands.m_82129_("team", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                        List.of("russia", "ukraine", "neutral"), builder))
                .then(positionArgument);
        var setTypeArgument = Commands.m_82129_("type", ResourceLocationArgument.m_106984_())
                .suggests((context, builder) ->
                        SharedSuggestionProvider.m_82970_(catalog, builder))
                .then(setTeamArgument);
        vehicle.then(Commands.m_82127_("set")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .then(setTypeArgument)));
        return vehicle;
    }
}
