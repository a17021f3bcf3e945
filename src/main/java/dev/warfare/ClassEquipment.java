/*
 * Supplies the per-class side of a match: Forge registrations for the ammo crate and two melee
 * weapons, the class id kept in player persistent data with its speed modifier, and the gear each
 * class is issued. Crates are resolved to their anchor block. They lose health from melee,
 * bullets, arrows and blasts, and they hand out ammunition and equipment on right-click. Cooldowns
 * are cached in the supplies map and written through to the database by saveSupplies. Every 20
 * ticks Support players regain crates, crowbar hits heal vehicles, and Scout drones tag enemies
 * for allies; clear wipes the caches and tracked crates outside editor worlds.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.api.event.ProjectileHitEvent;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.MortarEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.server.AmmoHitBlockEvent;

import dev.warfare.drone.DroneCraft;
import dev.warfare.drone.DroneEntity;
import dev.warfare.drone.DroneItem;
import dev.warfare.drone.DroneSessions;
import dev.warfare.drone.DroneVariant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Class-specific equipment: ammunition piles, melee tools and issued drones. */
public final class ClassEquipment {
    /**
     * Both registers create entries under the warfare namespace; the suppliers below run only when
     * Forge fires these registers.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "warfare");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "warfare");
    /**
     * Crate hit points, kept on the anchor block; zero is never stored because damagePile removes
     * a crate whose health reaches it.
     */
    public static final IntegerProperty HEALTH = IntegerProperty.m_61631_("health", 1, 100);
    /**
     * Resupplies left on a crate, counted down by rightClick; the last use removes the crate
     * instead of storing zero.
     */
    public static final IntegerProperty USES = IntegerProperty.m_61631_("uses", 1,
            ClassRules.PILE_USES);
    /**
     * Owning team of a crate, 0 or 1; rightClick refuses players whose combatTeam differs.
     */
    public static final IntegerProperty TEAM = IntegerProperty.m_61631_("team", 0, 1);
    /**
     * The anchor carries HEALTH, USES and TEAM; any other crate position is mapped to it with
     * AmmoPileAssembly.anchor.
     */
    public static final RegistryObject<Block> PILE =
            BLOCKS.register("ammo_pile", AmmoPileAssembly.AnchorBlock::new);
    public static final RegistryObject<Block> PILE_PART =
            BLOCKS.register("ammo_pile_part", AmmoPileAssembly.PartBlock::new);

    public static boolean isPile(BlockState state) {
        return AmmoPileAssembly.isPile(state);
    }
    /**
     * Stacks to 2. Unlike AmmoPileItem, creative players skip the Support check. On the server the
     * 3 × 2 × 2 footprint is checked before the vanilla placement and built out after it. If
     * building out fails, the anchor is removed and untracked and the consumed item is refunded.
     */
    public static final RegistryObject<Item> AMMO_PILE = ITEMS.register("ammo_pile", () ->
            new BlockItem(PILE.get(), new Item.Properties().m_41487_(2)) {
                @Override
                public InteractionResult m_6225_(
                        UseOnContext context) {
                    if (context.m_43723_() instanceof ServerPlayer player
                            && !player.m_7500_() && ClassEquipment.role(player) != ClassRules.SUPPORT) {
                        return InteractionResult.FAIL;
                    }
                    // The placement context picks the target position (the clicked block or its
                    // neighbour), and the crate faces back toward the player; m_5965_ below uses
                    // the same facing, so the checked footprint matches the built one.
                    var place = new BlockPlaceContext(context);
                    var origin = place.m_8083_();
                    var facing = place.m_8125_().m_122424_();
                    // Only the server validates the footprint.
                    if (!context.m_43725_().f_46443_
                            && !AmmoPileAssembly.clear(context.m_43725_(), origin, facing, false)) {
                        if (context.m_43723_() instanceof ServerPlayer player) {
                            player.m_5661_(Messages.compact(
                                    "Ammo crate needs a clear 3 × 2 × 2 space on solid ground",
                                    Messages.Tone.ERROR), true);
                        }
                        return InteractionResult.FAIL;
                    }
                    var result = super.m_6225_(context);
                    // Expansion runs only when the vanilla placement consumed the action and the
                    // anchor block really sits at origin, so a failed placement is never built
                    // out.
                    if (!context.m_43725_().f_46443_ && result.m_19077_()
                            && context.m_43725_().m_8055_(origin).m_60713_(PILE.get())
                            && !AmmoPileAssembly.expand(context.m_43725_(), origin)) {
                        AmmoPileAssembly.remove(context.m_43725_(), origin);
                        ClassEquipment.untrackPile(context.m_43725_(), origin);
                        // The vanilla placement already shrank the stack for non-creative players,
                        // so growing it by one gives the crate back.
                        if (context.m_43723_() != null && !context.m_43723_().m_150110_().f_35937_) {
                            context.m_43722_().m_41769_(1);
                        }
                        return InteractionResult.FAIL;
                    }
                    return result;
                }
                protected BlockState m_5965_(
                        BlockPlaceContext context) {
                    // A negative combatTeam becomes 0, and team 0 is also used when there is no
                    // server player or no Warfare instance.
                    var state = super.m_5965_(context);
                    return state == null ? null : state
                            .m_61124_(AmmoPileAssembly.FACING, context.m_8125_().m_122424_())
                            .m_61124_(ClassEquipment.TEAM, context.m_43723_()
                                    instanceof ServerPlayer player
                                    && Warfare.INSTANCE != null
                                    ? Math.max(0, Warfare.INSTANCE.combatTeam(player)) : 0);
                }
            });
    /**
     * Iron-tier swords; the crowbar is what Support uses for crate repair in leftClick and vehicle
     * repair in attack.
     */
    public static final RegistryObject<Item> CROWBAR = ITEMS.register("crowbar",
            () -> new SwordItem(Tiers.IRON, 2, -2.4F,
                    new Item.Properties()));
    public static final RegistryObject<Item> BATON = ITEMS.register("baton",
            () -> new SwordItem(Tiers.IRON, 3, -2.4F,
                    new Item.Properties()));

    /**
     * Returns the stored class id only while Warfare is running, the player's loadout is usable
     * and the WarfareClass key exists; otherwise -1.
     */
    public static int role(ServerPlayer player) {
        return Warfare.INSTANCE != null && Warfare.INSTANCE.usableLoadout(player)
                && player.getPersistentData().m_128441_("WarfareClass")
                ? player.getPersistentData().m_128451_("WarfareClass") : -1;
    }

    /**
     * reset runs first, so the previous speed modifier, class drones and repair timestamp are
     * gone; adding a modifier whose UUID is still applied would fail. Supplies restart from
     * freshDeployment. The speed value multiplies the total, so 0.1 turns a movement speed of 0.1
     * into 0.11; a value of 0 adds no modifier.
     */
    static void apply(ServerPlayer player, int classId) {
        reset(player);
        saveSupplies(player, cooldowns(player).freshDeployment());
        player.getPersistentData().m_128405_("WarfareClass", classId);
        var speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null && ClassRules.speed(classId) != 0) {
            speed.m_22118_(new AttributeModifier(SPEED, "Warfare class speed",
                    ClassRules.speed(classId), AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Undoes apply: removes the SPEED modifier and class key, forgets the repair throttle, and
     * discards every tracked drone found in any server level, ending its control session first.
     * The supplies cache and the database cooldowns are left unchanged.
     */
    public static void reset(ServerPlayer player) {
        var speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SPEED);
        player.getPersistentData().m_128473_("WarfareClass");
        repairs.remove(player.m_20148_());
        var ownedDrones = drones.remove(player.m_20148_());
        if (ownedDrones != null) {
            for (var level : player.f_8924_.m_129785_()) for (var id : ownedDrones) {
                if (level.m_8791_(id) instanceof DroneEntity drone) {
                    // End any control session before discarding the drone.
                    DroneSessions.endForDrone(drone);
                    drone.m_146870_();
                }
            }
        }
    }

    /**
     * The player's entry is dropped once empty, so refillEquipment sees no issued drone and may
     * hand out a replacement.
     */
    public static void untrackDrone(UUID player, UUID drone) {
        var owned = drones.get(player);
        if (owned != null) {
            owned.remove(drone);
            if (owned.isEmpty()) drones.remove(player);
        }
    }

    /**
     * Tracking lets reset discard the drone and lets refillEquipment withhold a replacement while
     * it is tracked.
     */
    public static void trackDrone(ServerPlayer player, DroneEntity drone) {
        drones.computeIfAbsent(player.m_20148_(), i -> new HashSet<>()).add(drone.m_20148_());
    }

    /**
     * Passes 50 as the weapon index issued to Heavy.
     */
    static void addGear(List<ItemStack> loadout, Database.Loadout equipment) {
        addGear(loadout, equipment, 50);
    }

    /**
     * Heavy gets the issued launcher and two ammo items only when its chosen primary differs from
     * that index. It throws when the launcher stack is empty or TacZ has no common ammo index for
     * its ammo id. Support and drone classes overwrite slot 8, so the loadout must already hold at
     * least nine entries.
     */
    static void addGear(List<ItemStack> loadout, Database.Loadout equipment, int primary) {
        int classId = equipment.classId();
        if (classId == ClassRules.HEAVY) {
            if (equipment.primary() != primary) {
                var gun = Gear.gun(primary);
                if (gun.m_41619_() || TimelessAPI
                        .getCommonAmmoIndex(new ResourceLocation(LoadoutCatalog.WEAPONS[primary].ammo())).isEmpty()) {
                    throw new IllegalStateException("Heavy requires its issued TacZ launcher and ammunition");
                }
                loadout.add(gun);
                loadout.add(Gear.ammo(primary, 2));
            }
        } else if (classId == ClassRules.SUPPORT) {
            loadout.set(8, pileItems(2));
            loadout.add(Gear.mortarShells());
        } else {
            // Every class other than Heavy and Support gets a drone: thermal for Scout, attack
            // otherwise. The WarfareClassDrone tag lets refillEquipment recognise the class drone
            // in the inventory.
            var setup = classId == ClassRules.SCOUT ? DroneVariant.Kind.THERMAL : DroneVariant.Kind.ATTACK;
            var drone = new ItemStack(DroneCraft.droneItem(
                    new DroneVariant(setup, DroneVariant.Color.WHITE)));
            drone.m_41784_().m_128405_("WarfareClassDrone", classId);
            loadout.set(8, Gear.allowPlacement(drone));
            loadout.add(new ItemStack(DroneCraft.REMOTE));
        }
    }

    /**
     * Fixed UUID so reset removes exactly the modifier apply added.
     */
    private static final UUID SPEED = UUID.fromString("e35f035a-45c1-4094-a3bd-f7ea50f22a66");
    /**
     * Scout marks: written by tag, pruned in tick, consumed by assists.
     */
    private static final ScoutTags TAGS = new ScoutTags();
    /**
     * Per-player cooldown cache, filled lazily from the database by cooldowns and changed only
     * through saveSupplies.
     */
    private static final Map<UUID, SupplyCooldowns> supplies = new HashMap<>();
    /**
     * Game time of each player's last vehicle repair, for the 20-tick throttle in attack.
     */
    private static final Map<UUID, Long> repairs = new HashMap<>();
    /**
     * Drone UUIDs issued to each player; a player's entry is removed once it is empty.
     */
    private static final Map<UUID, Set<UUID>> drones = new HashMap<>();
    /**
     * Anchor positions of Support-placed crates per dimension, so clear can remove them.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> persistentPiles = new HashMap<>();

    /**
     * Creative players only get through when an emplacement manages the pile. The event is
     * cancelled for any reachable crate before the action and charge checks, so clicks that deal
     * no damage still cannot start breaking it.
     */
    static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || Warfare.INSTANCE == null
                || (player.m_7500_() && !Warfare.INSTANCE.emplacements()
                        .managedPile(player.m_9236_(), event.getPos()))
                || !Warfare.INSTANCE.deployed(player) || !player.m_6084_() || player.m_5833_()) return;
        var level = player.m_284548_();
        var pos = event.getPos();
        // The reach test compares the squared distance from the eye to the block centre with 36,
        // i.e. six blocks.
        if (level.m_46472_().equals(LiveWorldCycle.LOBBY) || !level.m_46805_(pos)
                || !level.m_6857_().m_61937_(pos)
                || player.m_146892_().m_82557_(Vec3.m_82512_(pos)) > 36 || !isPile(level.m_8055_(pos))) return;
        event.setCanceled(true);
        // Only the start of a click with at least 90 percent attack charge counts.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || player.m_36403_(0.0F) < 0.9F) return;
        // The crosshair must actually rest on this pile; one behind cover cannot be hit.
        var target = level.m_45547_(new ClipContext(player.m_146892_(), player.m_146892_()
                .m_82549_(player.m_20154_().m_82490_(6.0)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        if (target.m_6662_() != HitResult.Type.BLOCK || !target.m_82425_().equals(pos)) return;
        // A successful crowbar repair by Support replaces the hit; otherwise the attack charge is
        // reset and 20 damage applied.
        if (role(player) == ClassRules.SUPPORT && player.m_21205_().m_150930_(CROWBAR.get())
                && Warfare.INSTANCE.emplacements().repairPile(player, pos)) return;
        player.m_36334_();
        damagePile(level, pos, 20.0);
    }

    /**
     * Returns true when the crate took damage or an emplacement handled it. Any crate block is
     * resolved to its anchor, where HEALTH lives. If PileHealth returns the current value nothing
     * changes. Zero removes the whole assembly and its tracking; any other value is written back
     * with flag 3, so neighbours update and clients receive it.
     */
    public static boolean damagePile(Level level, BlockPos position, double damage) {
        if (level.f_46443_ || level.m_46472_().equals(LiveWorldCycle.LOBBY)
                || !level.m_46805_(position) || !level.m_6857_().m_61937_(position)) return false;
        if (Warfare.INSTANCE != null
                && Warfare.INSTANCE.emplacements().damagePile(level, position, damage)) return true;
        var base = AmmoPileAssembly.anchor(level, position);
        if (base == null) return false;
        var state = level.m_8055_(base);
        int current = state.m_61143_(HEALTH);
        int remaining = PileHealth.remaining(current, damage);
        if (remaining == current) return false;
        if (remaining == 0) {
            AmmoPileAssembly.remove(level, base);
            var known = persistentPiles.get(level.m_46472_());
            if (known != null) known.remove(base);
        }
        else level.m_7731_(base, state.m_61124_(HEALTH, remaining), 3);
        return true;
    }

    /**
     * Damage is the amount the TacZ ammo reports for the hit location.
     */
    static void bullet(AmmoHitBlockEvent event) {
        damagePile(event.getLevel(), event.getHitResult().m_82425_(),
                event.getAmmo().getDamage(event.getHitResult().m_82450_()));
    }

    /**
     * Only ProjectileEntity projectiles are handled; any other projectile is ignored.
     */
    static void nativeBullet(ProjectileHitEvent.HitBlock event) {
        if (event.getProjectile() instanceof ProjectileEntity projectile) {
            damagePile(projectile.m_9236_(), event.getPos(), projectile.getDamage());
        }
    }

    /**
     * Only arrows hitting a block count; for example, base damage 2.0 at a speed of 3.0 blocks per
     * tick deals 6.0.
     */
    static void projectile(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof BlockHitResult hit)
                || !(event.getProjectile() instanceof AbstractArrow arrow)) return;
        // Arrow damage is its base damage scaled by its speed.
        damagePile(arrow.m_9236_(), hit.m_82425_(),
                arrow.m_36789_() * arrow.m_20184_().m_82553_());
    }

    /**
     * Client levels and the lobby are skipped. Positions in unloaded chunks and non-crate blocks
     * stay in the blast list; damagePile gets the hit position and resolves the anchor itself.
     */
    static void explosion(ExplosionEvent.Detonate event) {
        var level = event.getLevel();
        if (level.f_46443_ || level.m_46472_().equals(LiveWorldCycle.LOBBY)) return;
        var detonated = new HashSet<BlockPos>();
        var affected = event.getAffectedBlocks();
        var remaining = affected.iterator();
        while (remaining.hasNext()) {
            var position = remaining.next();
            if (!level.m_46805_(position) || !isPile(level.m_8055_(position))) continue;
            // Piles are kept out of the blast and damaged once per anchor instead.
            remaining.remove();
            var anchor = AmmoPileAssembly.anchor(level, position);
            // The set rejects an anchor already damaged by this blast.
            if (anchor != null && detonated.add(anchor)) {
                damagePile(level, position, 100.0);
            }
        }
    }

    /**
     * Uses the same reach and crate checks as leftClick, but creative players are excluded
     * outright. Cancelling with SUCCESS stops normal block and item use. An emplacement's usePile
     * takes precedence; otherwise only the owning team may restock, and a use is spent only when
     * restock gave something.
     */
    static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_7500_()
                || !Warfare.INSTANCE.deployed(player) || !player.m_6084_() || player.m_5833_()) return;
        var level = player.m_284548_();
        var position = event.getPos();
        if (!level.m_46805_(position) || !level.m_6857_().m_61937_(position)
                || player.m_146892_().m_82557_(Vec3.m_82512_(position)) > 36 || !isPile(level.m_8055_(position))) return;
        var anchor = AmmoPileAssembly.anchor(level, position);
        if (anchor == null) return;
        var state = level.m_8055_(anchor);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (Warfare.INSTANCE.emplacements().usePile(player, position)) return;
        if (state.m_61143_(TEAM) != Warfare.INSTANCE.combatTeam(player)) {
            player.m_5661_(Messages.compact("Enemy ammunition pile",
                    Messages.Tone.ERROR), true);
            return;
        }
        if (restock(player)) {
            if (state.m_61143_(USES) == 1) {
                // untrackPile is given the anchor position, which is what placed recorded.
                untrackPile(level, anchor); AmmoPileAssembly.remove(level, anchor);
            }
            else level.m_7731_(anchor, state.m_61124_(USES, state.m_61143_(USES) - 1), 3);
        }
    }

    /**
     * Ammunition is refilled every time; equipment only once its cooldown has passed, and the
     * cooldown restarts only if equipment was actually given. Seconds left are rounded up with a
     * floor of 1: 1500 ms left gives (1500 + 999) / 1000 = 2. Returns false when nothing was
     * added, so the caller spends no crate use.
     */
    static boolean restock(ServerPlayer player) {
        long now = System.currentTimeMillis();
        int ammunition = refill(player);
        int equipment = 0;
        var current = cooldowns(player);
        if (current.equipmentAvailable(now)) {
            equipment = refillEquipment(player);
            if (equipment > 0) {
                current = current.equipmentRefilled(now);
                saveSupplies(player, current);
            }
        }
        if (ammunition + equipment == 0) {
            player.m_5661_(Messages.compact(current.equipmentAvailable(now)
                    ? "Supplies stocked or inventory full"
                    : "Equipment refill in " + Math.max(1, (current.equipmentReady() - now + 999) / 1000)
                            + "s; ammo stocked"), true);
            return false;
        }
        player.m_150109_().m_6596_();
        player.m_5661_(Messages.compact(equipment > 0
                ? (ammunition > 0 ? "Ammo and equipment replenished" : "Equipment replenished")
                        + "; equipment cooldown: 5 minutes"
                : "Ammo replenished; " + (current.equipmentAvailable(now)
                ? "equipment stocked"
                : "equipment refill in "
                        + Math.max(1, (current.equipmentReady() - now + 999) / 1000) + "s")), true);
        return true;
    }

    /**
     * Loads a player's cooldowns from the database on first use and serves the cached value until
     * clear empties the cache.
     */
    private static SupplyCooldowns cooldowns(ServerPlayer player) {
        return supplies.computeIfAbsent(player.m_20148_(),
                id -> Warfare.INSTANCE.db.supplies(id));
    }
    /**
     * The value returned by SupplyCooldowns methods is what callers pass here; it is written to
     * the database and then to the cache.
     */
    private static void saveSupplies(ServerPlayer player, SupplyCooldowns value) {
        Warfare.INSTANCE.db.supplies(player.m_20148_(), value); supplies.put(player.m_20148_(), value);
    }
    static Set<UUID> assists(UUID victim, long now) {
        return TAGS.consume(victim, now);
    }

    /**
     * Runs once every 20 ticks. For each living Support player, crates are given one at a time
     * while ready crates remain and fewer than two are held in the main inventory and offhand;
     * each crate actually inserted redeems one ready slot. For example, 3 ready with 1 held gives
     * one crate and stops at two held. A full inventory ends the loop without redeeming.
     */
    static void tick(MinecraftServer server, long tick) {
        if (tick % 20 != 0) return;
        TAGS.prune(tick);
        long now = System.currentTimeMillis();
        for (var player : server.m_6846_().m_11314_()) {
            if (role(player) != ClassRules.SUPPORT || !player.m_6084_() || player.m_5833_()) continue;
            var cooldown = cooldowns(player);
            int ready = cooldown.readyPiles(now);
            if (ready == 0) continue;
            int held = 0; int awarded = 0;
            for (var stack : player.m_150109_().f_35974_) if (stack.m_150930_(AMMO_PILE.get())) held += stack.m_41613_();
            for (var stack : player.m_150109_().f_35976_) if (stack.m_150930_(AMMO_PILE.get())) held += stack.m_41613_();
            while (ready-- > 0 && held < 2) {
                var stack = pileItems(1);
                player.m_150109_().m_36054_(stack);
                // Inventory.add leaves whatever it could not place in the stack, so placed is 1
                // minus what remains.
                int placed = 1 - stack.m_41613_();
                if (placed == 0) break; held += placed; awarded += placed;
                cooldown = cooldown.redeemPile(now);
            }
            if (awarded > 0) {
                saveSupplies(player, cooldown);
                player.m_150109_().m_6596_();
                player.m_5661_(Messages.compact("Ammunition pile regenerated"), true);
            }
        }
    }

    /**
     * Resets match state: scout tags, repair throttles and the cooldown cache, while drone
     * tracking is kept. In each level outside warfare:editor_* worlds, every tracked position that
     * is loaded and still holds an anchor has its whole crate removed. Afterwards tracking is
     * dropped for all such dimensions, loaded or not, while editor dimensions keep theirs.
     */
    static void clear(MinecraftServer server) {
        TAGS.clear();
        repairs.clear();
        supplies.clear();
        for (var level : server.m_129785_()) {
            // Editor worlds keep their piles.
            if (level.m_46472_().m_135782_().m_135827_().equals("warfare")
                    && level.m_46472_().m_135782_().m_135815_().startsWith("editor_")) continue;
            var playPiles = persistentPiles.get(level.m_46472_());
            if (playPiles == null) continue;
            for (var position : playPiles) {
                if (level.m_46805_(position) && level.m_8055_(position).m_60713_(PILE.get())) {
                    AmmoPileAssembly.remove(level, position);
                }
            }
        }
        persistentPiles.keySet().removeIf(key -> !key.m_135782_().m_135827_().equals("warfare")
                || !key.m_135782_().m_135815_().startsWith("editor_"));
    }

    /**
     * Must be given the anchor position, since that is what placed and damagePile store and
     * remove.
     */
    static void untrackPile(Level level, BlockPos position) {
        var known = persistentPiles.get(level.m_46472_());
        if (known != null) known.remove(position);
    }

    /** Tracks piles placed by support players so they can be cleared later. */
    static void placed(BlockEvent.EntityPlaceEvent event) {
        // Only anchor placements by a Support player are recorded, as an immutable copy of the
        // position; non-creative placements also pass the time to the cooldowns through placed.
        if (event.getPlacedBlock().m_60713_(PILE.get())
                && event.getEntity() instanceof ServerPlayer player && role(player) == ClassRules.SUPPORT) {
            persistentPiles.computeIfAbsent(player.m_9236_().m_46472_(), ignored -> new HashSet<>())
                    .add(event.getPos().m_7949_());
            if (!player.m_150110_().f_35937_) {
                saveSupplies(player, cooldowns(player).placed(System.currentTimeMillis()));
            }
        }
    }

    /**
     * Every crate handed out, by loadouts or regeneration, goes through Gear.allowPlacement.
     */
    private static ItemStack pileItems(int amount) {
        return Gear.allowPlacement(new ItemStack(AMMO_PILE.get(), amount));
    }

    /**
     * Counts items matching wanted in item and tags across the main inventory and offhand; armour
     * slots are not counted.
     */
    private static int stock(ServerPlayer player, ItemStack wanted) {
        int total = 0;
        for (var stack : player.m_150109_().f_35974_) if (ItemStack.m_150942_(wanted, stack)) total += stack.m_41613_();
        for (var stack : player.m_150109_().f_35976_) if (ItemStack.m_150942_(wanted, stack)) total += stack.m_41613_();
        return total;
    }

    /**
     * Adds up to the deficit SupplyCooldowns.deficit reports, in chunks no larger than the max
     * stack size. Inventory.add shrinks the stack by what it took, so the difference is what was
     * placed. A chunk that places nothing means the inventory is full and ends the loop. Returns
     * the number of items added.
     */
    private static int topUp(ServerPlayer player, ItemStack wanted, int maximum) {
        int remaining = SupplyCooldowns.deficit(stock(player, wanted), maximum);
        int replenished = 0;
        while (remaining > 0) {
            var stack = wanted.m_41777_();
            stack.m_41764_(Math.min(remaining, stack.m_41741_()));
            int before = stack.m_41613_();
            player.m_150109_().m_36054_(stack);
            int placed = before - stack.m_41613_(); replenished += placed; remaining -= placed;
            if (placed == 0) break;
        } return replenished;
    }

    /**
     * Merges requests for the same item and tags by raising the existing count: utility and
     * secondary utility of the same item at 1 each become one target of 2. A copy is stored so the
     * candidate is not changed, and empty stacks are skipped.
     */
    private static void request(List<ItemStack> wanted, ItemStack candidate) {
        if (candidate.m_41619_()) return;
        for (var stack : wanted) if (ItemStack.m_150942_(stack, candidate)) {
            stack.m_41769_(candidate.m_41613_()); return;
        }
        wanted.add(candidate.m_41777_());
    }

    /**
     * Builds the target list from the selected loadout's utilities and medical kit. It adds the
     * melee weapon if none is carried, mortar shells for Support and, for Scout and Infantry, a
     * class drone and remote. The medical kit follows the loadout's class id, while melee and
     * drones follow the live role. Each target is topped up to its requested count; returns the
     * total added.
     */
    private static int refillEquipment(ServerPlayer player) {
        var equipment = Warfare.INSTANCE.db.equipped(player.m_20148_(),
                Warfare.INSTANCE.db.profile(player.m_20148_()).selected());
        var wanted = new ArrayList<ItemStack>();
        request(wanted, Gear.utility(equipment.utility()));
        request(wanted, Gear.utility(equipment.secondaryUtility()));
        for (var medical : Medical.supplies(ClassRules.medicalKit(equipment.classId()))) {
            request(wanted, medical);
        }
        int role = role(player);
        var melee = Gear.melee(ClassRules.melee(role));
        boolean hasMelee = false;
        for (var stack : player.m_150109_().f_35974_) hasMelee |= stack.m_150930_(melee.m_41720_());
        for (var stack : player.m_150109_().f_35976_) hasMelee |= stack.m_150930_(melee.m_41720_());
        if (!hasMelee) request(wanted, melee);
        if (role == ClassRules.SUPPORT) request(wanted, Gear.mortarShells());
        if (role == ClassRules.SCOUT || role == ClassRules.INFANTRY) {
            // A drone still tracked for the player counts as issued even while it is out in the
            // world.
            boolean issued = !drones.getOrDefault(player.m_20148_(), Set.of()).isEmpty();
            var setup = role == ClassRules.SCOUT ? DroneVariant.Kind.THERMAL : DroneVariant.Kind.ATTACK;
            var drone = Gear.allowPlacement(new ItemStack(DroneCraft.droneItem(
                    new DroneVariant(setup, DroneVariant.Color.WHITE))));
            drone.m_41784_().m_128405_("WarfareClassDrone", role);
            // No replacement while an issued drone is still tracked or one is carried.
            boolean carried = false;
            for (var stack : player.m_150109_().f_35974_) {
                carried |= stack.m_41720_() instanceof DroneItem
                        && stack.m_41782_() && stack.m_41783_().m_128441_("WarfareClassDrone")
                        && stack.m_41783_().m_128451_("WarfareClassDrone") == role;
            }
            for (var stack : player.m_150109_().f_35976_) {
                carried |= stack.m_41720_() instanceof DroneItem
                        && stack.m_41782_() && stack.m_41783_().m_128441_("WarfareClassDrone")
                        && stack.m_41783_().m_128451_("WarfareClassDrone") == role;
            }
            if (!issued && !carried) request(wanted, drone);
            boolean hasRemote = false;
            for (var stack : player.m_150109_().f_35974_) hasRemote |= stack.m_150930_(DroneCraft.REMOTE);
            for (var stack : player.m_150109_().f_35976_) hasRemote |= stack.m_150930_(DroneCraft.REMOTE);
            if (!hasRemote) request(wanted, new ItemStack(DroneCraft.REMOTE));
        }
        int replenished = 0;
        for (var stack : wanted) replenished += topUp(player, stack, stack.m_41613_());
        return replenished;
    }

    /**
     * Each refillable weapon among primary and secondary gets a budget of two magazines; the
     * LinkedHashMap keeps primary first, and a weapon in both slots is budgeted once.
     * ClassRules.refillRounds turns the carried count, a reserve and the budget into rounds to
     * add. The primary's reserve comes from the class and its RESERVES entry; anything else uses
     * 68. Rounds go in as stacks capped at the ammo's max size until the inventory accepts none.
     */
    private static int refill(ServerPlayer player) {
        var equipment = Warfare.INSTANCE.db.equipped(player.m_20148_(),
                Warfare.INSTANCE.db.profile(player.m_20148_()).selected());
        Map<Integer, Integer> budgets = new LinkedHashMap<>();
        for (int gun : new int[]{equipment.primary(), equipment.secondary()}) {
            var category = LoadoutCatalog.WEAPONS[gun].category();
            if (!ClassRules.refillable(category)) continue;
            budgets.put(gun, LoadoutCatalog.WEAPONS[gun].magazine() * 2);
        }
        int replenished = 0;
        for (var budget : budgets.entrySet()) {
            int carried = 0;
            var ammo = Gear.ammo(budget.getKey(), 1);
            for (var slot : player.m_150109_().f_35974_) {
                if (ItemStack.m_150942_(ammo, slot)) carried += slot.m_41613_();
            }
            for (var slot : player.m_150109_().f_35976_) {
                if (ItemStack.m_150942_(ammo, slot)) carried += slot.m_41613_();
            }
            int replenish = ClassRules.refillRounds(carried,
                    budget.getKey() == equipment.primary()
                    ? ClassRules.reserve(equipment.classId(),
                            LoadoutCatalog.RESERVES[ClassRules.medicalKit(equipment.classId())]) : 68, budget.getValue());
            while (replenish > 0) {
                var stack = Gear.ammo(budget.getKey(), Math.min(replenish, ammo.m_41741_()));
                int before = stack.m_41613_();
                player.m_150109_().m_36054_(stack);
                int placed = before - stack.m_41613_();
                replenished += placed; replenish -= placed;
                if (placed == 0) break;
            }
        }
        return replenished;
    }

    /** Support players repair vehicles by hitting them with the crowbar. */
    static void attack(AttackEntityEvent event) {
        // Cancelling keeps the crowbar from damaging the vehicle even when no repair follows; an
        // emplacement repair takes precedence.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || role(player) != ClassRules.SUPPORT || !player.m_21205_().m_150930_(CROWBAR.get())) {
            return;
        }
        if (!(event.getTarget() instanceof VehicleEntity vehicle)) return;
        event.setCanceled(true);
        if (Warfare.INSTANCE.emplacements().repair(player, vehicle)) return;
        // Comparing squared distance with 16 limits repairs to four blocks.
        if (!player.m_6084_() || player.m_5833_() || player.m_9236_() != vehicle.m_9236_()
                || player.m_20280_(vehicle) > 16.0 || vehicle.m_213877_()
                || vehicle.getHealth() <= 0.0F) return;
        // Vehicles crewed by the other side cannot be repaired; mortars are exempt.
        if (!(vehicle instanceof MortarEntity) && BotVehicleCrew.side(vehicle) >= 0
                && BotVehicleCrew.side(vehicle) != Warfare.INSTANCE.combatTeam(player)) return;
        // The vehicle must be in direct line of sight.
        if (player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), vehicle.m_20191_().m_82399_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_()
                != HitResult.Type.MISS) return;
        // The default timestamp lies far enough below any game time that the first repair always
        // passes the 20-tick throttle without the subtraction overflowing. Full-health vehicles
        // return before a timestamp is stored, so they do not start the throttle. Each repair
        // heals 10, capped at max health, costs the crowbar one durability and resets the attack
        // charge.
        long now = player.m_9236_().m_46467_();
        if (now - repairs.getOrDefault(player.m_20148_(), -4611686018427387904L) < 20
                || vehicle.getHealth() >= vehicle.getMaxHealth()) return;
        repairs.put(player.m_20148_(), now);
        vehicle.setHealth(Math.min(vehicle.getMaxHealth(), vehicle.getHealth() + 10));
        player.m_21205_().m_41622_(1, player,
                user -> user.m_21190_(InteractionHand.MAIN_HAND));
        player.m_36334_();
    }

    /**
     * Only a Scout controlling its own Scout-class drone can tag. The sweep steps from eye along
     * view in steps of 8 up to 96 times view, stopping before the first step whose span touches an
     * unloaded chunk; end is the last sample reached. Candidates are living entities on a
     * different, non-negative team within 96 blocks of the drone. The closest whose box, grown by
     * 0.3, meets the eye-to-end segment with a clear collider ray is tagged. Every living
     * same-team player in this level, the scout included, receives the mark.
     */
    public static void tag(ServerPlayer player, DroneEntity drone, Vec3 eye, Vec3 view) {
        if (role(player) != ClassRules.SCOUT || drone.classRole() != ClassRules.SCOUT
                || !drone.isOwner(player)) return;
        Vec3 lastSafe = eye;
        Vec3 end = eye;
        for (double blocks = 0; blocks <= 96; blocks += 8) {
            var sample = eye.m_82549_(view.m_82490_(blocks));
            // Stop the sweep at the first segment that reaches into an unloaded chunk.
            int minX = BlockPos.m_274561_(Math.min(lastSafe.f_82479_, sample.f_82479_), 0, 0).m_123341_() >> 4;
            int maxX = BlockPos.m_274561_(Math.max(lastSafe.f_82479_, sample.f_82479_), 0, 0).m_123341_() >> 4;
            int minZ = BlockPos.m_274561_(0, 0, Math.min(lastSafe.f_82481_, sample.f_82481_)).m_123343_() >> 4;
            int maxZ = BlockPos.m_274561_(0, 0, Math.max(lastSafe.f_82481_, sample.f_82481_)).m_123343_() >> 4;
            boolean loaded = true;
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                loaded &= player.m_284548_().m_46805_(new BlockPos(x << 4, 0, z << 4));
            }
            if (!loaded) break;
            end = sample;
            lastSafe = sample;
        }
        LivingEntity best = null; double bestDistance = Double.POSITIVE_INFINITY;
        for (var candidate : player.m_284548_().m_6443_(LivingEntity.class,
                drone.m_20191_().m_82400_(96), entity -> entity.m_6084_()
                && Warfare.INSTANCE.combatTeam(entity) >= 0
                && Warfare.INSTANCE.combatTeam(entity) != Warfare.INSTANCE.combatTeam(player))) {
            var hit = candidate.m_20191_().m_82400_(0.3).m_82371_(eye, end);
            if (hit.isEmpty()) continue;
            // Squared distance is enough to pick the nearest hit.
            double distance = eye.m_82557_(hit.get());
            if (distance < bestDistance && player.m_9236_().m_45547_(new ClipContext(eye, hit.get(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, drone)).m_6662_()
                    == HitResult.Type.MISS) { best = candidate; bestDistance = distance; }
        }
        if (best == null) return;
        long now = player.m_9236_().m_46467_();
        TAGS.mark(best.m_20148_(), player.m_20148_(), now);
        var marked = best.m_20182_();
        for (var ally : player.f_8924_.m_6846_().m_11314_()) {
            if (!ally.m_6084_() || ally.m_9236_() != player.m_9236_()
                    || Warfare.INSTANCE.combatTeam(ally) != Warfare.INSTANCE.combatTeam(player)) continue;
            Network.scoutMark(ally, new Network.ScoutMark(best.m_20148_(),
                    marked.f_82479_, marked.f_82480_, marked.f_82481_, ClassRules.TAG_TICKS));
        }
        player.m_5661_(Messages.compact("Enemy tagged for 10 seconds"), true);
    }

    private ClassEquipment() { }
}
