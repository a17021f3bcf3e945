/*
 * Lets mob bots ride as crew in vehicles whose seat-zero occupant is a living, non-fake player
 * deployed on the bot's team. Static helpers decide eligibility and seat choice, approach walks a
 * bot to a nearby slow vehicle and boards it, and tick runs a seated bot's target scan,
 * mounted-weapon upkeep, handheld fire, turret target sync and decoy release. An instance keeps
 * one approach vehicle, target, scan timer, reaction tick, last vehicle health and handheld
 * cooldown, and approach and tick share the scan timer. burstAllows and mayFire gate vehicle
 * weapon fire, and the ejectbots and allowbots commands set or clear a per-vehicle boarding block.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;

import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

public final class BotVehicleCrew {
    /**
     * Persistent-data key holding the UUID string of the driver who blocked boarding; eligible
     * rejects the vehicle only while the current driver's UUID equals it.
     */
    private static final String BLOCKED = "WarfareCrewBlockedDriver";
    private final Warfare warfare;
    /**
     * Vehicle that approach is steering toward; tick clears it once the bot is seated.
     */
    private VehicleEntity approach;
    private LivingEntity target;
    /**
     * Earliest tick for the next search; tick sets it 10 ticks ahead, or 100 after dismounting an
     * ineligible vehicle, and approach sets it 40 ahead.
     */
    private long scan;
    /**
     * A new target is not passed to bot.setTarget before this tick.
     */
    private long react;
    /**
     * Vehicle health seen on the previous seated tick; NaN means no reading, so the first seated
     * tick never counts as damage.
     */
    private float health = Float.NaN;
    /**
     * Earliest tick for the next handheld shot.
     */
    private long personalShot;
    /**
     * Successful handheld shots since the last long pause; failed shots do not reset it.
     */
    private int burst;
    private final Random random = new Random();

    BotVehicleCrew(Warfare warfare) {
        this.warfare = warfare;
    }

    /**
     * Returns null unless seat zero holds a living real ServerPlayer, and a null driver makes the
     * vehicle ineligible.
     */
    static ServerPlayer driver(VehicleEntity vehicle) {
        return vehicle.getNthEntity(0) instanceof ServerPlayer player
                && player.isAlive() && !(player instanceof FakePlayer) ? player : null;
    }

    /**
     * Team of the player driver, else the stored WarfareVehicleTeam value, else -1.
     */
    static int side(VehicleEntity vehicle) {
        ServerPlayer player = driver(vehicle);
        if (player != null) {
            return Warfare.INSTANCE.combatTeam(player);
        }
        return vehicle.getPersistentData().contains("WarfareVehicleTeam")
                ? vehicle.getPersistentData().getInt("WarfareVehicleTeam") : -1;
    }

    /**
     * The vehicle must be alive and present, and its driver must be deployed, on side, and not the
     * UUID stored under BLOCKED.
     */
    static boolean eligible(VehicleEntity vehicle, int side) {
        ServerPlayer driver = driver(vehicle);
        return !vehicle.isRemoved() && vehicle.getHealth() > 0 && driver != null
                && Warfare.INSTANCE.deployed(driver)
                && Warfare.INSTANCE.combatTeam(driver) == side
                && !driver.getStringUUID().equals(vehicle.getPersistentData().getString(BLOCKED));
    }

    /**
     * Returns the first empty armed seat, else the lowest empty unarmed seat, else -1; e.g. seat 1
     * empty unarmed, seat 2 occupied and seat 3 empty armed gives 3.
     */
    static int freeSeat(VehicleEntity vehicle) {
        int first = -1;
        // Index zero is the driver; armed free seats are preferred over unarmed ones.
        for (int seat = 1; seat < vehicle.getMaxPassengers(); seat++) {
            if (vehicle.getNthEntity(seat) != null) {
                continue;
            }
            if (vehicle.hasWeapon(seat)) {
                return seat;
            }
            if (first < 0) {
                first = seat;
            }
        }
        return first;
    }

    /**
     * A bot riding anything is refused; a -1 from freeSeat makes occupySeat fail.
     */
    static boolean board(Mob bot, VehicleEntity vehicle, int side) {
        if (bot.isPassenger() || !eligible(vehicle, side)) {
            return false;
        }
        return occupySeat(bot, vehicle, freeSeat(vehicle));
    }

    /**
     * The seat must be an empty passenger slot in range and the vehicle must already have a
     * seat-zero occupant. startRiding chooses its own seat, so the bot is then moved with
     * changeSeat and dismounted if that fails.
     */
    static boolean occupySeat(Mob bot, VehicleEntity vehicle, int seat) {
        if (seat <= 0 || seat >= vehicle.getMaxPassengers() || vehicle.getNthEntity(seat) != null
                || vehicle.getNthEntity(0) == null || !bot.startRiding(vehicle)) {
            return false;
        }
        if (vehicle.getSeatIndex(bot) != seat && !vehicle.changeSeat(bot, seat)) {
            bot.stopRiding();
            return false;
        }
        // Walking navigation and the mob target are cleared because tick picks targets itself.
        bot.getNavigation().stop();
        bot.setAggressive(false);
        bot.setTarget(null);
        return true;
    }

    /** Runs targeting and firing for a bot seated in a vehicle; returns false when it is not riding one. */
    boolean tick(Mob bot, int side, long tick) {
        // Resetting health means a later mount does not compare against a stale reading.
        if (!(bot.getVehicle() instanceof VehicleEntity vehicle)) {
            health = Float.NaN;
            return false;
        }
        // Seated bots need no boarding waypoint, and ground navigation or hand aiming is stopped
        // each tick.
        approach = null;
        bot.getNavigation().stop();
        bot.setAggressive(false);
        IGunOperator.fromLivingEntity(bot).aim(false);
        // On an ineligible vehicle the target is dropped; the bot dismounts only when the vehicle
        // is on the ground or in water, then waits 100 ticks before searching again.
        if (!eligible(vehicle, side)) {
            bot.setTarget(null);
            target = null;
            if (vehicle.onGround() || vehicle.isInWater()) {
                bot.stopRiding();
                scan = tick + 100;
                return false;
            }
            return true;
        }
        int seat = vehicle.getSeatIndex(bot);
        // A bot in seat zero, or with no seat index, does not fight and leaves once the vehicle is
        // grounded.
        if (seat <= 0) {
            bot.setTarget(null);
            if (vehicle.onGround()) {
                bot.stopRiding();
            }
            return true;
        }
        // Every 10 ticks picks the nearest living enemy on a valid other team within 128 blocks
        // with a clear shot.
        if (tick >= scan) {
            scan = tick + 10;
            LivingEntity previous = target;
            target = warfare.spawnCombatants().stream()
                    .filter(entity -> entity != bot && entity.isAlive()
                            && warfare.combatTeam(entity) >= 0 && warfare.combatTeam(entity) != side
                            && bot.distanceToSqr(entity) < 128 * 128
                            && clearFire(bot, vehicle, entity))
                    .min(Comparator.comparingDouble(bot::distanceToSqr)).orElse(null);
            // Any change, including to or from null, restarts the delay; e.g. a target chosen at
            // tick 100 reaches setTarget from tick 115.
            if (target != previous) {
                // Short reaction delay before engaging a new target.
                react = tick + 15;
            }
        }
        // Between scans the kept target is still dropped each tick if it dies, loses a clear shot
        // or joins side.
        if (target != null && (!target.isAlive() || !clearFire(bot, vehicle, target)
                || warfare.combatTeam(target) == side)) {
            target = null;
        }
        bot.setTarget(tick >= react ? target : null);
        if (target != null) {
            bot.getLookControl().setLookAt(target, 30, 30);
        }
        // Once every 20 ticks, on a seat with configured weapons, an empty or missing current
        // weapon is swapped for the first one with ammo.
        SeatInfo configuredSeat = vehicle.getSeat(seat);
        if (configuredSeat != null && !configuredSeat.weapons().isEmpty() && tick % 20 == 0) {
            GunData current = vehicle.getGunData(bot);
            if (current == null || current.currentAvailableAmmo(vehicle) == 0) {
                for (int weapon = 0; weapon < configuredSeat.weapons().size(); weapon++) {
                    GunData candidate = vehicle.getGunData(seat, weapon);
                    if (candidate != null && candidate.currentAvailableAmmo(vehicle) > 0) {
                        vehicle.setWeaponIndex(seat, weapon);
                        break;
                    }
                }
            }
            // Acts on the seat's selected weapon, after any swap above.
            vehicle.modifyGunData(seat, data -> {
                if (data.currentAvailableAmmo(vehicle) == 0) {
                    // Switch to the first ammunition type that still has rounds.
                    for (int consumer = 0; consumer < data.compute().getAmmoConsumers().size(); consumer++) {
                        if (data.compute().getAmmoConsumers().get(consumer).count(data, vehicle) > 0) {
                            data.changeAmmoConsumer(consumer, vehicle);
                            break;
                        }
                    }
                }
                if (data.shouldStartReloading(vehicle)) {
                    data.startReload();
                }
                if (data.shouldStartBolt()) {
                    data.startBolt();
                }
            });
        }
        // Open seats without a mounted weapon let the bot fire its handheld gun.
        if (target != null && bot.getTarget() != null && configuredSeat != null
                && !vehicle.hasWeapon(seat) && !vehicle.isEnclosed(seat)
                && !Boolean.TRUE.equals(configuredSeat.banHand) && tick >= personalShot) {
            // Aim runs from the eye to the target's box centre; the spread is the sum of two cone
            // terms times the bot's medical factor, in the same degrees added to yaw and pitch.
            Vec3 toward = target.getBoundingBox().getCenter().subtract(bot.getEyePosition());
            double spread = (BotTactics.spread(toward.length(), target.getDeltaMovement().horizontalDistance())
                    + VehicleAim.cone(toward.length(), vehicle.getDeltaMovement().horizontalDistance(),
                    target.getDeltaMovement().horizontalDistance()))
                    * BotMedical.aimSpread((SoldierEntity) bot);
            // atan2(z, x) in degrees minus 90 gives Minecraft yaw; e.g. toward (0, 0, 1) gives 90
            // - 90 = 0, facing +Z, and a positive y gives negative pitch.
            float yaw = (float) (Math.toDegrees(Math.atan2(toward.z, toward.x)) - 90);
            float pitch = (float) -Math.toDegrees(Math.atan2(toward.y, toward.horizontalDistance()));
            IGunOperator personal = IGunOperator.fromLivingEntity(bot);
            personal.aim(true);
            // Yaw and pitch get independent uniform offsets in the range minus spread up to
            // spread.
            float aimYaw = yaw + (float) ((random.nextDouble() * 2 - 1) * spread);
            float aimPitch = pitch + (float) ((random.nextDouble() * 2 - 1) * spread);
            var result = personal.shoot(() -> aimPitch, () -> aimYaw);
            // Each failed result triggers the matching draw, reload or bolt, and the retry waits
            // for the cooldown.
            if (result == ShootResult.NOT_DRAW) {
                personal.draw(bot::getMainHandItem);
            }
            if (result == ShootResult.NO_AMMO) {
                personal.reload();
            }
            if (result == ShootResult.NEED_BOLT) {
                personal.bolt();
            }
            // Pause longer after every three successful shots.
            personalShot = tick + 6;
            // Every attempt waits 6 ticks, and every third success waits 30; e.g. successes at
            // ticks 0, 6 and 12 put the next shot at 42.
            if (result == ShootResult.SUCCESS) {
                if (++burst >= 3) {
                    burst = 0;
                    personalShot = tick + 30;
                }
            }
        }
        // The turret and weapon-station controller seats publish the current target's UUID, or
        // "undefined" when there is none.
        if (seat == vehicle.getTurretControllerIndex()) {
            vehicle.getEntityData().set(VehicleEntity.AI_TURRET_TARGET_UUID,
                    bot.getTarget() == null ? "undefined" : bot.getTarget().getStringUUID());
        }
        if (seat == vehicle.getPassengerWeaponStationControllerIndex()) {
            vehicle.getEntityData().set(VehicleEntity.AI_PASSENGER_WEAPON_TARGET_UUID,
                    bot.getTarget() == null ? "undefined" : bot.getTarget().getStringUUID());
        }
        // Release a ready decoy when the vehicle has taken damage since the last tick.
        if (Float.isFinite(health) && vehicle.getHealth() < health && vehicle.hasDecoy()
                && vehicle.getDecoyState().equals("READY")) {
            vehicle.releaseDecoy();
        }
        // Stored every seated tick so the decoy check sees only damage since the previous tick.
        health = vehicle.getHealth();
        return true;
    }

    /** Returns a waypoint next to a nearby boardable vehicle, or null when there is none or the bot boarded. */
    Vec3 approach(Mob bot, int side, long tick) {
        if (bot.isPassenger()) {
            return null;
        }
        // A remembered vehicle is dropped once it is ineligible, full, or over 32 blocks away
        // (1024 squared).
        if (approach != null && (!eligible(approach, side) || freeSeat(approach) < 0
                || bot.distanceToSqr(approach) > 1024)) {
            approach = null;
        }
        // Searches within 24 blocks at most every 40 ticks for an eligible vehicle with a free
        // seat moving under 0.4 blocks per tick horizontally (0.16 squared).
        if (approach == null && tick >= scan) {
            scan = tick + 40;
            approach = bot.level().getEntities(bot, bot.getBoundingBox().inflate(24), entity ->
                            entity instanceof VehicleEntity vehicle && eligible(vehicle, side)
                                    && freeSeat(vehicle) >= 0
                                    && vehicle.getDeltaMovement().horizontalDistanceSqr() < 0.16).stream()
                    .map(entity -> (VehicleEntity) entity)
                    .min(Comparator.comparingDouble(bot::distanceToSqr)).orElse(null);
        }
        if (approach == null) {
            return null;
        }
        // The boarding box joins the vehicle box with its hull boxes and widens it 0.9
        // horizontally; the waypoint is the bot's position clamped into it, so a bot already
        // inside keeps its own X and Z.
        AABB boarding = approach.getBoundingBox();
        for (AABB part : VehicleObstacles.hulls(approach)) {
            boarding = boarding.minmax(part);
        }
        boarding = boarding.inflate(0.9, 0, 0.9);
        Vec3 nearest = new Vec3(
                Math.max(boarding.minX, Math.min(boarding.maxX, bot.getX())),
                bot.getY(),
                Math.max(boarding.minZ, Math.min(boarding.maxZ, bot.getZ())));
        // Boards within 2.5 blocks horizontally of that point (6.25 squared), within 3 blocks
        // vertically and in sight; approach is cleared whether or not board succeeds.
        if (bot.position().distanceToSqr(nearest.x, bot.getY(), nearest.z) < 6.25
                && Math.abs(bot.getY() - approach.getY()) < 3 && bot.hasLineOfSight(approach)) {
            board(bot, approach, side);
            approach = null;
            return null;
        }
        return new Vec3(nearest.x, bot.getY(), nearest.z);
    }

    /** Limits crew weapon fire to bursts of five to eight shots with a pause of 20 to 40 ticks. */
    public static boolean burstAllows(Mob bot) {
        // Burst state is kept in the bot's persistent data under two keys rather than on this
        // object.
        var data = bot.getPersistentData();
        long tick = bot.level().getGameTime();
        if (tick < data.getLong("WarfareCrewPause")) {
            return false;
        }
        int shots = data.getInt("WarfareCrewBurst");
        // A zero or missing count starts a burst of 5 to 8; the shot that brings it to zero is
        // still allowed and sets a pause of 20 to 40 ticks.
        if (shots <= 0) {
            shots = 5 + bot.getRandom().nextInt(4);
        }
        shots--;
        if (shots == 0) {
            data.putLong("WarfareCrewPause", tick + 20 + bot.getRandom().nextInt(21));
        }
        data.putInt("WarfareCrewBurst", shots);
        return true;
    }

    /** Whether a seated bot may fire its vehicle weapon at its current target. */
    public static boolean mayFire(Mob bot, VehicleEntity vehicle) {
        Warfare warfare = Warfare.INSTANCE;
        LivingEntity target = bot.getTarget();
        // Needs an unpaused game, a vehicle eligible for the bot's own team, a passenger seat, a
        // living target on a valid opposing team, and a clear shot.
        return warfare != null && !warfare.paused() && eligible(vehicle, warfare.combatTeam(bot))
                && vehicle.getSeatIndex(bot) > 0 && target != null && target.isAlive()
                && warfare.combatTeam(target) >= 0 && warfare.combatTeam(target) != warfare.combatTeam(bot)
                && clearFire(bot, vehicle, target);
    }

    // The shot is blocked by terrain or by a teammate in the line of fire. Mounted weapons are
    // also held when a teammate stands within four blocks of the target.
    private static boolean clearFire(Mob bot, VehicleEntity vehicle, LivingEntity target) {
        // Traces from the seat's shoot position when the seat has a gun, otherwise from the bot's
        // eye.
        Vec3 muzzle = vehicle.getGunData(bot) == null ? bot.getEyePosition()
                : vehicle.getShootPos(bot, 1);
        Vec3 heart = target.getBoundingBox().getCenter();
        // Any block collider between muzzle and target centre blocks the shot; fluids are ignored.
        if (bot.level().clip(new ClipContext(muzzle, heart, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, bot)).getType() != HitResult.Type.MISS) {
            return false;
        }
        int side = Warfare.INSTANCE.combatTeam(bot);
        for (LivingEntity ally : Warfare.INSTANCE.spawnCombatants()) {
            // Teammates riding the same vehicle are skipped, so crewmates never block each other.
            if (ally == bot || ally == target || Warfare.INSTANCE.combatTeam(ally) != side
                    || ally.isPassengerOfSameVehicle(bot)) {
                continue;
            }
            // A teammate whose box, widened by 0.3, crosses the line blocks; with a mounted
            // weapon, one within 4 blocks of the target (16 squared) also blocks.
            if (ally.getBoundingBox().inflate(0.3).clip(muzzle, heart).isPresent()
                    || (vehicle.hasWeapon(vehicle.getSeatIndex(bot))
                    && ally.distanceToSqr(target) < 16)) {
                return false;
            }
        }
        return true;
    }

    public static int eject(ServerPlayer player) {
        // Only the seat-zero player may eject, and the stored UUID keeps eligible from admitting
        // bots while that player drives.
        if (!(player.getVehicle() instanceof VehicleEntity vehicle) || driver(vehicle) != player) {
            player.displayClientMessage(Messages.compact("Only the vehicle's driver can eject bots.",
                    Messages.Tone.ERROR), true);
            return 0;
        }
        vehicle.getPersistentData().putString(BLOCKED, player.getStringUUID());
        int ejected = ejectPassengers(vehicle);
        player.displayClientMessage(Messages.compact("Ejected " + ejected
                + " bots. Boarding disabled; /warfare vehicle allowbots to enable it."), true);
        return ejected;
    }

    static int ejectPassengers(VehicleEntity vehicle) {
        int ejected = 0;
        // The passenger list is copied because stopRiding changes it during the loop; only
        // SoldierEntity passengers are removed and counted, so players stay seated.
        for (Entity passenger : List.copyOf(vehicle.getPassengers())) {
            if (passenger instanceof SoldierEntity bot) {
                bot.stopRiding();
                bot.setTarget(null);
                ejected++;
            }
        }
        return ejected;
    }

    /**
     * Builds the vehicle subcommand; both branches need a player source who is the driver and
     * return 0 otherwise.
     */
    static LiteralArgumentBuilder<CommandSourceStack> commands() {
        return Commands.literal("vehicle")
                .then(Commands.literal("ejectbots").executes(context -> eject(
                        context.getSource().getPlayerOrException())))
                .then(Commands.literal("allowbots").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    if (!(player.getVehicle() instanceof VehicleEntity vehicle) || driver(vehicle) != player) {
                        context.getSource().sendFailure(Messages.error(
                                "Only the vehicle's driver can allow bot boarding."));
                        return 0;
                    }
                    // Removing the key lets bots board again under any driver.
                    vehicle.getPersistentData().remove(BLOCKED);
                    context.getSource().sendSuccess(() -> Messages.info(
                            "Friendly bots may board this vehicle."), false);
                    return 1;
                }));
    }
}
