/*
 * Runs server-side drone piloting: one session per pilot, keyed by the pilot's UUID, binds the
 * pilot to a primary drone and, for a multi-remote, to a squad of linked followers. start
 * validates and opens a session and sends a View packet. Each packet handler (control, cycleDrone,
 * togglePriority, dropBomb, markTarget, stopView) looks up the session, re-validates it and
 * ignores packets whose entity id is not the current primary's. tick re-checks every session, ends
 * the failing ones and flies followers in formation through updateSwarm. end removes the session
 * and the pilot's throttle entries, hovers the drones and sends View(-1); all state lives in
 * static maps shared by every pilot.
 */
package dev.warfare.drone;

import dev.warfare.ClassEquipment;
import dev.warfare.ClassRules;
import dev.warfare.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DroneSessions {
	public static final double RANGE = 256.0;
	/**
	 * Worked in double because RANGE is a double: 256.0 * 7 / 8 = 224.0 blocks.
	 */
	public static final double WARNING_RANGE = RANGE * 7 / 8;
	/**
	 * drone is the current primary and is replaced by switchToNext. links is null for a
	 * single-drone remote. followers maps linked drone UUIDs to the drones flying with the
	 * primary. level is captured when the session is built, so a later change of level can be
	 * detected.
	 */
	private static final class Session {
		final ServerPlayer player;
		final ServerLevel level;
		DroneEntity drone;
		boolean bomberFirst;
		boolean raceFlight;
		DroneEntity markedDrone;
		long markedMission;
		SquadLinks links;
		final Map<UUID, DroneEntity> followers;
		Session(ServerPlayer player, DroneEntity drone, SquadLinks links,
				Map<UUID, DroneEntity> followers) {
			this.player = player; this.level = player.m_284548_();
			this.drone = drone; this.links = links; this.followers = followers;
		}
	}
	/**
	 * At most one session per pilot; start calls end before storing a new one.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	// One input packet per pilot per tick of the controlled drone.
	private static final Map<UUID, Integer> LAST_INPUT = new HashMap<>();
	/**
	 * Both hold level times from m_46467_: markTarget accepts a request at most once per 10 ticks,
	 * and allowAction at most once per 2 ticks.
	 */
	private static final Map<UUID, Long> LAST_TARGET = new HashMap<>(), LAST_ACTION = new HashMap<>();
	/**
	 * Reason text saved when a session ends during a race; start clears it.
	 */
	private static final Map<UUID, String> RACE_CONTROL_LOSS = new HashMap<>();
	/**
	 * Drones flying home after a race, kept here until refreshRaceChunks finds them gone or no
	 * longer returning.
	 */
	private static final Map<UUID, DroneEntity> RETURNS = new HashMap<>();
	/**
	 * Pre-incremented before use, so mission ids start at 1; the same id is sent in TargetMarked
	 * and later in TargetCleared.
	 */
	private static long nextMission;
	private DroneSessions() {}

	/**
	 * A single remote matches when its bound drone UUID is the current primary's. A multi-remote
	 * must be a MULTI_REMOTE stack whose links equal session.links exactly, so the held stack has
	 * to be rewritten whenever session.links changes, or the session stops matching.
	 */
	private static boolean remoteMatches(Session session, ItemStack stack) {
		return session.links == null ? session.drone.m_20148_().equals(RemoteItem.boundDrone(stack))
			: stack.m_150930_(DroneCraft.MULTI_REMOTE) && session.links.equals(MultiRemoteItem.links(stack));
	}
	/**
	 * The pilot must still be in the level recorded at start, pass the other state checks and hold
	 * a matching remote in either hand.
	 */
	private static boolean viewerValid(Session session) {
		ServerPlayer player = session.player;
		return player.m_284548_() == session.level && player.m_6084_() && !player.m_213877_()
				&& !player.m_5833_() && !player.m_20159_()
				&& (remoteMatches(session, player.m_21205_())
				|| remoteMatches(session, player.m_21206_()));
	}
	/**
	 * Distances are compared squared to avoid a square root: with a signal range of 256, a drone
	 * 300 blocks away gives 90000 > 65536 and is unavailable. A negative classRole means the drone
	 * has no class restriction.
	 */
	private static boolean available(Session session, DroneEntity drone) {
		return drone.m_6084_() && !drone.m_213877_() && !drone.isCrashing()
				&& drone.m_9236_() == session.player.m_284548_()
				&& drone.isOwner(session.player)
				&& (drone.classRole() < 0 || ClassEquipment.role(session.player) == drone.classRole())
				&& session.player.m_20280_(drone)
				<= drone.signalRange() * drone.signalRange();
	}
	private static boolean valid(Session session) {
		return viewerValid(session) && available(session, session.drone);
	}
	/**
	 * If the drone has a removal reason and m_146965_ is false for it, control moves to the next
	 * squad drone, or the session ends when there is none. Otherwise endForDrone also removes the
	 * drone from the owner's remotes.
	 */
	private static void primaryLost(Session session) {
		Entity.RemovalReason reason = session.drone.m_146911_();
		if (reason != null && !reason.m_146965_()) {
			if (!switchToNext(session, 1)) end(session.player);
		}
		else endForDrone(session.drone);
	}
	/**
	 * primaryLost may switch drones or end the session, so the identity check that follows is what
	 * detects an ended session. The method returns true only when the same session survives and is
	 * fully valid.
	 */
	private static boolean validateOrEnd(Session session) {
		if (!session.drone.m_6084_() || session.drone.m_213877_()) primaryLost(session);
		if (SESSIONS.get(session.player.m_20148_()) != session) return false;
		if (valid(session)) return true;
		end(session.player);
		return false;
	}
	/**
	 * Only held stacks whose links still equal the old session.links are rewritten, so this
	 * comparison has to run before session.links is replaced. Otherwise the held remote would no
	 * longer match and viewerValid would end the session.
	 */
	private static void writeSessionLinks(Session session, SquadLinks links) {
		for (ItemStack stack : List.of(session.player.m_21205_(),
				session.player.m_21206_()))
			if (stack.m_150930_(DroneCraft.MULTI_REMOTE)
					&& MultiRemoteItem.links(stack).equals(session.links))
				MultiRemoteItem.writeLinks(stack, links);
		session.links = links;
		session.player.m_150109_().m_6596_();
	}
	/**
	 * SwarmSelection picks the next linked id in the given direction that resolves to an available
	 * drone. Both drones are told to hover. The old primary rejoins the followers only if it is
	 * still linked and available, and the new one leaves them. LAST_INPUT is cleared so the new
	 * drone's tick count is not compared with the old drone's.
	 */
	private static boolean switchToNext(Session session, int direction) {
		if (session.links == null || !viewerValid(session)) return false;
		UUID nextId = SwarmSelection.next(session.links, session.drone.m_20148_(), direction,
				id -> session.player.m_284548_().m_8791_(id) instanceof DroneEntity drone
				&& available(session, drone));
		if (nextId == null || !(session.player.m_284548_().m_8791_(nextId)
				instanceof DroneEntity next)) return false;
		DroneEntity previous = session.drone;
		previous.hover();
		next.hover();
		session.followers.remove(previous.m_20148_());
		session.followers.remove(nextId);
		if (session.links.drones().contains(previous.m_20148_()) && available(session, previous))
			session.followers.put(previous.m_20148_(), previous);
		writeSessionLinks(session, session.links.select(nextId));
		session.drone = next;
		next.setBomberFirst(session.bomberFirst);
		LAST_INPUT.remove(session.player.m_20148_());
		updateSwarm(session);
		DroneNetwork.send(session.player, new DronePackets.View(next.m_19879_()));
		DroneCraft.overlay(session.player, Component.m_237110_("message.warfare.swarm_selected",
				session.links.primaryNumber(), session.links.drones().size(),
				new ItemStack(DroneCraft.droneItem(next.variant())).m_41786_()));
		return true;
	}
	/**
	 * A rejected call does not move the timestamp. Example: an action at time 100 blocks one at
	 * 101 and allows one at 102.
	 */
	private static boolean allowAction(Session session) {
		long time = session.player.m_284548_().m_46467_();
		Long last = LAST_ACTION.get(session.player.m_20148_());
		if (last != null && time - last < 2) return false;
		LAST_ACTION.put(session.player.m_20148_(), time);
		return true;
	}
	/**
	 * Only multi-remote sessions can cycle, with a direction of exactly 1 or -1, and not while the
	 * primary is returning home.
	 */
	public static void cycleDrone(ServerPlayer player, DronePackets.CycleDrone input) {
		Session session = SESSIONS.get(player.m_20148_());
		if (session == null || !validateOrEnd(session) || session.drone.returningHome()
				|| session.links == null || input.entityId() != session.drone.m_19879_()
				|| (input.direction() != 1 && input.direction() != -1)
				|| !allowAction(session)) return;
		if (!switchToNext(session, input.direction()))
			DroneCraft.message(player, "message.warfare.no_other_drone");
	}
	/**
	 * The flag is written to every matching held remote and to the primary; switchToNext later
	 * copies it to each new primary.
	 */
	public static void togglePriority(ServerPlayer player, int entityId) {
		Session session = SESSIONS.get(player.m_20148_());
		if (session == null || !validateOrEnd(session) || session.drone.returningHome()
				|| session.links == null || entityId != session.drone.m_19879_()
				|| !allowAction(session)) return;
		session.bomberFirst = !session.bomberFirst;
		for (ItemStack stack : List.of(player.m_21205_(), player.m_21206_()))
			if (remoteMatches(session, stack)) MultiRemoteItem.writePriority(stack, session.bomberFirst);
		player.m_150109_().m_6596_();
		session.drone.setBomberFirst(session.bomberFirst);
		var mode = session.bomberFirst ? "screen.warfare.bomber_first" : "screen.warfare.attack_first";
		DroneCraft.overlay(player, Component.m_237110_("screen.warfare.priority",
				Component.m_237115_(mode)));
	}

	/**
	 * A multi-remote can only start from its primary drone. The session is validated before end is
	 * called, so a failed start leaves any earlier session running. The client must also accept
	 * View packets.
	 */
	public static void start(ServerPlayer player, DroneEntity drone, ItemStack remote) {
		SquadLinks links = remote.m_150930_(DroneCraft.MULTI_REMOTE) ? MultiRemoteItem.links(remote) : null;
		if (links != null && !drone.m_20148_().equals(links.primary())) return;
		Session session = new Session(player, drone, links, new HashMap<>());
		session.bomberFirst = MultiRemoteItem.bomberFirst(remote);
		if (!valid(session) || !DroneNetwork.canSend(player, DronePackets.View.TYPE)) {
			DroneCraft.message(player, "message.warfare.no_signal"); return;
		}
		end(player);
		SESSIONS.put(player.m_20148_(), session);
		RACE_CONTROL_LOSS.remove(player.m_20148_());
		drone.setBomberFirst(session.bomberFirst);
		updateSwarm(session);
		DroneNetwork.send(player, new DronePackets.View(drone.m_19879_()));
	}

	/**
	 * The drone is tracked for chunk loading only if beginReturn accepts the return.
	 */
	public static void returnAfterRace(ServerPlayer player, UUID droneId, double aboveObstacle) {
		if (player == null || !(player.m_284548_().m_8791_(droneId) instanceof DroneEntity drone)) return;
		if (drone.beginReturn(player, aboveObstacle)) { RETURNS.put(droneId, drone);
			player.m_213846_(Messages.info(
					"[Drone race] Returning drone to you. Flight controls locked until it hovers above you.")); refreshRaceChunks(); }
	}

	/**
	 * Only ever sets the flag to true, so it stays set for this session object; a new session from
	 * start begins false.
	 */
	public static void keepRaceFlightTicking(ServerPlayer player) {
		Session session = SESSIONS.get(player.m_20148_());
		if (session != null && valid(session)) session.raceFlight = true;
		refreshRaceChunks();
	}

	/**
	 * Rebuilds the full drone list on every call: returning drones still alive and returning, plus
	 * the primary of each valid session that is race-flying or has a class role.
	 */
	public static void refreshRaceChunks() {
		RETURNS.values().removeIf(drone -> !drone.m_6084_() || drone.m_213877_() || !drone.returningHome());
		java.util.List<DroneEntity> drones = new java.util.ArrayList<>(RETURNS.values());
		SESSIONS.values().stream()
				.filter(session -> (session.raceFlight || session.drone.classRole() >= 0)
				&& valid(session)).map(session -> session.drone).forEach(drones::add);
		RaceChunkTickets.update(drones);
	}

	public static boolean isControlling(ServerPlayer player, Entity vehicle) {
		Session session = SESSIONS.get(player.m_20148_());
		return session != null && session.drone == vehicle && valid(session);
	}
	public static DroneEntity racingDrone(ServerPlayer player) {
		if (player == null) return null;
		Session session = SESSIONS.get(player.m_20148_());
		return session != null && valid(session) ? session.drone : null;
	}
	/**
	 * The entity id must match the current primary, so a request aimed at a drone the pilot has
	 * since switched away from is ignored.
	 */
	public static void stopView(ServerPlayer player, DronePackets.StopView request) {
		Session session = SESSIONS.get(player.m_20148_());
		if (session != null && request.entityId() == session.drone.m_19879_())
			end(player, request.automatic()
					? "Drone camera lost tracking or could not reconnect." : "Pilot exited the drone camera.");
	}

	/**
	 * A stop request is handled before validation, so closing works even on a session that has
	 * become invalid.
	 */
	public static void control(ServerPlayer player, DronePackets.Control input) {
		Session session = SESSIONS.get(player.m_20148_());
		if (session == null) return;
		if (input.stop()) { end(player, "Drone camera closed."); return; }
		if (!validateOrEnd(session) || input.entityId() != session.drone.m_19879_()) return;
		if (!FlightMath.finite(input.forward(), input.strafe(), input.lift(), input.yaw(), input.pitch())) return;
		// Drops a second packet that arrives within the same drone tick. The tick is still
		// recorded during a countdown or return home, even though no control is applied then.
		if (session.drone.f_19797_ == LAST_INPUT.getOrDefault(player.m_20148_(), -1)) return;
		LAST_INPUT.put(player.m_20148_(), session.drone.f_19797_);
		if (DroneRacing.countdown(player) || session.drone.returningHome()) return;
		session.drone.control(input);
	}

	public static void dropBomb(ServerPlayer player, int entityId) {
		if (DroneRacing.competing(player)) return;
		Session session = SESSIONS.get(player.m_20148_());
		if (session == null || !validateOrEnd(session)) return;
		if (entityId == session.drone.m_19879_() && !session.drone.returningHome())
			session.drone.dropBomb(player);
	}

	/**
	 * A thermal drone with the scout class role tags along the aim ray even without squad links.
	 * Every other marking needs a multi-remote squad and dispatches a follower to the hit point.
	 */
	public static void markTarget(ServerPlayer player, DronePackets.MarkTarget input) {
		if (DroneRacing.competing(player)) return;
		Session session = SESSIONS.get(player.m_20148_());
		if (session == null || !validateOrEnd(session) || session.drone.returningHome()
				|| input.entityId() != session.drone.m_19879_()) return;
		long now = player.m_284548_().m_46467_();
		Long last = LAST_TARGET.get(player.m_20148_());
		if (last != null && now - last < 10) return;
		LAST_TARGET.put(player.m_20148_(), now);
		Vec3 point = new Vec3(input.x(), input.y(), input.z());
		Vec3 ray = new Vec3(input.dx(), input.dy(), input.dz());
		Vec3 eye = session.drone.m_146892_();
		if (!AttackMath.validAim(new double[] { point.f_82479_, point.f_82480_, point.f_82481_ },
				new double[] { eye.f_82479_, eye.f_82480_, eye.f_82481_ },
				new double[] { ray.f_82479_, ray.f_82480_, ray.f_82481_ })) return;
		Vec3 direction = ray.m_82541_();
		if (session.drone.variant().kind() == DroneVariant.Kind.THERMAL
				&& session.drone.classRole() == ClassRules.SCOUT) {
			ClassEquipment.tag(player, session.drone, session.drone.m_146892_(),
					direction);
			return;
		}
		if (session.links == null) return;
		if (!player.m_284548_().m_46805_(BlockPos.m_274446_(point))) {
			DroneCraft.message(player, "message.warfare.target_invalid");
			return;
		}
		// Each pass covers a one-block step (up to 128) and checks every chunk between the
		// previous end and the next point. A shift by 4 gives chunk coordinates, e.g. x = 17 gives
		// chunk 1 and x = -1 gives chunk -1. The ray stops at the first step that touches an
		// unloaded chunk.
		Vec3 end = point;
		// Extend the ray only while every chunk it crosses is already loaded.
		for (int step = 1; step <= 128; step++) {
			Vec3 next = point.m_82549_(direction.m_82490_(step));
			int minX = BlockPos.m_274561_(Math.min(end.f_82479_, next.f_82479_), 0, 0).m_123341_() >> 4;
			int maxX = BlockPos.m_274561_(Math.max(end.f_82479_, next.f_82479_), 0, 0).m_123341_() >> 4;
			int minZ = BlockPos.m_274561_(0, 0, Math.min(end.f_82481_, next.f_82481_)).m_123343_() >> 4;
			int maxZ = BlockPos.m_274561_(0, 0, Math.max(end.f_82481_, next.f_82481_)).m_123343_() >> 4;
			boolean loaded = true;
			for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
				loaded &= player.m_284548_().m_46805_(new BlockPos(x << 4, 0, z << 4));
			if (!loaded) break;
			end = next;
		}
		// The clip ignores fluids and excludes the primary drone. The hit must be a block inside
		// the world border and the build height, and the hit point must lie within signal range of
		// the pilot.
		BlockHitResult result = player.m_284548_().m_45547_(new ClipContext(point, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, session.drone));
		if (result.m_6662_() != HitResult.Type.BLOCK
				|| !player.m_284548_().m_6857_().m_61937_(result.m_82425_())
				|| result.m_82425_().m_123342_() < player.m_284548_().m_141937_()
				|| result.m_82425_().m_123342_() >= player.m_284548_().m_151558_()
				|| result.m_82450_().m_82557_(player.m_20182_())
				> session.drone.signalRange() * session.drone.signalRange()) {
			DroneCraft.message(player, "message.warfare.target_invalid");
			return;
		}
		// Runs updateSwarm first so the candidates reflect current follower validity.
		updateSwarm(session);
		List<PayloadDispatch.Candidate> candidates = new ArrayList<>();
		for (UUID id : session.links.drones()) {
			DroneEntity drone = session.followers.get(id);
			if (drone != null && followerValid(session, drone))
				candidates.add(new PayloadDispatch.Candidate(id,
						drone.variant().kind(), drone.payloadMission(), drone.bombCooldown()));
		}
		boolean hasBombs = DroneEntity.hasBombAmmo(player);
		UUID id = PayloadDispatch.choose(candidates, hasBombs, session.bomberFirst);
		// Says no_bombs only when an idle bomber with zero cooldown exists but the pilot has no
		// bomb ammo; any other failure reports no payload drones.
		if (id == null) {
			var key = "message.warfare.";
			boolean available = candidates.stream().anyMatch(drone -> !drone.busy()
					&& drone.kind() == DroneVariant.Kind.BOMBER && drone.cooldown() == 0);
			DroneCraft.message(player, available && !hasBombs ? key + "no_bombs"
					: key + "no_payload_drones");
			return;
		}
		// The impact point is pushed 0.15 blocks further along the ray, past the hit face.
		Vec3 impact = result.m_82450_().m_82549_(direction.m_82490_(0.15));
		DroneEntity chosen = session.followers.get(id);
		// An attack run is always started. A bomb run can refuse, and then no marker is recorded
		// or sent.
		if (chosen.variant().kind() == DroneVariant.Kind.ATTACK) {
			chosen.beginAttack(impact, 0, 1);
			DroneCraft.message(player, "message.warfare.attack_dispatched");
		} else if (chosen.beginBombRun(impact, player)) DroneCraft.message(player, "message.warfare.bomber_dispatched");
		else { DroneCraft.message(player, "message.warfare.bomb_blocked"); return; }
		session.markedDrone = chosen; session.markedMission = ++nextMission;
		if (DroneNetwork.canSend(player, DronePackets.TargetMarked.TYPE))
			DroneNetwork.send(player, new DronePackets.TargetMarked(session.drone.m_19879_(),
					session.markedMission, impact.f_82479_, impact.f_82480_, impact.f_82481_));
	}

	private static boolean followerValid(Session session, DroneEntity drone) {
		return drone != session.drone && available(session, drone);
	}
	/**
	 * Invalid followers are removed and told to hover. rank counts every linked id except the
	 * primary, including ones that don't resolve, so a missing drone keeps its slot and the others
	 * do not shift. last is the follower count when every linked drone is present.
	 */
	private static void updateSwarm(Session session) {
		if (session.links == null) return;
		session.followers.entrySet().removeIf(entry -> {
			if (followerValid(session, entry.getValue())) return false;
			entry.getValue().hover();
			return true;
		});
		int last = session.links.drones().size() - 1, rank = 0;
		long time = session.player.m_284548_().m_46467_();
		for (UUID id : session.links.drones()) {
			if (id.equals(session.drone.m_20148_())) continue;
			int slot = rank++;
			if (!(session.player.m_284548_().m_8791_(id) instanceof DroneEntity drone)
					|| !followerValid(session, drone)) continue;
			session.followers.put(id, drone);
			// Drones on a payload mission keep that mission and skip formation.
			if (drone.payloadMission()) { drone.refreshMission(); continue; }
			double[] offset = SwarmMath.offset(slot, last, time);
			double[] velocity = SwarmMath.orbitVelocity(slot, last, time);
			Vec3 target = session.drone.m_20182_().m_82520_(offset[0], offset[1], offset[2]);
			Vec3 separation = Vec3.f_82478_;
			for (DroneEntity other : session.player.m_284548_().m_45976_(DroneEntity.class,
					drone.m_20191_().m_82400_(2)))
				if (other != drone && !other.m_213877_()) {
					Vec3 away = drone.m_20182_().m_82546_(other.m_20182_());
					double distance = away.m_82553_();
					// Neighbours closer than 2 blocks push away with a strength of .18 * (2 - d) /
					// 2, e.g. 0.09 at d = 1. Nearly coincident drones use a slot-based direction
					// so normalizing never sees a zero vector.
					if (distance < 2) {
						if (distance < 0.01) away = new Vec3(Math.cos(slot * 2.4), .2, Math.sin(slot * 2.4));
						separation = separation.m_82549_(away.m_82541_().m_82490_(.18 * (2 - distance) / 2));
					}
				}
			drone.followSwarm(target, session.drone.m_20184_(),
					new Vec3(velocity[0], velocity[1], velocity[2]), separation,
					session.drone.m_146908_());
		}
		// The marker is cleared once the marked drone becomes unavailable or finishes its mission,
		// and the client is told which mission id to drop.
		if (session.markedDrone != null && (!available(session, session.markedDrone)
				|| !session.markedDrone.payloadMission())) {
			session.markedDrone = null;
			if (DroneNetwork.canSend(session.player, DronePackets.TargetCleared.TYPE))
				DroneNetwork.send(session.player, new DronePackets.TargetCleared(session.markedMission));
		}
		// Passes the number of drones present, counting the primary, and the total number of
		// linked drones.
		session.drone.setSwarmSize(session.followers.size() + 1, session.links.drones().size());
	}

	public static void tick(MinecraftServer server) {
		// Iterates a copy because primaryLost and end remove sessions from SESSIONS.
		for (Session session : List.copyOf(SESSIONS.values())) {
			if (!session.drone.m_6084_() || session.drone.m_213877_()) primaryLost(session);
			if (SESSIONS.get(session.player.m_20148_()) != session) continue;
			if (!valid(session)) {
				// Signal loss applies only when the pilot and drone are alive in the same level
				// and only the distance is too great. Followers then lose signal as well.
				if (session.player.m_284548_() == session.level && session.player.m_6084_()
						&& session.drone.m_6084_() && !session.drone.m_213877_()
						&& session.player.m_20280_(session.drone)
						> session.drone.signalRange() * session.drone.signalRange()) {
					session.drone.loseSignal();
					session.followers.values().forEach(DroneEntity::loseSignal);
				}
				DroneCraft.message(session.player, "message.warfare.signal_lost");
				end(session.player); continue;
			}
			updateSwarm(session);
		}
		refreshRaceChunks();
	}

	/**
	 * Drones that have lost signal, or a primary that is returning home, are not told to hover, so
	 * those behaviours continue.
	 */
	private static void stop(Session session) {
		if (!session.drone.returningHome() && !session.drone.signalLost()) session.drone.hover();
		session.followers.values().forEach(drone -> {
			if (!drone.signalLost()) drone.hover();
		});
		session.followers.clear();
	}
	/**
	 * The first failing check wins, in this order: dimension, pilot death, drone loss, range, then
	 * remote or control.
	 */
	private static String invalidReason(Session session) {
		if (session.player.m_284548_() != session.level) return "Pilot changed dimensions.";
		if (!session.player.m_6084_()) return "Pilot died.";
		if (!session.drone.m_6084_() || session.drone.m_213877_()) return "Drone was destroyed or unloaded.";
		if (session.player.m_20280_(session.drone) > session.drone.signalRange()
				* session.drone.signalRange())
			return "Signal lost: drone exceeded its " + (int) session.drone.signalRange()
					+ "-block range from the pilot.";
		if (!viewerValid(session)) return "Remote no longer held, or pilot cannot control the drone.";
		return "Drone control ended.";
	}
	public static String raceControlLoss(ServerPlayer player) {
		return RACE_CONTROL_LOSS.getOrDefault(player.m_20148_(), "Drone control unavailable.");
	}
	public static void end(ServerPlayer player) {
		Session session = SESSIONS.get(player.m_20148_());
		end(player, session == null ? "Drone control ended." : invalidReason(session));
	}

	/**
	 * Throttle entries are cleared even when there is no session. The reason is stored for racing
	 * pilots, and View(-1) tells the client to leave the drone camera.
	 */
	private static void end(ServerPlayer player, String reason) {
		Session session = SESSIONS.remove(player.m_20148_());
		LAST_INPUT.remove(player.m_20148_()); LAST_TARGET.remove(player.m_20148_());
		LAST_ACTION.remove(player.m_20148_());
		if (session == null) return;
		if (DroneRacing.competing(player)) RACE_CONTROL_LOSS.put(player.m_20148_(), reason);
		stop(session); refreshRaceChunks();
		if (DroneNetwork.canSend(player, DronePackets.View.TYPE)) DroneNetwork.send(player, new DronePackets.View(-1));
	}

	/**
	 * Scans every inventory slot and both hands. The non-short-circuit | makes every forgetDrone
	 * call run. The owner's sessions get the drone removed from their links, so session.links
	 * stays in step with the rewritten stacks that remoteMatches compares against.
	 */
	private static void forgetDrone(DroneEntity drone) {
		UUID ownerId = drone.ownerId();
		ServerPlayer owner = ownerId == null ? null : drone.m_9236_().m_7654_()
				.m_6846_().m_11259_(ownerId);
		if (owner != null) {
			boolean changed = false;
			for (int slot = 0; slot < owner.m_150109_().m_6643_(); slot++)
				changed |= MultiRemoteItem.forgetDrone(owner.m_150109_().m_8020_(slot),
						drone.m_20148_());
			if (changed | MultiRemoteItem.forgetDrone(owner.m_21205_(), drone.m_20148_())
					| MultiRemoteItem.forgetDrone(owner.m_21206_(), drone.m_20148_()))
				owner.m_150109_().m_6596_();
		}
		for (Session session : List.copyOf(SESSIONS.values()))
			if (session.links != null && session.player.m_20148_().equals(ownerId))
				session.links = session.links.remove(drone.m_20148_());
	}

	/**
	 * If the drone is a session's primary, control switches to the next squad drone or the session
	 * ends. If it is a follower, it is dropped from that session and told to hover.
	 */
	public static void endForDrone(DroneEntity drone) {
		forgetDrone(drone);
		for (Session session : List.copyOf(SESSIONS.values()))
			if (session.drone == drone) {
				if (!switchToNext(session, 1)) end(session.player, "Primary drone was destroyed or recovered.");
			}
			else if (session.followers.remove(drone.m_20148_()) != null) drone.hover();
	}
	/**
	 * Stops every session without messages or View packets, and hovers every drone that was
	 * returning home.
	 */
	public static void clear() {
		SESSIONS.values().forEach(DroneSessions::stop); SESSIONS.clear();
		LAST_INPUT.clear(); LAST_TARGET.clear(); LAST_ACTION.clear();
		RACE_CONTROL_LOSS.clear();
		RETURNS.values().forEach(DroneEntity::hover); RETURNS.clear();
	}
}
