/*
 * Flies a remotely controlled drone entity. Each m_8119_ update past its m_5776_ interpolation
 * branch builds one movement command, choosing in a fixed order: return route, bomb run, attack
 * dive, swarm following, signal-lost drift, then manual input through FlightMath.step. control,
 * beginReturn, beginBombRun, beginAttack and followSwarm only set mission fields, which m_8119_
 * then uses. The move is checked against loaded chunks, the world border, the height range,
 * vehicles and blocks before flightVelocity is rebuilt from what actually happened. Role, battery,
 * health, crash state, variant and motion figures live in synced data, and hover is the shared
 * reset that drops every mission.
 */
package dev.warfare.drone;

import dev.warfare.ClassEquipment;
import dev.warfare.ClassRules;
import dev.warfare.DroneCombat;
import dev.warfare.DroneVehicleCollisions;
import dev.warfare.Gear;
import dev.warfare.Messages;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DroneEntity extends Entity {
    /**
     * CLASS_ROLE defaults to -1 for a drone with no class. Any value at or above zero marks a
     * class drone that drains BATTERY, writes class tags into its recovered item and is untracked
     * from ClassEquipment when removed.
     */
    private static final EntityDataAccessor<Integer> CLASS_ROLE = SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> BATTERY = SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    private UUID owner;

    public int classRole() { return this.f_19804_.m_135370_(CLASS_ROLE); }
    public int batteryTicks() { return this.f_19804_.m_135370_(BATTERY); }
    /**
     * A class drone takes its range from ClassRules; an unclassed drone (role -1) falls back to a
     * fixed 256.0.
     */
    public double signalRange() { return classRole() >= 0 ? ClassRules.range(classRole()) : 256.0; }
    /**
     * Invalid roles throw before anything is written. The battery is then clamped into
     * 0..ClassRules.battery(role), so a negative stored battery becomes 0 and an oversized one is
     * cut to the role's limit.
     */
    public void configureClass(int role, int battery) {
        if (!ClassRules.valid(role)) throw new IllegalArgumentException("Invalid drone class");
        this.f_19804_.m_135381_(CLASS_ROLE, role);
        this.f_19804_.m_135381_(BATTERY, Math.max(0, Math.min(battery, ClassRules.battery(role))));
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Untracking happens only when m_5776_ is false, reason.m_146965_() is true, the drone has
        // a class and an owner is set; unclassed or ownerless drones never reach ClassEquipment.
        if (!m_9236_().m_5776_() && reason.m_146965_() && classRole() >= 0 && ownerId() != null) {
            ClassEquipment.untrackDrone(ownerId(), m_20148_());
        }
        super.m_142687_(reason);
    }

    /**
     * Builds the item given back by m_142340_ and by sneak recovery: the variant's drone item
     * passed through Gear.allowPlacement, plus the role and remaining battery under the same keys
     * that m_7378_ reads for a placed drone.
     */
    private ItemStack recoveredItem() {
        ItemStack stack = Gear.allowPlacement(new ItemStack(DroneCraft.droneItem(variant())));
        if (classRole() >= 0) {
            stack.m_41784_().m_128405_("WarfareClassDrone", classRole());
            stack.m_41784_().m_128405_("WarfareBattery", batteryTicks());
        }
        return stack;
    }
    public static final float MAX_HEALTH = 40.0F;
    private static final EntityDataAccessor<Float> HEALTH =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> CRASHING =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135035_);
    /**
     * warfareHealth is the value m_6469_ subtracts from, and HEALTH mirrors it for droneHealth.
     * beginCrash zeroes HEALTH without touching this field.
     */
    private float warfareHealth = MAX_HEALTH;
    /**
     * signalLost switches m_8119_ to unpowered drift. signalFlightTicks counts drift updates until
     * the crash on the 101st, and crashTicks counts fall updates toward the 120 limit in
     * tickCrash.
     */
    private boolean signalLost;
    private int signalFlightTicks;
    private int crashTicks;
    public float droneHealth() { return this.f_19804_.m_135370_(HEALTH); }
    public boolean isCrashing() { return this.f_19804_.m_135370_(CRASHING); }
    public boolean signalLost() { return signalLost; }

    /**
     * Returns early if signal is already lost, the drone is crashing or m_213877_ holds, so
     * repeated calls never restart the 100-update drift window. Clearing piloted keeps the
     * input-timeout check in m_8119_ from firing again, and all axes are zeroed so the drift uses
     * only flightVelocity.
     */
    public void loseSignal() {
        if (signalLost || isCrashing() || m_213877_()) return;
        signalLost = true;
        signalFlightTicks = 0;
        piloted = false;
        inputAge = 100;
        boost = false;
        brake = false;
        lift = 0;
        strafe = 0;
        forward = 0;
    }

    /**
     * flightVelocity is the drone's own velocity record. It is rebuilt after each move from the
     * resolved displacement, with blocked axes zeroed, and every steering helper reads it instead
     * of the entity's motion.
     */
    private Vec3 flightVelocity = Vec3.f_82478_;
    /**
     * impactCooldown spaces out impact sounds and vehicle impact calls. It is set to 12 after an
     * impact and counted down by one each update.
     */
    private int impactCooldown;
    private boolean piloted;
    private boolean detonated;

    /**
     * diving flips once the drone is within 2.5 of attackApproach, and from then on it steers at
     * attackTarget. missionAge counts updates since the mission started or refreshMission was last
     * called.
     */
    private boolean diving;
    private Vec3 attackTarget;
    private Vec3 attackApproach;
    private int missionAge;

    /**
     * bombTarget is the point above the target that BombRun flies to; bombPilot is the player
     * credited with the drop and told about a cancellation.
     */
    private Vec3 bombTarget;
    private BombRun bombRun;
    private ServerPlayer bombPilot;

    /**
     * returnFlight plans the climb and route home, and returnOwner is the player the route
     * follows. Both are cleared by hover.
     */
    private ReturnFlight returnFlight;
    private ServerPlayer returnOwner;
    private static final EntityDataAccessor<Boolean> RETURNING =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135035_);

    public boolean returningHome() { return this.f_19804_.m_135370_(RETURNING); }

    /**
     * Refuses unless m_5776_ is false, both drone and player pass the m_6084_ and m_213877_
     * checks, the player owns the drone and shares its level. A return already under way reports
     * true without rebuilding its route.
     */
    public boolean beginReturn(ServerPlayer player, double aboveObstacle) {
        if (m_9236_().m_5776_() || !m_6084_() || m_213877_() || !isOwner(player)
                || !player.m_6084_() || player.m_213877_() || player.m_284548_() != m_9236_()) return false;
        if (returningHome()) return true;
        returnOwner = player;
        // The climb height is the larger of aboveObstacle and 8 above the higher of the drone's Y
        // and 2 over the owner's head. Example: drone at 70 and player at 64 with height 1.8 give
        // max(70, 67.8) + 8 = 78, so aboveObstacle 75 yields 78. The ceiling keeps the drone's top
        // 1 below m_151558_.
        double target = Math.max(aboveObstacle, Math.max(m_20186_(), player.m_20186_() + player.m_20206_() + 2) + 8);
        returnFlight = new ReturnFlight(target, m_9236_().m_151558_() - m_20206_() - 1.0F);
        // Every other mission and all manual input are dropped. RETURNING then makes control,
        // followSwarm, beginBombRun, beginAttack and dropBomb ignore new orders until hover clears
        // it; boost is set only for the motor-load figure.
        swarmTarget = null; bombTarget = null; attackApproach = null; attackTarget = null;
        bombRun = null; bombPilot = null; piloted = false; diving = false;
        lift = 0; strafe = 0; forward = 0; boost = true; brake = false;
        this.f_19804_.m_135381_(RETURNING, true);
        return true;
    }

    /**
     * Produces one update's movement vector for the return and sets yaw, pitch and lift to match.
     * A zero vector comes back whenever the return ends. Here that happens because the owner is
     * gone or in another level, and hover then also drops RETURNING.
     */
    private double[] returnStep() {
        ServerPlayer player = returnOwner;
        if (player == null || !player.m_6084_() || player.m_213877_() || player.m_284548_() != m_9236_()) {
            hover();
            return new double[3];
        }
        // The destination starts 2 above the owner's head and rises one block at a time, at most
        // 32 times, until m_45756_ accepts the drone's box moved there and grown by 0.2. This aims
        // the drone at open space instead of into a ceiling over the owner.
        Vec3 head = player.m_20182_().m_82520_(0, player.m_20206_() + 2, 0);
        for (int i = 0; i < 32 && !m_9236_().m_45756_(this, m_20191_().m_82383_(head.m_82546_(m_20182_())).m_82400_(0.2)); i++) {
            head = head.m_82520_(0, 1, 0);
        }
        // If even that spot puts the drone's top at or above m_151558_, the return is given up and
        // reported as blocked.
        if (head.f_82480_ + m_20206_() >= m_9236_().m_151558_()) {
            finishReturn(false);
            return new double[3];
        }
        // ReturnFlight gets the position, the destination and the current speed and returns the
        // next waypoint. Its phase decides when the return ends, and COMPLETE or FAILED picks the
        // message in finishReturn.
        double[] route = returnFlight.target(m_20185_(), m_20186_(), m_20189_(),
                new double[] {head.f_82479_, head.f_82480_, head.f_82481_}, flightVelocity.m_82553_());
        if (returnFlight.phase() == ReturnFlight.Phase.COMPLETE || returnFlight.phase() == ReturnFlight.Phase.FAILED) {
            finishReturn(returnFlight.phase() == ReturnFlight.Phase.COMPLETE);
            return new double[3];
        }
        Vec3 toRoute = new Vec3(route[0], route[1], route[2]).m_82546_(m_20182_());
        double[] steer = ReturnFlight.steer(new double[] {flightVelocity.f_82479_, flightVelocity.f_82480_, flightVelocity.f_82481_},
                new double[] {toRoute.f_82479_, toRoute.f_82480_, toRoute.f_82481_});
        // The steer vector is scaled by 8 and cut to the waypoint distance only for the collision
        // test below. For example, a scaled step of length 1.6 with the waypoint 0.5 away is
        // tested at length 0.5. The returned steer itself is never scaled.
        Vec3 nextMove = new Vec3(steer[0], steer[1], steer[2]).m_82490_(8.0);
        if (nextMove.m_82556_() > toRoute.m_82556_()) nextMove = nextMove.m_82541_().m_82490_(toRoute.m_82553_());
        // If that path collides, steering toward a zero offset is the fallback. The probes are
        // tried in order: up 4, the two horizontal perpendiculars to the route at length 4, then
        // the four axis directions. A route with no horizontal part makes the perpendiculars
        // zero-length, and the 0.01 check skips them. A clear upward probe also raises the return
        // height to 4 above the current Y.
        if (!m_9236_().m_45756_(this, m_20191_().m_82369_(nextMove).m_82400_(0.12))) {
            Vec3[] probes = {new Vec3(0, 4, 0), new Vec3(-toRoute.f_82481_, 0, toRoute.f_82479_).m_82541_().m_82490_(4.0),
                    new Vec3(toRoute.f_82481_, 0, -toRoute.f_82479_).m_82541_().m_82490_(4.0),
                    new Vec3(4, 0, 0), new Vec3(-4, 0, 0), new Vec3(0, 0, 4), new Vec3(0, 0, -4)};
            steer = ReturnFlight.steer(new double[] {flightVelocity.f_82479_, flightVelocity.f_82480_, flightVelocity.f_82481_},
                    new double[] {0, 0, 0});
            for (Vec3 alternate : probes) {
                if (alternate.m_82556_() > 0.01 && m_9236_().m_45756_(this, m_20191_().m_82369_(alternate).m_82400_(0.12))) {
                    steer = ReturnFlight.steer(new double[] {flightVelocity.f_82479_, flightVelocity.f_82480_, flightVelocity.f_82481_},
                            new double[] {alternate.f_82479_, alternate.f_82480_, alternate.f_82481_});
                    if (alternate.f_82480_ > 0) returnFlight.rise(m_20186_() + 4.0);
                    break;
                }
            }
        }
        // Yaw follows the horizontal heading only above 0.01 horizontal speed, so a near-vertical
        // climb keeps its last facing. Pitch is levelled, and lift mirrors the vertical command
        // for the motor-load figure.
        if (Math.hypot(steer[0], steer[2]) > 0.01) m_146922_((float) Math.toDegrees(Math.atan2(-steer[0], steer[2])));
        m_146926_(0);
        lift = (float) steer[1];
        return steer;
    }

    /**
     * The owner is read into a local first because hover nulls returnOwner. hover also clears
     * RETURNING, which is what gives control back.
     */
    private void finishReturn(boolean reachedHover) {
        ServerPlayer player = returnOwner;
        hover();
        if (player != null && !player.m_213877_()) {
            player.m_213846_(Messages.info(reachedHover
                    ? "[Drone race] Drone home and hovering. Controls restored."
                    : "[Drone race] Return route blocked or timed out. Drone hovering; controls restored."));
        }
    }

    public boolean payloadMission() { return attacking() || bombTarget != null; }

    /**
     * A bomb or attack mission lasts only while its caller calls this often enough. missionAge
     * goes 1, 2, 3, 4, and m_8119_ hovers on the fourth update without a refresh.
     */
    public void refreshMission() { missionAge = 0; }

    /**
     * Only a BOMBER that is not returning, has no other payload mission and has no cooldown can
     * start. The run point sits 20 above the target, capped so the drone's top stays 1 below
     * m_151558_. If the cap leaves less than 2 above the target, the run is refused. Example:
     * target Y 100 with a cap of 118.5 gives min(118.5, 120) = 118.5, a clearance of 18.5, so it
     * is accepted.
     */
    public boolean beginBombRun(Vec3 target, ServerPlayer pilot) {
        if (returningHome() || variant().kind() != DroneVariant.Kind.BOMBER || payloadMission()
                || bombCooldown() > 0) return false;
        double safeY = Math.min(m_9236_().m_151558_() - m_20206_() - 1.0F, target.f_82480_ + 20.0);
        if (safeY - target.f_82480_ < 2.0) return false;
        bombTarget = new Vec3(target.f_82479_, safeY, target.f_82481_);
        bombRun = new BombRun();
        bombPilot = pilot;
        // Manual piloting and swarm following are cancelled and all inputs zeroed, so BombRun
        // alone drives the drone and the input-timeout check skips it.
        missionAge = 0; piloted = false; swarmTarget = null;
        lift = 0; strafe = 0; forward = 0; boost = false; brake = false;
        return true;
    }

    /**
     * Mirrors dropBomb's rule: the player flag dropBomb calls creative counts as ammo, and
     * otherwise any inventory slot holding Items.f_41996_ does.
     */
    public static boolean hasBombAmmo(ServerPlayer player) {
        if (player.m_150110_().f_35937_) return true;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(Items.f_41996_)) return true;
        }
        return false;
    }

    public boolean attacking() { return attackTarget != null; }
    /**
     * Only an ATTACK variant that is not returning and not already attacking takes a target; later
     * calls during an attack are ignored.
     */
    public void beginAttack(Vec3 target, int slot, int total) {
        if (returningHome() || variant().kind() != DroneVariant.Kind.ATTACK || attacking()) return;
        attackTarget = target;
        // Drones are spread round the target by slot at radius 3. Slot 1 of 4 gives a quarter
        // turn, offset (0, 3) in x/z, and max(1, total) avoids dividing by zero. Approach height
        // is 12 plus the slot above the target, at least 4 above the drone and at most 2 below
        // m_151558_, so unclamped slots come in at different heights.
        double angle = Math.PI * 2 * slot / Math.max(1, total);
        attackApproach = new Vec3(target.f_82479_ + Math.cos(angle) * 3,
                Math.min(m_9236_().m_151558_() - 2, Math.max(m_20186_() + 4, target.f_82480_ + 12 + slot)),
                target.f_82481_ + Math.sin(angle) * 3);
        missionAge = 0; diving = false; piloted = false; swarmTarget = null;
        boost = true; brake = false;
    }

    /**
     * The detonated flag stops a second explosion when several paths reach here in the same
     * update. The session ends first, and the owner found by UUID is named as the damage source.
     * Drones that DroneCombat.protectedDrone accepts explode with ExplosionInteraction.NONE,
     * others with TNT interaction, at strength 4.0 either way, before m_146870_.
     */
    private void detonate() {
        if (detonated || m_9236_().m_5776_() || m_213877_()) return;
        detonated = true;
        DroneSessions.endForDrone(this);
        ServerPlayer player = owner == null ? null
                : m_9236_().m_7654_().m_6846_().m_11259_(owner);
        boolean protectedDrone = DroneCombat.protectedDrone(this);
        getPersistentData().m_128379_("WarfareDroneBlast", true);
        DamageSource source = m_9236_().m_269111_().m_269036_(this, player);
        m_9236_().m_254877_(this, source, null,
                m_20185_(), m_20186_(), m_20189_(), 4.0F, false,
                protectedDrone ? Level.ExplosionInteraction.NONE : Level.ExplosionInteraction.TNT);
        m_146870_();
    }

    /**
     * Runs once and never after detonation. It zeroes HEALTH, sets CRASHING, wipes every mission
     * including the return and ends the session. The fall starts from 35% of the current velocity
     * with an extra 0.08 downward.
     */
    private void beginCrash() {
        if (isCrashing() || detonated) return;
        this.f_19804_.m_135381_(HEALTH, 0.0F);
        this.f_19804_.m_135381_(CRASHING, true);
        crashTicks = 0;
        signalLost = true;
        piloted = false; swarmTarget = null; bombTarget = null; attackApproach = null;
        attackTarget = null; bombRun = null; bombPilot = null; returnFlight = null;
        returnOwner = null;
        flightVelocity = flightVelocity.m_82490_(0.35).m_82520_(0, -0.08, 0);
        m_20256_(flightVelocity);
        DroneSessions.endForDrone(this);
        DroneSounds.play(this, DroneSounds.IMPACT, 0.8F, 0.55F);
    }

    private void tickCrash() {
        // The fall keeps 97.5% of horizontal speed and adds 0.055 downward each update, capped at
        // -0.85. From -0.08 it goes to -0.135, then -0.19, and reaches the cap on the 14th update.
        crashTicks++;
        // Fall until something is hit or the crash times out, then explode.
        Vec3 impact = new Vec3(flightVelocity.f_82479_ * 0.975,
                Math.max(-0.85, flightVelocity.f_82480_ - 0.055), flightVelocity.f_82481_ * 0.975);
        Vec3 start = m_20182_();
        m_6478_(MoverType.SELF, impact);
        // flightVelocity is taken from the real displacement, so a blocked axis stops adding to
        // the next update's fall.
        flightVelocity = m_20182_().m_82546_(start);
        m_20256_(flightVelocity);
        this.f_19804_.m_135381_(SPEED, (float) flightVelocity.m_82553_());
        // MOTOR winds down 0.08 per update and stops at 0.
        this.f_19804_.m_135381_(MOTOR, Math.max(0, motorLoad() - 0.08F));
        // Any of m_20096_, f_19863_ or f_19862_, or 120 fall updates, sets off the explosion.
        // Until then every fifth update shows a particle at the drone.
        if (m_20096_() || f_19863_ || f_19862_ || crashTicks >= 120) {
            detonate();
        } else if (crashTicks % 5 == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123762_,
                    m_20185_(), m_20186_(), m_20189_(), 0.0, 0.025, 0.0);
        }
    }

    /**
     * SPEED, MOTOR, BANK and LEAN are written each update from the resolved motion. BANK and LEAN
     * are read through bank and lean, which blend them with previousBank and previousLean.
     */
    private static final EntityDataAccessor<Float> SPEED =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MOTOR =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BANK =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LEAN =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> BOMB_COOLDOWN =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * SWARM_ACTIVE and SWARM_LINKED are plain counts stored by setSwarmSize and reset to 0 by
     * hover; this class never interprets them.
     */
    private static final EntityDataAccessor<Integer> SWARM_ACTIVE =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SWARM_LINKED =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> BOMBER_FIRST =
            SynchedEntityData.m_135353_(DroneEntity.class, EntityDataSerializers.f_135035_);
    private Vec3 swarmTarget;
    public boolean bomberFirst() { return this.f_19804_.m_135370_(BOMBER_FIRST); }
    public void setBomberFirst(boolean value) { this.f_19804_.m_135381_(BOMBER_FIRST, value); }
    private Vec3 swarmLeaderVelocity = Vec3.f_82478_;
    private Vec3 swarmOrbitVelocity = Vec3.f_82478_;
    private Vec3 swarmSeparation = Vec3.f_82478_;
    private int swarmAge;
    public int swarmActive() { return this.f_19804_.m_135370_(SWARM_ACTIVE); }
    public int swarmLinked() { return this.f_19804_.m_135370_(SWARM_LINKED); }
    public void setSwarmSize(int active, int linked) {
        this.f_19804_.m_135381_(SWARM_ACTIVE, active);
        this.f_19804_.m_135381_(SWARM_LINKED, linked);
    }
    /**
     * Each call replaces the swarm vectors and resets swarmAge, so the caller must repeat it
     * within every 4 updates or m_8119_ hovers. It cancels manual piloting but leaves bomb and
     * attack missions in place, and those come first in m_8119_.
     */
    public void followSwarm(Vec3 target, Vec3 leaderVelocity, Vec3 orbitVelocity,
            Vec3 separation, float yaw) {
        if (returningHome()) return;
        piloted = false; swarmTarget = target; swarmLeaderVelocity = leaderVelocity;
        swarmOrbitVelocity = orbitVelocity; swarmSeparation = separation; swarmAge = 0;
        m_146922_(yaw); m_146926_(0); lift = 0; strafe = 0; forward = 0;
        boost = true; brake = false;
    }
    /**
     * Long.MIN_VALUE means no attempt yet. After that, dropBomb ignores calls within 5 game-time
     * units of the last recorded one.
     */
    private long lastBombAttempt = Long.MIN_VALUE;

    private float previousBank;
    private float previousLean;
    /**
     * rotorDegrees grows without wrapping; rotorAngle applies the 360 modulo after interpolating
     * so the blend never jumps across the wrap.
     */
    private double rotorDegrees;
    private double previousRotorDegrees;

    public DroneVariant variant() {
        return DroneVariant.fromNetwork(this.f_19804_.m_135370_(VARIANT));
    }

    public void setVariant(DroneVariant variant) {
        this.f_19804_.m_135381_(VARIANT, variant.networkId());
    }

    public int bombCooldown() {
        return this.f_19804_.m_135370_(BOMB_COOLDOWN);
    }

    /**
     * Rejects non-owners, dead, removed or other-level players, and players farther than 256.0
     * (compared squared). Attempts that then fail on cooldown still count toward the 5-unit
     * throttle.
     */
    public void dropBomb(ServerPlayer player) {
        if (returningHome() || m_9236_().m_5776_() || !isOwner(player) || !player.m_6084_()
                || player.m_213877_() || player.m_284548_() != m_9236_()
                || player.m_20280_(this) > 256.0 * 256.0) return;
        if (variant().kind() != DroneVariant.Kind.BOMBER) return;
        long gameTime = m_9236_().m_46467_();
        if (lastBombAttempt != Long.MIN_VALUE && gameTime - lastBombAttempt < 5L) return;
        lastBombAttempt = gameTime;
        if (bombCooldown() > 0) return;

        // Only the first stack matching Items.f_41996_ is used. BombRules.canDrop decides from
        // kind, cooldown, the creative flag and whether such a stack was found.
        boolean creative = player.m_150110_().f_35937_;
        ItemStack tnt = ItemStack.f_41583_;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(Items.f_41996_)) {
                tnt = stack;
                break;
            }
        }
        if (!BombRules.canDrop(variant().kind(), bombCooldown(), creative, !tnt.m_41619_())) {
            DroneCraft.message(player, "message.warfare.no_bombs");
            return;
        }

        // The bomb spawns 1.1 below the drone with BombRules.FUSE_TICKS and is credited to the
        // player. It carries 60% of the drone's motion plus 0.12 downward, and protected drones
        // also mark it as a payload.
        PrimedTnt bomb = new PrimedTnt(m_9236_(), m_20185_(), m_20186_() - 1.1, m_20189_(), player);
        bomb.m_32085_(BombRules.FUSE_TICKS);
        bomb.getPersistentData().m_128379_("WarfareDroneBlast", true);
        if (DroneCombat.protectedDrone(this)) {
            bomb.getPersistentData().m_128379_("WarfareDronePayload", true);
        }
        bomb.m_20256_(m_20184_().m_82490_(0.6).m_82520_(0, -0.12, 0));
        // Spawning is refused below m_141937_, when m_45786_ fails for the bomb, or when its box
        // leaves the world border. Nothing is consumed in that case.
        if (bomb.m_20186_() < m_9236_().m_141937_() || !m_9236_().m_45786_(bomb)
                || !m_9236_().m_6857_().m_61935_(bomb.m_20191_())) {
            DroneCraft.message(player, "message.warfare.bomb_blocked");
            return;
        }
        // Ammo and cooldown are charged only after m_7967_ accepts the bomb, and creative players
        // never lose a stack. The 40-update cooldown matches the clamp used on load.
        if (!m_9236_().m_7967_(bomb)) return;
        if (!creative) {
            tnt.m_41774_(1);
            player.m_150109_().m_6596_();
        }
        this.f_19804_.m_135381_(BOMB_COOLDOWN, 40);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_12512_, SoundSource.NEUTRAL, 0.6F, 1.1F);
    }

    /**
     * Interpolates between the last two rotor positions by partial (0..1) and only then wraps into
     * 0..360.
     */
    public float rotorAngle(float partial) {
        return (float) ((previousRotorDegrees
                + (rotorDegrees - previousRotorDegrees) * partial) % 360.0);
    }
    public float speed() { return this.f_19804_.m_135370_(SPEED); }
    public float motorLoad() { return this.f_19804_.m_135370_(MOTOR); }
    /**
     * Blends from the value captured at the start of the last update to the current synced value.
     */
    public float bank(float partial) { return Mth.m_14179_(partial, previousBank, this.f_19804_.m_135370_(BANK)); }
    public float lean(float partial) { return Mth.m_14179_(partial, previousLean, this.f_19804_.m_135370_(LEAN)); }
    /**
     * inputAge counts updates since the last control packet. Starting and resetting at 100 keeps
     * it past the 20-update timeout until control sets it to 0.
     */
    private int inputAge = 100;
    private float forward;
    private float strafe;
    private float lift;
    private boolean boost;
    private boolean brake;
    /**
     * Set by m_6453_ and used in the m_5776_ branch of m_8119_. Each update closes 1/lerpSteps of
     * the remaining gap, which is half and then all of it for the usual 2 steps.
     */
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private float lerpYaw;
    private float lerpPitch;
    public DroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }
    public void setOwner(UUID owner) { this.owner = owner; }
    public UUID ownerId() { return owner; }
    /**
     * Compares the player's UUID with owner; with no owner set this is always false.
     */
    public boolean isOwner(Player player) { return player.m_20148_().equals(owner); }

    /**
     * Ignored while returning or crashing. An accepted packet restores the signal, resets the
     * drift counter and cancels every automated mission, including the swarm.
     */
    public void control(DronePackets.Control control) {
        if (returningHome() || isCrashing()) return;
        signalLost = false; signalFlightTicks = 0;
        piloted = true; bombTarget = null; attackApproach = null; attackTarget = null;
        bombRun = null; bombPilot = null; swarmTarget = null;
        forward = FlightMath.axis(control.forward());
        strafe = FlightMath.axis(control.strafe());
        // Lift comes from pitch as -forward times sin(pitch). For forward 1 and pitch -30 that is
        // -1 × -0.5 = 0.5. Yaw is wrapped and pitch clamped to ±90 below.
        lift = -forward * (float) Math.sin(Math.toRadians(control.pitch()));
        boost = control.boost();
        brake = control.brake();
        inputAge = 0;
        m_146922_(Mth.m_14177_(control.yaw()));
        m_146926_(Mth.m_14036_(control.pitch(), -90.0F, 90.0F));
    }

    /**
     * Resets to a still, unpiloted state: return state and RETURNING, every mission, swarm vectors
     * and counts, inputs, velocity, SPEED and MOTOR. signalLost is left alone, so a drone that
     * lost its signal goes back to drifting on the next update.
     */
    public void hover() {
        returnFlight = null; returnOwner = null;
        this.f_19804_.m_135381_(RETURNING, false);
        piloted = false; bombTarget = null; attackApproach = null; attackTarget = null;
        bombRun = null; bombPilot = null; diving = false; swarmTarget = null;
        swarmLeaderVelocity = swarmOrbitVelocity = swarmSeparation = Vec3.f_82478_;
        setSwarmSize(0, 0);
        lift = 0; strafe = 0; forward = 0; brake = false; boost = false;
        flightVelocity = Vec3.f_82478_;
        this.f_19804_.m_135381_(SPEED, 0.0F); this.f_19804_.m_135381_(MOTOR, 0.0F);
        m_20256_(Vec3.f_82478_); inputAge = 100;
    }

    @Override
    public void m_8119_() {
        // The previous BANK and LEAN are captured before anything changes, so bank and lean have a
        // start point to blend from.
        previousBank = this.f_19804_.m_135370_(BANK);
        previousLean = this.f_19804_.m_135370_(LEAN);
        super.m_8119_();
        // In this branch only interpolation and rotor spin happen. The rotor advances 32 plus 40
        // per unit of motorLoad, for example 52 at load 0.5.
        if (m_9236_().m_5776_()) {
            if (lerpSteps > 0) {
                m_6034_(m_20185_() + (lerpX - m_20185_()) / lerpSteps,
                        m_20186_() + (lerpY - m_20186_()) / lerpSteps,
                        m_20189_() + (lerpZ - m_20189_()) / lerpSteps);
                m_146922_(Mth.m_14189_(1.0F / lerpSteps, m_146908_(), lerpYaw));
                m_146926_(m_146909_() + (lerpPitch - m_146909_()) / lerpSteps);
                lerpSteps--;
            }
            previousRotorDegrees = rotorDegrees;
            rotorDegrees += 32.0F + motorLoad() * 40.0F;
            return;
        }
        // A crashing drone skips battery, missions and input timeouts and only falls.
        if (isCrashing()) {
            tickCrash();
            return;
        }

        // Class drones spend one battery unit per update, and at 0 they crash instead of moving
        // this update. Unclassed drones (role -1) never drain.
        if (classRole() >= 0) {
            if (batteryTicks() <= 0) {
                beginCrash();
                DroneSessions.endForDrone(this);
                return;
            }
            this.f_19804_.m_135381_(BATTERY, batteryTicks() - 1);
        }
        if (bombCooldown() > 0) this.f_19804_.m_135381_(BOMB_COOLDOWN, bombCooldown() - 1);
        if (impactCooldown > 0) impactCooldown--;
        // Mission and swarm ages lapse on the fourth update without a refresh. hover clears them
        // before a command is chosen, so a lapsed drone falls through to the later branches.
        if (payloadMission() && ++missionAge > 3) hover();
        if (swarmTarget != null && ++swarmAge > 3) hover();
        // A manually piloted drone with no mission loses its signal when inputAge reaches 21, that
        // is, after more than 20 updates without control.
        if (!returningHome() && !payloadMission() && swarmTarget == null && piloted && ++inputAge > 20) {
            loseSignal();
        }
        double[] cmd;
        // Exactly one branch builds cmd, this update's movement, in priority order. The bomb and
        // attack branches can also end the update early.
        if (returningHome()) {
            cmd = returnStep();
        } else if (bombTarget != null) {
            Vec3 toTarget = bombTarget.m_82546_(m_20182_());
            double[] velocity = {flightVelocity.f_82479_, flightVelocity.f_82480_,
                    flightVelocity.f_82481_};
            double[] vector = {toTarget.f_82479_, toTarget.f_82480_, toTarget.f_82481_};
            // BombRun.advance decides from offset and velocity whether to keep flying. Any other
            // action hovers and ends the update without moving. DROP goes through dropBomb, which
            // checks ownership, distance and ammo again and may drop nothing. Every action that is
            // neither FLY nor DROP sends the cancellation message.
            BombRun.Action action = bombRun.advance(vector, velocity);
            if (action != BombRun.Action.FLY) {
                if (action == BombRun.Action.DROP) {
                    dropBomb(bombPilot);
                } else {
                    DroneCraft.message(bombPilot, "message.warfare.bomber_cancelled");
                }
                hover();
                return;
            }
            cmd = BombRun.steer(velocity, vector);
            if (Math.hypot(cmd[0], cmd[2]) > 0.01) {
                m_146922_((float) Math.toDegrees(Math.atan2(-cmd[0], cmd[2])));
            }
            m_146926_(0);
            // Lift is the vertical command divided by 1.04 and clamped to ±1, for example 0.52
            // becomes 0.5.
            lift = (float) CompatMath.clamp(cmd[1] / 1.04, -1.0, 1.0);
        } else if (attacking()) {
            // Diving starts within 2.5 of the approach point (6.25 squared). While diving, coming
            // within 0.8 of the target (0.64 squared) detonates the drone.
            if (!diving && m_20182_().m_82557_(attackApproach) < 2.5 * 2.5) diving = true;
            if (diving && m_20182_().m_82557_(attackTarget) < 0.64) {
                detonate();
                return;
            }
            Vec3 target = (diving ? attackTarget : attackApproach).m_82546_(m_20182_());
            cmd = AttackMath.step(new double[]{flightVelocity.f_82479_, flightVelocity.f_82480_,
                    flightVelocity.f_82481_}, new double[]{target.f_82479_, target.f_82480_,
                    target.f_82481_});
            // Yaw and pitch point along the command itself, unlike the bomb branch, which keeps
            // pitch level; lift here is cmd[1]/1.2 with no clamp.
            m_146922_((float) Math.toDegrees(Math.atan2(-cmd[0], cmd[2])));
            m_146926_((float) -Math.toDegrees(Math.atan2(cmd[1],
                    Math.hypot(cmd[0], cmd[2]))));
            lift = (float) (cmd[1] / 1.2);
        } else if (swarmTarget != null) {
            Vec3 toTarget = swarmTarget.m_82546_(m_20182_());
            cmd = SwarmMath.step(new double[]{flightVelocity.f_82479_, flightVelocity.f_82480_,
                    flightVelocity.f_82481_}, new double[]{toTarget.f_82479_, toTarget.f_82480_,
                    toTarget.f_82481_}, new double[]{swarmLeaderVelocity.f_82479_,
                    swarmLeaderVelocity.f_82480_, swarmLeaderVelocity.f_82481_},
                    new double[]{swarmOrbitVelocity.f_82479_, swarmOrbitVelocity.f_82480_,
                    swarmOrbitVelocity.f_82481_}, new double[]{swarmSeparation.f_82479_,
                    swarmSeparation.f_82480_, swarmSeparation.f_82481_});
            lift = (float) CompatMath.clamp(cmd[1] / 1.04, -1.0, 1.0);
        } else if (signalLost) {
            // The crash comes on the 101st drift update and its fall starts in the same update.
            signalFlightTicks++;
            if (signalFlightTicks > 100) {
                beginCrash();
                tickCrash();
                return;
            }
            // Drift keeps 99.8% of horizontal speed and lowers vertical speed by 0.0008 per
            // update, with a floor of -0.08.
            cmd = new double[] {flightVelocity.f_82479_ * 0.998,
                    Math.max(-0.08, flightVelocity.f_82480_ - 0.0008),
                    flightVelocity.f_82481_ * 0.998};
        } else {
            cmd = FlightMath.step(flightVelocity.f_82479_,
                flightVelocity.f_82480_, flightVelocity.f_82481_, forward,
                strafe, m_146909_(), m_146908_(), boost, brake);
        }
        // The swept box of the whole move is checked before anything moves. A failed check hovers
        // the drone in place instead of moving it.
        Vec3 movement = new Vec3(cmd[0], cmd[1], cmd[2]);
        AABB sweep = m_20191_().m_82383_(movement);
        WorldBorder border = m_9236_().m_6857_();
        boolean loaded = true;
        // The four bottom corners of the sweep must pass m_46805_. The 1.0E-6 keeps a maximum edge
        // that lies exactly on a block boundary inside the box's own block.
        for (double x : new double[] {sweep.f_82288_, sweep.f_82291_ - 1.0E-6})
            for (double z : new double[] {sweep.f_82290_, sweep.f_82293_ - 1.0E-6})
                loaded &= m_9236_().m_46805_(BlockPos.m_274561_(x, sweep.f_82289_, z));
        if (!loaded || sweep.f_82288_ < border.m_61955_() || sweep.f_82291_ > border.m_61957_()
                || sweep.f_82290_ < border.m_61956_() || sweep.f_82293_ > border.m_61958_()
                || sweep.f_82289_ < m_9236_().m_141937_()
                || sweep.f_82292_ >= m_9236_().m_151558_()) {
            hover();
            return;
        }
        // Attack-variant drones count as dashing while manually piloted or on an attack mission.
        // Only dashing drones explode on vehicles, on nearby enemies when protected, or on blocks.
        boolean attackDash = variant().kind() == DroneVariant.Kind.ATTACK && (piloted || attacking());
        // A vehicle hit shortens the move to the hit fraction, while speedBeforeImpact keeps the
        // full length for the impact call.
        DroneVehicleCollisions.Hit vehicleHit = DroneVehicleCollisions.sweep(this, movement);
        double speedBeforeImpact = movement.m_82553_();
        if (vehicleHit != null) movement = movement.m_82490_(vehicleHit.fraction());
        // For a dash, requested is the move Entity.m_198894_ would allow against blocks alone. It
        // is computed before moving so AttackMath.blockImpact can compare planned, requested and
        // actual moves.
        Vec3 requested = attackDash
                ? Entity.m_198894_(this, movement, m_20191_(), m_9236_(), List.of())
                : movement;
        Vec3 before = m_20182_();
        m_20256_(movement);
        m_6478_(MoverType.SELF, movement);
        Vec3 resolved = m_20182_().m_82546_(before);
        // The impact call is rate-limited by impactCooldown, but every hit refreshes the cooldown
        // to 12. A dash into a damageable vehicle detonates, and any other vehicle hit stops the
        // drone and hovers.
        if (vehicleHit != null) {
            boolean damageable = DroneVehicleCollisions.damageable(this, vehicleHit.vehicle());
            if (impactCooldown == 0) {
                DroneVehicleCollisions.impact(this, vehicleHit.vehicle(),
                        speedBeforeImpact, attackDash);
            }
            impactCooldown = 12;
            if (attackDash && damageable) {
                detonate();
                return;
            }
            movement = Vec3.f_82478_;
            hover();
        }
        // A protected dashing drone also detonates when any living entity within 0.15 of its box
        // passes m_6084_ and DroneCombat.enemyCanDamage.
        if (attackDash && DroneCombat.protectedDrone(this) && !m_9236_().m_6443_(
                LivingEntity.class, m_20191_().m_82400_(0.15),
                entity -> entity.m_6084_() && DroneCombat.enemyCanDamage(this, entity)).isEmpty()) {
            detonate();
            return;
        }
        if (attackDash && vehicleHit == null && AttackMath.blockImpact(
                new double[] { movement.f_82479_, movement.f_82480_, movement.f_82481_ },
                new double[] { requested.f_82479_, requested.f_82480_, requested.f_82481_ },
                new double[] { resolved.f_82479_, resolved.f_82480_, resolved.f_82481_ })) {
            detonate();
            return;
        }
        // An axis is treated as blocked when the resolved move differs from the plan by more than
        // 1.0E-6. That component of flightVelocity is zeroed so the drone doesn't keep pushing
        // into the obstacle.
        boolean hitX = Math.abs(resolved.f_82479_ - movement.f_82479_) > 1.0E-6;
        boolean hitY = Math.abs(resolved.f_82480_ - movement.f_82480_) > 1.0E-6;
        boolean hitZ = Math.abs(resolved.f_82481_ - movement.f_82481_) > 1.0E-6;
        flightVelocity = new Vec3(hitX ? 0 : movement.f_82479_, hitY ? 0 : movement.f_82480_,
                hitZ ? 0 : movement.f_82481_);
        // The bump sound needs a move longer than 0.12 and shares impactCooldown with vehicle
        // impacts, so the two never both sound within 12 updates.
        if ((hitX || hitY || hitZ) && movement.m_82553_() > 0.12 && impactCooldown == 0) {
            DroneSounds.play(this, DroneSounds.IMPACT, 0.35F, 1.0F);
            impactCooldown = 12;
        }
        m_20256_(flightVelocity);
        this.f_19804_.m_135381_(SPEED, (float) flightVelocity.m_82553_());
        // MOTOR moves a quarter of the way toward FlightMath.motorLoad's target each update.
        this.f_19804_.m_135381_(MOTOR, FlightMath.approach(motorLoad(),
                FlightMath.motorLoad(speed(), lift, boost, brake), 0.25F));
        // Velocity is projected onto the yaw axes: forwardSpeed uses (cos, sin) and strafeSpeed
        // uses (-sin, cos). BANK aims at -18 per 0.8 of forwardSpeed and LEAN at 14 per 0.8 of
        // strafeSpeed, so forwardSpeed 0.4 aims BANK at -9.
        double yaw = Math.toRadians(m_146908_());
        float forwardSpeed = (float) (flightVelocity.f_82479_ * Math.cos(yaw)
                + flightVelocity.f_82481_ * Math.sin(yaw));
        float strafeSpeed = (float) (-flightVelocity.f_82479_ * Math.sin(yaw)
                + flightVelocity.f_82481_ * Math.cos(yaw));
        this.f_19804_.m_135381_(BANK, FlightMath.approach(this.f_19804_.m_135370_(BANK),
                -forwardSpeed / 0.8F * 18.0F, 0.25F));
        this.f_19804_.m_135381_(LEAN, FlightMath.approach(this.f_19804_.m_135370_(LEAN),
                strafeSpeed / 0.8F * 14.0F, 0.25F));
        this.f_19812_ = true;
    }

    /**
     * Targets farther than 64 away (4096 squared) are applied at once. Nearer ones are always
     * spread over 2 updates, whatever the steps argument says.
     */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps,
            boolean interpolate) {
        if (m_20182_().m_82531_(x, y, z) > 64.0 * 64.0) {
            m_6034_(x, y, z); m_146922_(yaw); m_146926_(pitch); lerpSteps = 0; return;
        }
        lerpX = x; lerpY = y; lerpZ = z; lerpYaw = yaw; lerpPitch = pitch; lerpSteps = 2;
    }

    /**
     * The same 0.2 is returned for every pose and size.
     */
    @Override protected float m_6380_(Pose pose, EntityDimensions dimensions) { return 0.2F; }

    @Override
    protected void m_8097_() {
        // The -1 default is what every classRole() >= 0 check relies on to tell unclassed drones
        // apart.
        this.f_19804_.m_135372_(CLASS_ROLE, -1);
        this.f_19804_.m_135372_(BATTERY, 0); this.f_19804_.m_135372_(RETURNING, false);
        this.f_19804_.m_135372_(HEALTH, MAX_HEALTH); this.f_19804_.m_135372_(CRASHING, false);
        this.f_19804_.m_135372_(BOMBER_FIRST, false);
        this.f_19804_.m_135372_(SWARM_ACTIVE, 0); this.f_19804_.m_135372_(SWARM_LINKED, 0);
        this.f_19804_.m_135372_(VARIANT, 0);
        this.f_19804_.m_135372_(BOMB_COOLDOWN, 0);
        this.f_19804_.m_135372_(SPEED, 0.0F);
        this.f_19804_.m_135372_(MOTOR, 0.0F);
        this.f_19804_.m_135372_(BANK, 0.0F);
        this.f_19804_.m_135372_(LEAN, 0.0F);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Role and battery are written even for unclassed drones (-1 and 0). m_7378_ reapplies
        // them only when ClassRules.valid accepts the role.
        tag.m_128405_("WarfareClassDrone", classRole());
        tag.m_128405_("WarfareBattery", batteryTicks());
        tag.m_128359_("DroneKind", variant().kind().name());
        tag.m_128359_("DroneColor", variant().color().name());
        tag.m_128405_("BombCooldown", bombCooldown());
        tag.m_128350_("WarfareHealth", droneHealth());
        if (owner != null) tag.m_128359_("Owner", owner.toString());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Loaded values are clamped: battery through configureClass, bomb cooldown to 0..40 and
        // health to 0..MAX_HEALTH. A loaded drone never resumes a crash or signal loss, and hover
        // at the end leaves it hovering with no mission or return.
        if (tag.m_128441_("WarfareClassDrone") && ClassRules.valid(tag.m_128451_("WarfareClassDrone"))) {
            configureClass(tag.m_128451_("WarfareClassDrone"), tag.m_128451_("WarfareBattery"));
        }
        setVariant(DroneVariant.fromSave(tag.m_128461_("DroneKind"),
                tag.m_128461_("DroneColor")));
        this.f_19804_.m_135381_(BOMB_COOLDOWN, CompatMath.clamp(
                tag.m_128451_("BombCooldown"), 0, 40));
        owner = RemoteItem.parseUuid(tag.m_128461_("Owner"));
        warfareHealth = CompatMath.clamp(tag.m_128457_("WarfareHealth"), 0.0F, MAX_HEALTH);
        this.f_19804_.m_135381_(HEALTH, warfareHealth);
        this.f_19804_.m_135381_(CRASHING, false); signalLost = false;
        this.m_20242_(true); hover();
    }

    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_5829_() { return true; }
    /**
     * Gives the same item as sneak recovery, class tags included.
     */
    @Override public ItemStack m_142340_() { return recoveredItem(); }

    /**
     * Non-owners are refused with a message. A held MULTI_REMOTE pairs through MultiRemoteItem,
     * and a held REMOTE binds to this drone's UUID. Otherwise, when m_6144_ holds and the held
     * stack reports m_41619_, the drone goes into the inventory, its session ending before
     * m_146870_. If the inventory is full, the player is told and PASS is returned.
     */
    @Override
    public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) {
        if (m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (!isOwner(player)) { DroneCraft.message(player, "message.warfare.not_owner"); return InteractionResult.FAIL; }
        if (player.m_21120_(hand).m_150930_(DroneCraft.MULTI_REMOTE)) {
            MultiRemoteItem.pair(player, player.m_21120_(hand), this);
            return InteractionResult.SUCCESS;
        }
        if (player.m_21120_(hand).m_150930_(DroneCraft.REMOTE)) {
            RemoteItem.bind(player.m_21120_(hand), m_20148_());
            DroneSounds.play(this, DroneSounds.PAIR, 0.45F, 1.0F);
            DroneCraft.message(player, "message.warfare.paired");
            return InteractionResult.SUCCESS;
        }
        if (player.m_6144_() && player.m_21120_(hand).m_41619_()) {
            if (player.m_150109_().m_36054_(recoveredItem())) { DroneSessions.endForDrone(this); DroneSounds.play(this, DroneSounds.RECOVER, 0.4F, 1.0F); m_146870_(); return InteractionResult.SUCCESS; }
            DroneCraft.message(player, "message.warfare.inventory_full");
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Rejects non-finite or non-positive amounts, hits while crashing, and calls with m_5776_
        // true. Protected drones take damage only from a LivingEntity source that
        // DroneCombat.enemyCanDamage accepts. Health stops at 0 and reaching it starts the crash:
        // 40 health hit for 25 and then 20 ends at 0 and crashes.
        if (m_9236_().m_5776_() || isCrashing() || !Float.isFinite(amount) || amount <= 0)
            return false;
        if (DroneCombat.protectedDrone(this)
                && !(source.m_7639_() instanceof LivingEntity attacker
                && DroneCombat.enemyCanDamage(this, attacker))) {
            return false;
        }
        warfareHealth = Math.max(0.0F, warfareHealth - amount);
        this.f_19804_.m_135381_(HEALTH, warfareHealth);
        if (warfareHealth <= 0.0F) beginCrash();
        return true;
    }
}
