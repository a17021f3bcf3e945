/*
 * Keeps a persistent set of named mortar and ammo-pile emplacements in step with the world. Each
 * emplacement is saved in mortars.json with its placement and health. start loads the points and
 * removes stray managed entities, and tick respawns or refreshes mortars, piles and their health
 * labels. The player hooks (interact, repair, usePile, protectBreak) look up a point by name or by
 * pile block, then gate use through EmplacementPolicy with that point's capture zone. Firing a
 * shell opens a Flight for the player: join binds it to the launched shell, and flightTick streams
 * the camera and chunks until endFlight. The capture and pileIndex maps are derived from points,
 * so rebuildCapture must run after any change to points.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity;
import com.atsuishio.superbwarfare.entity.vehicle.MortarEntity;
import com.atsuishio.superbwarfare.item.common.ammo.MortarShell;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public final class Mortars {
    /**
     * Keyed by emplacement name in insertion order. That order decides which points tick spawns
     * first when it hits its per-call spawn limit.
     */
    private final Map<String, MortarStore.Point> points = new LinkedHashMap<>();
    private final Map<String, Long> missingSince = new HashMap<>();
    /**
     * One zone per point name, rebuilt by rebuildCapture. damage, tick, repair and resetMatch read
     * zone fields from capture.get without a null check, so every point needs an entry.
     */
    private final Map<String, Warfare.Zone> capture = new LinkedHashMap<>();
    /**
     * The overworld capturable subset of capture, replaced as a whole on each rebuild and handed
     * out by captureZones.
     */
    private List<Warfare.Zone> captureZones = List.of();
    /**
     * Dimension, then pile anchor block, then ammo point. Block events use it to find the
     * emplacement behind a pile in one lookup.
     */
    private final Map<ResourceKey<Level>, Map<BlockPos, MortarStore.Point>> pileIndex = new HashMap<>();
    /**
     * Game time of each player's last repair, used for the 20-tick repair cooldown. Cleared per
     * player by close.
     */
    private final Map<UUID, Long> repairs = new HashMap<>();
    /**
     * Names of ammo points whose pile has existed since the last match reset. If a seen pile is
     * later missing, tick treats it as destroyed.
     */
    private final Set<String> seenPiles = new HashSet<>();
    private MinecraftServer server;
    private Path file;

    void start(MinecraftServer server) {
        this.server = server;
        // The store lives beside the world save under the name mortars.json, resolved through
        // Battlefields.configuration.
        file = Battlefields.configuration(server.m_129843_(LevelResource.f_78182_), "mortars.json");
        try {
            for (var point : MortarStore.load(file)) points.put(point.name, point);
            // Must follow loading so every loaded point has a zone and, for ammo points, a
            // pileIndex entry before tick or any event reads them.
            rebuildCapture();
            if (Files.exists(file)) {
                var root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                // Files with no schema field, or one below 2, have their stored entity ids dropped
                // and readyAt zeroed, so tick spawns fresh mortars at once. The result is saved,
                // so this conversion runs once per file.
                if (!root.has("schema") || root.get("schema").getAsInt() < 2) {
                    for (var point : points.values()) {
                        if (point.entity != null) {
                            point.entity = null;
                            point.readyAt = 0L;
                        }
                    }
                    save();
                }
            }
        } catch (Exception exception) {
            // Any load or parse failure surfaces as an unchecked exception from start instead of
            // leaving a partial set of points.
            throw new IllegalStateException("Cannot load mortars", exception);
        }

        // Sweeps entities already in loaded levels. A managed mortar that adopt refuses is
        // removed, and if its point still names that id the link is cleared so tick can spawn a
        // replacement.
        for (var level : server.m_129785_())
            for (var entity : level.m_8583_()) {
                if (entity instanceof MortarEntity mortar && managed(mortar) && !adopt(mortar)) {
                    var stored = points.get(mortar.getPersistentData().m_128461_("WarfareMortarLocation"));
                    if (stored != null && mortar.m_20148_().equals(stored.entity)) stored.entity = null;
                    mortar.m_146870_();
                }
            }
        // Removes tagged health-label armor stands that no ammo point names as its entity, such as
        // labels left behind by deleted or re-created piles.
        for (var level : server.m_129785_())
            for (var entity : level.m_8583_())
                if (entity instanceof ArmorStand && entity.getPersistentData().m_128471_("WarfareEmplacementHealth")
                        && points.values().stream().noneMatch(point -> point.type.equals("ammo") && entity.m_20148_().equals(point.entity))) entity.m_146870_();
    }

    /**
     * Online players' flights end first, which sends each of them the reset packets. Flights of
     * players no longer online then only release their chunk tickets. Saving happens before the
     * fields are cleared, because save and endFlight still need points and server.
     */
    void stop() {
        if (server != null) {
            for (var player : server.m_6846_().m_11314_()) endFlight(player);
            for (var identity : new ArrayList<>(flights.keySet())) release(flights.remove(identity), identity);
            save();
        }
        server = null;
        points.clear();
        capture.clear();
        captureZones = List.of();
        pileIndex.clear();
        seenPiles.clear();
        missingSince.clear();
        repairs.clear();
    }

    /**
     * Errors are rethrown unchecked; adminEdit and add catch RuntimeException to undo their change
     * to points.
     */
    private void save() {
        try {
            MortarStore.save(file, points.values());
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot save mortars", exception);
        }
    }

    private ServerLevel level(MortarStore.Point point) {
        // Builds a dimension key from the stored dimension string. Callers treat a null result as
        // the level being unavailable and skip the point.
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(point.dimension)));
    }

    private boolean adopt(MortarEntity mortar) {
        // Only FixedMortar instances made by tick can be adopted, so a plain MortarEntity carrying
        // the location tag is always refused.
        if (!(mortar instanceof FixedMortar)) return false;
        var point = points.get(mortar.getPersistentData().m_128461_("WarfareMortarLocation"));
        // Refused when the point is unknown, lives in another dimension, already tracks a
        // different entity, or tracks none and its readyAt time, in wall-clock milliseconds, has
        // not yet passed.
        if (point == null || !mortar.m_9236_().m_46472_().m_135782_().toString().equals(point.dimension)
                || (point.entity != null && !point.entity.equals(mortar.m_20148_()))
                || (point.entity == null && System.currentTimeMillis() < point.readyAt)) return false;
        // An untracked point claims this mortar's id and persists it, so later joins and ticks
        // treat this entity as the point's mortar.
        if (point.entity == null) {
            point.entity = mortar.m_20148_();
            save();
        }
        return true;
    }

    void join(EntityJoinLevelEvent event) {
        // First part: a server-side shell owned by a player who has a flight waiting for its shell
        // is attached to that flight.
        if (server != null && !event.getLevel().f_46443_ && event.getEntity() instanceof MortarShellEntity shell
                && shell.m_19749_() instanceof ServerPlayer player) {
            var flight = flights.get(player.m_20148_());
            if (flight != null && flight.shell == null && flight.level == event.getLevel()) {
                var launcher = flight.level.m_8791_(flight.mortar);
                // The shell must appear within 2 blocks (squared distance under 4) of the
                // launcher's position from m_146892_. Shells from other sources are not bound to
                // the flight.
                if (launcher != null && shell.m_20182_().m_82557_(launcher.m_146892_()) < 4.0) flight.shell = shell;
            }
        }
        // Second part: a managed mortar that adopt refuses is kept out of the level by cancelling
        // the join. Unmanaged mortars and client-side joins pass through untouched.
        if (server == null || event.getLevel().f_46443_ || !(event.getEntity() instanceof MortarEntity mortar)
                || !managed(mortar) || adopt(mortar)) return;
        event.setCanceled(true);
    }

    void leave(EntityLeaveLevelEvent event) {
        // Only discarded or killed mortars count as destroyed; other removal reasons leave the
        // point's link and health alone.
        if (server != null && !event.getLevel().f_46443_ && event.getEntity() instanceof MortarEntity mortar
                && (mortar.m_146911_() == Entity.RemovalReason.DISCARDED
                || mortar.m_146911_() == Entity.RemovalReason.KILLED)) destroyed(mortar);
    }

    /** Mortar pinned to its emplacement; damage goes to the stored point and health never drops below one. */
    private static final class FixedMortar extends MortarEntity {
        /**
         * Back-reference used to reach the point's capture zone and to route damage to the point
         * record.
         */
        private final Mortars manager;
        private final MortarStore.Point point;

        FixedMortar(ServerLevel level, float yaw, Mortars manager, MortarStore.Point point) {
            super(level, yaw);
            this.manager = manager;
            this.point = point;
        }

        /**
         * Every hit is handed to the point's health through damage and reported as handled. The
         * entity's own health is only set from the point's health by tick.
         */
        @Override public boolean m_6469_(DamageSource source, float amount) {
            this.manager.damage(this.point, amount);
            return true;
        }

        /**
         * The floor of 1 keeps entity health from reaching zero. Destruction is tracked on the
         * point, whose health can reach 0.
         */
        @Override public void setHealth(float health) { super.setHealth(Math.max(1f, health)); }

        @Override public void m_8119_() {
            // After the normal entity update, the mortar is moved back to the stored point
            // coordinates and its velocity zeroed, so nothing can push it off its emplacement.
            super.m_8119_();
            m_6034_(this.point.x, this.point.y, this.point.z);
            m_20256_(Vec3.f_82478_);
        }

        @Override public void vehicleShoot(LivingEntity shooter, String weapon) {
            // The shooter's combat team chooses which side's presence count, Ukraine for team 0
            // and Russia otherwise, is passed to the policy. A missing zone or a refusal drops the
            // shot silently.
            var zone = this.manager.capture.get(this.point.name);
            int team = Warfare.INSTANCE.combatTeam(shooter);
            if (zone == null || !EmplacementPolicy.usable(this.point.capturable, zone.owner, team, this.point.health,
                    (team == 0 ? zone.ukraine : zone.russia) > 0, Warfare.INSTANCE.active(), Warfare.INSTANCE.paused())) return;
            super.vehicleShoot(shooter, weapon);
        }
    }

    void destroyed(MortarEntity mortar) {
        // Acts only when the leaving entity is the one the point tracks. Health 0 marks the point
        // disabled, and the cleared id lets tick spawn a replacement that shows DISABLED until
        // repaired.
        var point = points.get(mortar.getPersistentData().m_128461_("WarfareMortarLocation"));
        if (point != null && mortar.m_20148_().equals(point.entity)) {
            point.entity = null;
            point.health = 0f;
        }
    }

    void tick() {
        if (this.server == null) return;
        // Counts new mortars and piles placed in this call. Mortar spawning stops after two, and a
        // pile is placed only while the count is under two, which spreads placement across ticks.
        int spawned = 0;
        for (var point : points.values()) {
            var level = level(point);
            // Points whose level is unavailable or whose block is not loaded are skipped entirely,
            // including their labels.
            if (level == null || !level.m_46805_(BlockPos.m_274561_(point.x, point.y, point.z))) continue;
            if (point.type.equals("ammo")) {
                labelPile(level, point);
                var position = BlockPos.m_274561_(point.x, point.y, point.z);
                if (level.m_8055_(position).m_60713_(ClassEquipment.PILE.get())) {
                    // A present pile is expanded to its full footprint facing the point's yaw and
                    // recorded as seen. Its state is then re-read for the properties set below.
                    AmmoPileAssembly.expand(level, position, AmmoPileFootprint.facing(point.yaw));
                    var supply = level.m_8055_(position);
                    seenPiles.add(point.name);
                    ClassEquipment.untrackPile(level, position);
                    // A disabled pile emits one particle at its block centre, raised to 2.15 above
                    // the base when expanded and 0.8 otherwise.
                    if (point.health <= 0f) level.m_8767_(ParticleTypes.f_123762_, position.m_123341_() + .5,
                            position.m_123342_() + (supply.m_61143_(AmmoPileAssembly.EXPANDED) ? 2.15 : .8),
                            position.m_123343_() + .5, 1, .08, .03, .08, 0);
                    // Health becomes a percentage clamped to 1..100. For example 37.5 of 50 gives
                    // ceil(75) = 75, while 0 health gives 0, raised to 1.
                    int health = Math.max(1, Math.min(100, (int) Math.ceil(point.health / point.maxHealth * 100)));
                    level.m_7731_(position, supply.m_61124_(ClassEquipment.HEALTH, health)
                            .m_61124_(ClassEquipment.TEAM, Math.max(0, this.capture.get(point.name).owner)), 3);
                } else {
                    // A missing pile that was already seen has been destroyed, so health drops to
                    // 0. The replacement placed below is then shown as disabled.
                    if (this.seenPiles.contains(point.name)) point.health = 0f;
                    if (spawned < 2 && AmmoPileAssembly.place(level, position,
                            AmmoPileFootprint.facing(point.yaw), ClassEquipment.PILE.get().m_49966_())) {
                        spawned++;
                        this.seenPiles.add(point.name);
                    }
                }
                continue;
            }
            // Tracked and present: point health is copied to the entity, clamped to 1..maxHealth.
            if (point.entity != null && level.m_8791_(point.entity) instanceof FixedMortar mortar) {
                mortar.setHealth(Math.max(1f, Math.min(point.health, mortar.getMaxHealth())));
                var zone = this.capture.get(point.name);
                // When the policy refuses use, the loaded ammo slot and the fire timer are cleared
                // so a pending shot does not go off.
                if (!EmplacementPolicy.usable(point.capturable, zone.owner, point.capturable? zone.owner : 0, point.health,
                        (zone.owner == 0? zone.ukraine : zone.russia) > 0, Warfare.INSTANCE.active(), Warfare.INSTANCE.paused())) {
                    mortar.m_6836_(0, ItemStack.f_41583_);
                    mortar.m_20088_().m_135381_(MortarEntity.FIRE_TIME, 0);
                }
                mortar.m_6593_(healthLabel(point));
                // The entity's name and custom-name visibility show the point's health label above
                // it.
                mortar.m_20340_(true);
                continue;
            }
            // The tracked id no longer resolves to a FixedMortar. Whatever entity holds that id is
            // discarded and the link forgotten, so a new mortar can be spawned.
            if (point.entity != null) {
                var old = level.m_8791_(point.entity);
                if (old != null) old.m_146870_();
                point.entity = null;
            }
            if (spawned >= 2) continue;
            spawned++;
            var mortar = new FixedMortar(level, point.yaw, this, point);
            // The location tag makes the entity managed and lets adopt and destroyed find its
            // point by name.
            mortar.getPersistentData().m_128359_("WarfareMortarLocation", point.name);
            mortar.m_20088_().m_135381_(MortarEntity.INTELLIGENT, false);
            // Pitch -70 paired with TARGET_PITCH -70 corresponds to 70 degrees of elevation in
            // interact, which stores elevation negated.
            mortar.m_7678_(point.x, point.y, point.z, point.yaw, -70f);
            mortar.m_20088_().m_135381_(MortarEntity.TARGET_YAW, point.yaw);
            mortar.m_20088_().m_135381_(MortarEntity.TARGET_PITCH, -70f);
            mortar.setHealth(Math.max(1f, Math.min(point.health, mortar.getMaxHealth())));
            // Spawns only over a sturdy block just below the point and with free space for the
            // mortar's box; otherwise the new entity is discarded and retried on a later tick.
            if (level.m_8055_(BlockPos.m_274561_(point.x, point.y - .1, point.z)).m_280296_()
                    && level.m_45756_(mortar, mortar.m_20191_())) {
                // The id is recorded before adding so adopt, run from join during the add, sees a
                // matching id and accepts regardless of readyAt. A failed add clears it again.
                point.entity = mortar.m_20148_();
                if (!level.m_7967_(mortar)) point.entity = null;
            } else mortar.m_146870_();
        }
    }

    /** Emplacement health, plus a label once the mortar or pile can no longer operate. */
    static Component healthLabel(MortarStore.Point point) {
        // Health and maximum are rounded up, so 12.2 of 50 reads "13 / 50 HP", and any positive
        // health shows at least 1.
        var label = Component.m_237113_((int) Math.ceil(point.health) + " / " + (int) Math.ceil(point.maxHealth) + " HP")
                .m_130940_(ChatFormatting.GRAY);
        if (point.health <= 0f) label.m_7220_(Component.m_237113_("\nDISABLED").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        return label;
    }

    private void labelPile(ServerLevel level, MortarStore.Point point) {
        var old = point.entity == null? null : level.m_8791_(point.entity);
        var stand = old instanceof ArmorStand armor? armor : null;
        // A stand is created only while the pile block exists. An existing stand keeps updating
        // even while its pile is missing.
        if (stand == null && !ClassEquipment.isPile(level.m_8055_(BlockPos.m_274561_(point.x, point.y, point.z)))) return;
        if (stand == null) {
            // The stand hovers 2.3 blocks above the block centre. It is made a marker, hidden and
            // exempt from gravity, with a further flag set through m_20331_.
            stand = new ArmorStand(level, point.x + .5, point.y + 2.3, point.z + .5);
            var data = new CompoundTag();
            data.m_128379_("Marker", true);
            stand.m_7378_(data);
            stand.m_6842_(true);
            stand.m_20331_(true);
            stand.m_20242_(true);
            // This tag lets start find and remove label stands that no ammo point still
            // references.
            stand.getPersistentData().m_128379_("WarfareEmplacementHealth", true);
            // If the level rejects the stand, no id is stored and creation is tried again on the
            // next tick.
            if (!level.m_7967_(stand)) return;
            point.entity = stand.m_20148_();
        }
        stand.m_6593_(healthLabel(point));
        stand.m_20340_(true);
    }

    private void rebuildCapture() {
        // The old zones are kept aside so a point whose position is unchanged keeps its zone
        // object, with its owner and capture progress, across edits.
        var previous = new HashMap<>(this.capture);
        this.capture.clear();
        this.pileIndex.clear();
        for (var point : points.values()) {
            var position = new Vec3(point.x, point.y, point.z);
            var zone = previous.get(point.name);
            if (zone == null || !zone.pos.equals(position)) zone = new Warfare.Zone("Emplacement: " + point.name, position);
            zone.radius = point.radius;
            // Emplacement zones never score; they only gate use of their point.
            zone.scores = false;
            // Non-capturable points are kept permanently unowned and empty, so their state cannot
            // change through this rebuild.
            if (!point.capturable) {
                zone.owner = -1;
                zone.progress = 0;
                zone.ukraine = 0;
                zone.russia = 0;
            }
            this.capture.put(point.name, zone);
            // Only ammo points are indexed by block, because only piles are reached through block
            // events.
            if (point.type.equals("ammo"))
                this.pileIndex.computeIfAbsent(ResourceKey.m_135785_(Registries.f_256858_,
                        new ResourceLocation(point.dimension)), ignored -> new HashMap<>())
                        .put(BlockPos.m_274561_(point.x, point.y, point.z), point);
        }
        // Built from the rebuilt map, so it refers to the same zone objects that ticks and the
        // policy checks see.
        this.captureZones = points.values().stream().filter(point ->
                point.capturable && point.dimension.equals("minecraft:overworld")).map(point -> this.capture.get(point.name)).toList();
    }

    List<Warfare.Zone> captureZones() { return this.captureZones; }

    void resetMatch() {
        // Clearing seenPiles first keeps the restored health from being zeroed again by tick when
        // a pile is missing at reset.
        this.seenPiles.clear();
        for (var point : points.values()) {
            point.health = point.maxHealth;
            var zone = this.capture.get(point.name);
            zone.owner = -1;
            zone.progress = 0;
            zone.ukraine = 0;
            zone.russia = 0;
        }
        // Ticks at once so entities, piles and labels show the restored state without waiting for
        // the next server tick.
        tick();
    }

    private boolean available(MortarStore.Point point, ServerPlayer player) {
        var zone = capture.get(point.name);
        // The policy gets ownership, the player's team, health, whether the player's own side is
        // present in the zone, and the match's active and paused flags.
        return zone != null && EmplacementPolicy.usable(point.capturable, zone.owner, Warfare.INSTANCE.combatTeam(player),
                point.health, (Warfare.INSTANCE.combatTeam(player) == 0 ? zone.ukraine : zone.russia) > 0,
                Warfare.INSTANCE.active(), Warfare.INSTANCE.paused());
    }

    private void damage(MortarStore.Point point, double amount) {
        // Damage is ignored outside an active, unpaused match, so emplacements cannot be worn down
        // between rounds.
        if (!Warfare.INSTANCE.active() || Warfare.INSTANCE.paused()) return;
        point.health = EmplacementPolicy.damage(point.health, amount);
        // On reaching 0 health, the tracked mortar's loaded shell and fire timer are cleared so it
        // cannot finish a shot while disabled.
        if (point.health <= 0f && point.entity != null) {
            var level = level(point);
            if (level != null && level.m_8791_(point.entity) instanceof MortarEntity mortar) {
                mortar.m_6836_(0, ItemStack.f_41583_);
                mortar.m_20088_().m_135381_(MortarEntity.FIRE_TIME, 0);
            }
        }
    }

    private MortarStore.Point pile(Level level, BlockPos position) {
        // Any block of an expanded pile is mapped to its anchor, which is the key stored in
        // pileIndex. A null anchor leaves the clicked position as the key.
        var anchor = AmmoPileAssembly.anchor(level, position);
        if (anchor != null) position = anchor;
        var index = this.pileIndex.get(level.m_46472_());
        return index == null? null : index.get(position);
    }

    boolean managedPile(Level level, BlockPos position) { return pile(level, position) != null; }

    /**
     * Returns whether the block belongs to a managed pile, even when the damage itself is ignored
     * during an inactive match.
     */
    boolean damagePile(Level level, BlockPos position, double amount) {
        var point = pile(level, position);
        if (point == null) return false;
        damage(point, amount);
        return true;
    }

    boolean usePile(ServerPlayer player, BlockPos position) {
        var point = pile(player.m_9236_(), position);
        if (point == null) return false;
        // A managed pile always reports handled. When it is unusable the player gets a warning
        // that fits capturable or shared emplacements, and no restock happens.
        if (!available(point, player)) {
            player.m_5661_(Messages.compact(point.capturable
                    ? "Emplacement unavailable: capture, clear enemies and repair it first"
                    : "Emplacement unavailable: repair it or wait for an active match", Messages.Tone.WARNING), true);
            return true;
        }
        ClassEquipment.restock(player);
        return true;
    }

    boolean repair(ServerPlayer player, Entity entity) {
        // Only mortars whose location tag names a known point can be repaired; anything else is
        // reported unhandled.
        if (!(entity instanceof MortarEntity mortar)) return false;
        var point = points.get(mortar.getPersistentData().m_128461_("WarfareMortarLocation"));
        return point != null && repair(player, point);
    }

    boolean repairPile(ServerPlayer player, BlockPos position) {
        var point = pile(player.m_9236_(), position);
        return point != null && repair(player, point);
    }

    private boolean repair(ServerPlayer player, MortarStore.Point point) {
        var zone = this.capture.get(point.name);
        // Every failed precondition returns true, so the interaction counts as handled while
        // nothing changes. The player must be alive, deployed, in the Support role and holding the
        // crowbar, and within 4 blocks (squared distance 16).
        if (!player.m_6084_() || !Warfare.INSTANCE.deployed(player)
                || ClassEquipment.role(player) != ClassRules.SUPPORT
                || !player.m_21205_().m_150930_(ClassEquipment.CROWBAR.get())
                || (point.type.equals("ammo")
                ? AmmoPileAssembly.distanceToSqr(player.m_9236_(), BlockPos.m_274561_(point.x, point.y, point.z), player.m_20182_())
                : player.m_20182_().m_82557_(new Vec3(point.x, point.y, point.z))) > 16.0) return true;
        // Repair rights come from the zone owner, the player's team, whether the player's side is
        // present, and the match state.
        if (!EmplacementPolicy.repairable(zone.owner, Warfare.INSTANCE.combatTeam(player),
                (Warfare.INSTANCE.combatTeam(player) == 0 ? zone.ukraine : zone.russia) > 0,
                Warfare.INSTANCE.active(), Warfare.INSTANCE.paused())) return true;
        long now = player.m_9236_().m_46467_();
        // Allows one repair every 20 game ticks and none at full health. The default of -2^62
        // makes the first difference huge without overflowing for non-negative game times.
        if (now - repairs.getOrDefault(player.m_20148_(), -4611686018427387904L) < 20 || point.health >= point.maxHealth) return true;
        repairs.put(player.m_20148_(), now);
        point.health = EmplacementPolicy.repair(point.health, point.maxHealth);
        // Each repair costs the crowbar 1 durability, with the main-hand break callback run when
        // it runs out.
        player.m_21205_().m_41622_(1, player, user -> user.m_21190_(InteractionHand.MAIN_HAND));
        player.m_36334_();
        player.m_5661_(Messages.compact("Repaired " + point.name + ": " + (int) point.health + " / " + (int) point.maxHealth), true);
        // Ticks at once so the new health reaches the entity, pile properties and labels
        // immediately.
        tick();
        return true;
    }

    boolean protectBreak(BlockEvent.BreakEvent event) {
        // Breaking any block of a managed pile is cancelled. Instead the pile takes damage equal
        // to its maxHealth, which is ignored outside an active match.
        var point = pile((Level) event.getLevel(), event.getPos());
        if (point == null) return false;
        event.setCanceled(true);
        damage(point, point.maxHealth);
        return true;
    }

    private boolean allowed(ServerPlayer player, MortarEntity mortar) {
        // An unmanaged mortar (no point) skips the emplacement policy and only needs the general
        // operating rules.
        var point = mortar == null? null : points.get(mortar.getPersistentData().m_128461_("WarfareMortarLocation"));
        return (point == null || available(point, player))
                && server != null && mortar != null && !mortar.m_213877_() && mortar.getHealth() > 0 && player.m_6084_() && !player.m_5833_() && MortarMath.canOperate(
                Warfare.INSTANCE.active(), Warfare.INSTANCE.deployed(player), player.m_6084_(), player.m_5833_(),
                player.m_9236_() == mortar.m_9236_() && player.m_9236_() == server.m_129783_(),
                mortar.getHealth() > 0, player.m_20280_(mortar));
    }

    private static boolean managed(MortarEntity mortar) {
        // Only presence of the tag matters; its value is resolved to a point elsewhere.
        return mortar.getPersistentData().m_128441_("WarfareMortarLocation");
    }

    /** Empty-hand clicks aim the mortar; clicking with a shell loads it, fires and starts the camera flight. */
    public void interact(PlayerInteractEvent.EntityInteract event) {
        // Unmanaged mortars are only taken over for deployed players, and only main-hand clicks
        // count, so each click is handled once.
        if (!(event.getTarget() instanceof MortarEntity mortar) || !(event.getEntity() instanceof ServerPlayer player)
                || ((!managed(mortar) && !Warfare.INSTANCE.deployed(player)) || event.getHand() != InteractionHand.MAIN_HAND)) return;
        // Cancelled before any check, so refused clicks also block the mortar's own interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!allowed(player, mortar)) {
            player.m_5661_(Messages.compact("Capture, clear and repair this emplacement before using it", Messages.Tone.WARNING), true);
            return;
        }
        // Usable elevation is narrowed to at least 20 and at most 89 degrees inside the mortar's
        // own limits.
        float minimum = Math.max(20f, mortar.getTurretMinPitch());
        float maximum = Math.min(89f, mortar.getTurretMaxPitch());
        // TARGET_PITCH stores elevation negated. A non-finite or out-of-range value is reset to
        // 70, clamped into range.
        float pitch = -mortar.m_20088_().m_135370_(MortarEntity.TARGET_PITCH);
        if (!Float.isFinite(pitch) || pitch < minimum || pitch > maximum) pitch = Mth.m_14036_(70f, minimum, maximum);
        mortar.m_20088_().m_135381_(MortarEntity.TARGET_PITCH, -pitch);
        if (player.m_21205_().m_41720_() instanceof MortarShell) {
            // A player already in a flight, a mortar with a running fire timer or a loaded slot
            // all count as reloading.
            if (flights.containsKey(player.m_20148_()) || mortar.m_20088_().m_135370_(MortarEntity.FIRE_TIME) > 0
                    || !mortar.m_8020_(0).m_41619_()) {
                player.m_5661_(Messages.compact("Mortar is reloading", Messages.Tone.WARNING), true);
                return;
            }
            mortar.m_20088_().m_135381_(MortarEntity.INTELLIGENT, false);
            // The mortar's actual rotation is set from the targets so the shot leaves along the
            // configured aim.
            mortar.m_146926_(mortar.m_20088_().m_135370_(MortarEntity.TARGET_PITCH));
            mortar.m_146922_(mortar.m_20088_().m_135370_(MortarEntity.TARGET_YAW));
            var ammunition = player.m_21205_();
            // One shell is copied into slot 0; the held stack is only reduced once the shot is
            // accepted.
            mortar.m_6836_(0, ammunition.m_255036_(1));
            var flight = new Flight(mortar.m_20148_(), (ServerLevel) player.m_9236_());
            // The flight is registered before firing so join can bind the shell spawned during
            // vehicleShoot.
            flights.put(player.m_20148_(), flight);
            mortar.vehicleShoot(player, "Main");
            // A running fire timer after vehicleShoot is taken as the shot being accepted.
            if (mortar.m_20088_().m_135370_(MortarEntity.FIRE_TIME) > 0) {
                ammunition.m_41774_(1);
                Warfare.INSTANCE.markCombat(player);
                player.m_5661_(Messages.compact("Shell loading; camera follows at launch"), true);
            } else {
                // The shot was refused, so the flight and the loaded copy are dropped and the held
                // shell is kept.
                flights.remove(player.m_20148_());
                mortar.m_6836_(0, ItemStack.f_41583_);
                player.m_5661_(Messages.compact("Mortar could not fire", Messages.Tone.ERROR), true);
            }
        } else if (player.m_21205_().m_41619_()) {
            if (player.m_6144_()) {
                // Sneak-clicks raise elevation by 5 and wrap to the minimum. With range 20..89, 85
                // becomes 90, which exceeds 89 and wraps to 20.
                pitch += 5f;
                if (pitch > maximum) pitch = minimum;
            } else mortar.m_20088_().m_135381_(MortarEntity.TARGET_YAW, Mth.m_14177_(player.m_146908_()));
            mortar.m_20088_().m_135381_(MortarEntity.INTELLIGENT, false);
            mortar.m_20088_().m_135381_(MortarEntity.TARGET_PITCH, -pitch);
            player.m_5661_(Messages.compact("Mortar elevation " + (int) pitch + "°; sneak-click to adjust, hold a shell to fire"), true);
        }
    }

    public void close(ServerPlayer player) {
        // Drops the repair cooldown and ends any camera flight for a player leaving.
        this.repairs.remove(player.m_20148_());
        endFlight(player);
    }

    private static final class Flight {
        /**
         * The launcher id, used until a shell is bound and for the 4-block range check.
         */
        final UUID mortar;
        final ServerLevel level;
        /**
         * Game time at creation, used for the 60-tick launch window and the 1200-tick limit.
         */
        final long started;
        /**
         * Chunks already sent to the player during this flight, so each is sent once per camera
         * centre.
         */
        final Set<ChunkPos> sent = new HashSet<>();
        MortarShellEntity shell;
        Vec3 impact;
        /**
         * Ticks counted since impact or shell removal; the flight ends once it passes 10.
         */
        int landed;
        float cameraYaw;
        float cameraPitch;
        /**
         * Chunk currently holding the camera ticket, or null before the first centre is chosen.
         */
        ChunkPos center;

        Flight(UUID mortar, ServerLevel level) {
            this.mortar = mortar;
            this.level = level;
            this.started = level.m_46467_();
            var launcher = level.m_8791_(mortar);
            // The camera starts from the launcher's rotation, so frames before a useful velocity
            // arrives keep the mortar's aim.
            if (launcher != null) {
                this.cameraYaw = launcher.m_146908_();
                this.cameraPitch = launcher.m_146909_();
            }
        }
    }

    /**
     * Chunk ticket keyed by the player's id with a lifespan of 40 ticks. flightTick re-adds it
     * every tick, so it lasts only while the flight runs.
     */
    private static final TicketType<UUID> CAMERA_TICKET = TicketType.m_9465_("warfare_mortar_camera", Comparator.comparing(UUID::toString), 40);
    private final Map<UUID, Flight> flights = new HashMap<>();

    public void impact(MortarShellEntity shell, Vec3 position) {
        // Only the first impact of the bound shell is kept, freezing the camera point there.
        for (var flight : flights.values()) if (flight.shell == shell && flight.impact == null) flight.impact = position;
    }

    /** Sends the shooter the shell's camera position and the chunks around it; ends after landing or on timeout. */
    void flightTick() {
        // Iterates over a copy of the keys because ending or releasing a flight removes it from
        // the map.
        if (server == null) return;
        for (var identity : new ArrayList<>(flights.keySet())) {
            var pilot = server.m_6846_().m_11259_(identity);
            var flight = flights.get(identity);
            // The player is no longer online, so the flight is dropped and its ticket released; no
            // packets can be sent.
            if (pilot == null) {
                release(flights.remove(identity), identity);
                continue;
            }
            // The flight ends if the player leaves deployment, dies, becomes a spectator, changes
            // level, or 1200 ticks pass.
            if (!Warfare.INSTANCE.deployed(pilot) || !pilot.m_6084_() || pilot.m_5833_()
                    || pilot.m_284548_() != flight.level || flight.level.m_46467_() - flight.started > 1200) {
                endFlight(pilot);
                continue;
            }
            if (flight.shell == null) {
                var launcher = flight.level.m_8791_(flight.mortar);
                // Before launch, the flight waits while the launcher exists, the player stays
                // within 4 blocks, and at most 60 ticks have passed; otherwise it ends.
                if (launcher != null && !launcher.m_213877_() && !(pilot.m_20280_(launcher) > 16.0) && flight.level.m_46467_() - flight.started <= 60) continue;
                endFlight(pilot);
                continue;
            }
            if (flight.shell.m_9236_() != flight.level) { endFlight(pilot); continue; }
            // Counting starts at impact or shell removal, so the camera lingers on the landing for
            // 10 more ticks.
            if ((flight.impact != null || flight.shell.m_213877_()) && ++flight.landed > 10) { endFlight(pilot); continue; }

            var velocity = flight.shell.m_20184_();
            double horizontal = Math.hypot(velocity.f_82479_, velocity.f_82481_);
            // Yaw follows horizontal travel as atan2(-vx, vz). Velocity (0, y, 1) gives 0 and (-1,
            // y, 0) gives 90; near-vertical flight keeps the last yaw.
            if (horizontal > .0001) flight.cameraYaw = (float) Math.toDegrees(Math.atan2(-velocity.f_82479_, velocity.f_82481_));
            if (velocity.m_82556_() > 1e-8) {
                // Pitch is the negated climb angle, so a shell rising at 45 degrees gives -45 and
                // a descending one a positive pitch.
                flight.cameraPitch = (float) -Math.toDegrees(Math.atan2(velocity.f_82480_, horizontal));
            }
            float yaw = flight.cameraYaw;
            float pitch = flight.cameraPitch;
            // After impact the camera holds the impact point instead of following the shell
            // entity.
            var point = flight.impact == null? flight.shell.m_20182_() : flight.impact;
            var center = new ChunkPos(BlockPos.m_274446_(point));
            // When the camera enters a new chunk, the old ticket is released and a new one taken.
            // Sent chunks more than 2 away are forgotten, and the client's chunk centre is moved.
            if (!center.equals(flight.center)) {
                release(flight, identity);
                flight.center = center;
                flight.level.m_7726_().m_8387_(CAMERA_TICKET, center, 4, identity);
                flight.sent.removeIf(chunk -> Math.abs(chunk.f_45578_ - center.f_45578_) > 2
                        || Math.abs(chunk.f_45579_ - center.f_45579_) > 2);
                pilot.f_8906_.m_9829_(new ClientboundSetChunkCacheCenterPacket(center.f_45578_, center.f_45579_));
            }
            flight.level.m_7726_().m_8387_(CAMERA_TICKET, center, 4, identity);
            // On the first landed tick the sent set is emptied so the whole window is resent once
            // around the impact.
            if (flight.landed == 1) flight.sent.clear();
            var chunks = flight.level.m_7726_();
            // Sends each loaded chunk in the 5x5 window around the centre (25 chunks) that this
            // flight has not sent yet.
            for (int x = center.f_45578_ - 2; x <= center.f_45578_ + 2; x++)
                for (int z = center.f_45579_ - 2; z <= center.f_45579_ + 2; z++) {
                    LevelChunk chunk = chunks.m_7131_(x, z);
                    if (chunk != null && flight.sent.add(chunk.m_7697_()))
                        pilot.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(chunk, chunks.m_7827_(), null, null));
                }
            // The active flag true tells the client to render from this point with the computed
            // pitch and yaw.
            Network.mortarFlight(pilot, new Network.MortarFlight(true, point.f_82479_, point.f_82480_, point.f_82481_, pitch, yaw));
        }
    }

    private static void release(Flight flight, UUID identity) {
        // Nothing to release before a centre was chosen; the ticket is removed with the same
        // level, position and id used to add it.
        if (flight != null && flight.center != null)
            flight.level.m_7726_().m_8438_(CAMERA_TICKET, flight.center, 4, identity);
    }

    private void endFlight(ServerPlayer player) {
        var flight = flights.remove(player.m_20148_());
        if (flight == null) return;
        release(flight, player.m_20148_());
        // An inactive flight message with zero values tells the client to stop the camera.
        Network.mortarFlight(player, new Network.MortarFlight(false, 0, 0, 0, 0, 0));
        // Only a flight that moved the client's chunk centre needs restoring. The centre is set
        // back to the player and every loaded chunk around them is resent.
        if (flight.center != null) {
            var own = player.m_146902_();
            player.f_8906_.m_9829_(new ClientboundSetChunkCacheCenterPacket(own.f_45578_, own.f_45579_));
            // The resend window is the server view distance plus one. A view distance of 10 gives
            // 11, so a 23 by 23 square of 529 chunk positions.
            int view = server.m_6846_().m_11312_() + 1;
            var chunks = player.m_284548_().m_7726_();
            for (int x = own.f_45578_ - view; x <= own.f_45578_ + view; x++)
                for (int z = own.f_45579_ - view; z <= own.f_45579_ + view; z++) {
                    LevelChunk chunk = chunks.m_7131_(x, z);
                    if (chunk != null) player.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(chunk, chunks.m_7827_(), null, null));
                }
        }
    }

    List<Map<String, Object>> adminPoints() {
        var result = new ArrayList<Map<String, Object>>();
        for (var point : points.values()) {
            var level = level(point);
            // Tracked entities are looked up only when the level is available, feeding the
            // presence check below.
            var entity = level != null && point.entity != null? level.m_8791_(point.entity) : null;
            var row = new LinkedHashMap<String, Object>();
            row.put("name", point.name);
            row.put("dimension", point.dimension);
            row.put("x", point.x);
            row.put("y", point.y);
            row.put("z", point.z);
            row.put("yaw", point.yaw);
            row.put("regenSeconds", point.regenSeconds);
            row.put("type", point.type);
            row.put("radius", point.radius);
            row.put("capturable", point.capturable);
            var zone = this.capture.get(point.name);
            row.put("owner", zone == null? -1 : zone.owner);
            row.put("progress", zone == null? 0 : zone.progress);
            // Contested means both sides are counted in the zone at once.
            row.put("contested", zone != null && zone.russia > 0 && zone.ukraine > 0);
            row.put("maxHealth", point.maxHealth);
            row.put("health", point.health);
            var position = BlockPos.m_274561_(point.x, point.y, point.z);
            boolean loaded = level != null && level.m_46805_(position);
            boolean present = loaded && (point.type.equals("ammo")
                    ? level.m_8055_(position).m_60713_(ClassEquipment.PILE.get())
                    : entity instanceof MortarEntity && !entity.m_213877_());
            // Status order: unloaded first, then absent (no pile block, or no live mortar), then
            // disabled, then operational, split by capturability.
            row.put("status", !loaded? "Unloaded" : !present? "Awaiting clear ground"
                    : point.health <= 0f? "Disabled — Support repairs" : point.capturable? "Operational / ownership required" : "Operational / shared / no spawning");
            result.add(row);
        }
        return result;
    }

    void adminEdit(JsonObject object) {
        String name = object.get("name").getAsString();
        var old = points.get(name);
        // Any operation name ending in -delete removes the named point. If saving fails, the old
        // point is put back before rethrowing.
        if (object.get("operation").getAsString().endsWith("-delete")) {
            if (old == null) throw new IllegalArgumentException("Unknown mortar");
            points.remove(name);
            try {
                save();
            } catch (RuntimeException exception) {
                points.put(name, old);
                throw exception;
            }
        } else {
            // Every other operation must be one of the two save names; anything else is rejected
            // before the point is touched.
            if (!Set.of("mortar-save", "emplacement-save").contains(object.get("operation").getAsString()))
                throw new IllegalArgumentException("Unknown mortar operation");
            // New names are capped at 128 points, while edits of existing names are always
            // allowed.
            if (old == null && points.size() >= 128) throw new IllegalArgumentException("Maximum 128 mortars");
            // regenSeconds defaults to 120 and must be an exact int; for example 1.5 or a value
            // beyond int range makes intValueExact throw.
            var point = new MortarStore.Point(name, object.get("dimension").getAsString(), object.get("x").getAsDouble(), object.get("y").getAsDouble(),
                    object.get("z").getAsDouble(), object.get("yaw").getAsFloat(), object.has("regenSeconds") ? object.get("regenSeconds").getAsBigDecimal().intValueExact() : 120,
                    object.get("maxHealth").getAsFloat());
            point.type = object.has("type") ? object.get("type").getAsString() : "mortar";
            point.radius = object.has("radius") ? object.get("radius").getAsDouble() : 12;
            if (object.has("capturable")) {
                // capturable must be a JSON boolean; a string such as "true" is rejected rather
                // than coerced.
                if (!object.get("capturable").isJsonPrimitive() || !object.getAsJsonPrimitive("capturable").isBoolean())
                    throw new IllegalArgumentException("Capturable must be a boolean");
                point.capturable = object.get("capturable").getAsBoolean();
            }
            MortarStore.validatePlacement(point, points.values());
            if (!point.dimension.equals("minecraft:overworld"))
                throw new IllegalArgumentException("Capture emplacements belong in the battlefield Overworld or a map editor draft");
            var level = level(point);
            // The point must sit at or above the level's minimum height and more than 2 blocks
            // below its maximum height.
            if (level == null || point.y < level.m_141937_() || point.y >= level.m_151558_() - 2)
                throw new IllegalArgumentException("Invalid dimension or height");
            points.put(name, point);
            try {
                save();
            } catch (RuntimeException exception) {
                // A failed save restores the previous state: a new point is removed and an edited
                // one reverts to its old record.
                if (old == null) points.remove(name);
                else points.put(name, old);
                throw exception;
            }
        }

        // After any successful edit or delete, the old point's entity is discarded in every level
        // where its id resolves, so tick spawns from the new record.
        if (old != null && old.entity != null)
            for (var level : server.m_129785_()) { var entity = level.m_8791_(old.entity); if (entity != null) entity.m_146870_(); }
        // An old ammo point forgets its seen state and has its pile removed, so a changed
        // footprint is rebuilt cleanly or a deleted pile disappears.
        if (old != null && old.type.equals("ammo")) {
            seenPiles.remove(old.name);
            var level = level(old);
            var position = BlockPos.m_274561_(old.x, old.y, old.z);
            if (level != null && level.m_46805_(position) && level.m_8055_(position).m_60713_(ClassEquipment.PILE.get()))
                AmmoPileAssembly.remove(level, position);
        }
        rebuildCapture();
        tick();
    }

    /**
     * Validation failures are reported to the command source with result 0, while save failures
     * propagate after rollback.
     */
    private int add(CommandSourceStack source, String name, Vec3 position, int regenSeconds, float health) {
        try {
            if (points.containsKey(name) || points.size() >= 128) throw new IllegalArgumentException("Duplicate name or maximum 128 mortars");
            // Command-made points must be in the server's main level.
            if (source.m_81372_() != server.m_129783_()) throw new IllegalArgumentException("Use the battlefield Overworld; configure other maps through their editor");
            // The yaw comes from the source's rotation, so the mortar faces where the command
            // sender looks.
            var point = new MortarStore.Point(name, source.m_81372_().m_46472_().m_135782_().toString(), position.f_82479_, position.f_82480_, position.f_82481_,
                    source.m_81376_().f_82471_, regenSeconds, health);
            if (position.f_82480_ < source.m_81372_().m_141937_() || position.f_82480_ >= source.m_81372_().m_151558_() - 2)
                throw new IllegalArgumentException("Invalid height");
            MortarStore.validatePlacement(point, points.values());
            points.put(name, point);
            // Rebuilt before saving so capture and pileIndex match points; on a failed save the
            // point is removed and the maps rebuilt again.
            rebuildCapture();
            try {
                save();
            } catch (RuntimeException exception) {
                points.remove(name);
                rebuildCapture();
                throw exception;
            }
            rebuildCapture();
            tick();
            // Terrain bounds are refreshed because a new emplacement may widen the battlefield
            // area.
            Warfare.INSTANCE.refreshTerrainBounds();
            source.m_288197_(() -> Messages.success("Saved mortar " + name + ". Requires clear supported ground; capture to use, Support repairs after destruction."), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.m_81352_(Messages.error(exception.getMessage()));
            return 0;
        }
    }

    private int create(CommandContext<CommandSourceStack> context, boolean explicit) throws CommandSyntaxException {
        // Without an explicit position the command uses the executing entity's position, which
        // fails for non-entity sources.
        return add(context.getSource(), StringArgumentType.getString(context, "name"),
                explicit? Vec3Argument.m_120844_(context, "position") : context.getSource().m_81375_().m_20182_(),
                IntegerArgumentType.getInteger(context, "regen_seconds"), FloatArgumentType.getFloat(context, "health"));
    }

    LiteralArgumentBuilder<CommandSourceStack> commands() {
        // All mortar subcommands require permission level 2.
        var node = Commands.m_82127_("mortar").requires(source -> source.m_6761_(2));
        // Builds two parallel branches: "add <name> <regen_seconds> <health>" at the sender's
        // position and "set <name> <position> <regen_seconds> <health>".
        for (boolean explicit : new boolean[]{false, true}) {
            // Health is limited to 1..10000 and regeneration to 5..3600 seconds by the argument
            // types.
            var health = Commands.m_82129_("health", FloatArgumentType.floatArg(1, 10000)).executes(context -> create(context, explicit));
            var regen = Commands.m_82129_("regen_seconds", IntegerArgumentType.integer(5, 3600)).then(health);
            node.then(Commands.m_82127_(explicit ? "set" : "add").then(Commands.m_82129_("name", StringArgumentType.word())
                    .then(explicit ? Commands.m_82129_("position", Vec3Argument.m_120841_()).then(regen) : regen)));
        }
        node.then(Commands.m_82127_("list").executes(context -> {
            for (var point : points.values())
                context.getSource().m_288197_(() -> Messages.info(point.name + " / " + point.type + " · " + point.dimension + " · "
                        + (int) point.x + " " + (int) point.y + " " + (int) point.z + " · "
                        + (point.health > 0f ? "Operational / capture required" : "Disabled / Support repairs")), false);
            // Returns the number of points listed as the command result.
            return points.size();
        }));
        node.then(Commands.m_82127_("remove").then(Commands.m_82129_("name", StringArgumentType.word())
                .suggests((context, suggestions) -> SharedSuggestionProvider.m_82970_(points.keySet(), suggestions)).executes(context -> {
            String name = StringArgumentType.getString(context, "name");
            if (points.get(name) == null) { context.getSource().m_81352_(Messages.error("Unknown emplacement")); return 0; }
            var operation = new JsonObject();
            operation.addProperty("operation", "emplacement-delete");
            operation.addProperty("name", name);
            // Removal goes through adminEdit so rollback on save failure, entity and pile cleanup,
            // and the capture rebuild match the admin path.
            adminEdit(operation);
            Warfare.INSTANCE.refreshTerrainBounds();
            context.getSource().m_288197_(() -> Messages.success("Removed emplacement " + name), false);
            return 1;
        })));
        return node;
    }
}
