/*
 * Runs the AI soldier bots for a two-team match: a fixed list of slots, created by start, is
 * enabled from per-team quotas, and tick respawns, retires and chunk-tickets the bot entity held
 * by each slot. Each spawned bot carries a SoldierGoal that, every tick, handles vehicles, picks
 * and shoots enemies, helps nearby teammates, chooses an objective zone and walks to it with
 * spacing, stall tracking, land detours and water crossings. SoldierGoals share per-tick caches
 * kept here (living bots, zone occupancy, observed enemies) and a team-wide attack plan rebuilt at
 * most every 20 ticks. start must come before tick; stop retires every bot and sets world to null,
 * after which tick does nothing. freeze and resumeTimers bracket a pause by shifting every stored
 * deadline.
 */
package dev.warfare;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;

import de.markusbordihn.easynpc.data.attribute.EntityAttributes;
import de.markusbordihn.easynpc.data.display.DisplayAttributeType;
import de.markusbordihn.easynpc.data.display.NameVisibilityType;
import de.markusbordihn.easynpc.data.npc.NPCRemovalReason;
import de.markusbordihn.easynpc.entity.NPCEntityManager;
import de.markusbordihn.easynpc.entity.easynpc.npc.standard.HumanoidNPC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class Bots {
	/**
	 * Tag added to every spawned bot entity.
	 */
	static final String TAG = "warfare_bot";
	/**
	 * Chunk ticket keyed by the bot's UUID. tick adds it at level 2 for the bot's chunk, and
	 * release removes it when the bot leaves that chunk or is retired.
	 */
	private static final TicketType<UUID> TICKET = TicketType.m_9465_("warfare_bot", Comparator.comparing(UUID::toString), 40);

	private final Warfare warfare;
	/**
	 * Slots are stored interleaved by team, so the slot for (team, index) sits at index * 2 +
	 * team; the spawn loop in tick depends on this order.
	 */
	private final List<Slot> slots = new ArrayList<>();
	private final Random random = new Random();
	/**
	 * Requested bot counts for team 0 and team 1. reconcile turns them into quotas through
	 * MatchPopulation.bots.
	 */
	private final int[] counts = {32, 32};
	/**
	 * Identity map from each spawned bot entity to its team. team() returns -1 for any entity not
	 * found here. Entries are added in spawn and removed in retire.
	 */
	private final Map<LivingEntity, Integer> membership = new IdentityHashMap<>();
	/**
	 * livingTick holds the game tick that livingSnapshot was built for. Setting it to
	 * Long.MIN_VALUE makes the next living() call rebuild the snapshot.
	 */
	private long livingTick = Long.MIN_VALUE;
	private List<LivingEntity> livingSnapshot = List.of();
	/**
	 * Occupancy of every arena zone for the tick in captureTick. observedThreatSnapshot is cleared
	 * along with it, so both are tied to the same tick.
	 */
	private long captureTick = Long.MIN_VALUE;
	private final Map<Warfare.Zone, BotObjectivePolicy.Occupancy> captureSnapshot = new IdentityHashMap<>();
	/**
	 * Two counters per zone, one per team, where -1 means that team's count has not been computed
	 * this tick.
	 */
	private final Map<Warfare.Zone, int[]> observedThreatSnapshot = new IdentityHashMap<>();
	/**
	 * Slots that the last attack plan sent to a zone as support rather than as primary attackers.
	 */
	private final Set<Slot> attackSupport = Collections.newSetFromMap(new IdentityHashMap<>());
	private long attackPlanTick = Long.MIN_VALUE;
	private final Map<Slot, Warfare.Zone> attackAssignments = new IdentityHashMap<>();
	private final BotTeamwork.Signals helpSignals = new BotTeamwork.Signals();

	/**
	 * Records a help signal for the hurt entity, but only after start and only when the entity is
	 * in the bot world. updateSupport reads these signals through helpSignals.active.
	 */
	void underAttack(LivingEntity entity) {
		if (world != null && entity.m_9236_() == world) helpSignals.hurt(entity.m_20148_(), world.m_46467_());
	}

	private ServerLevel world;
	private long nextSpawn;
	private final int[] spawnCursor = new int[2];

	/**
	 * One seat in a team's roster. It outlives the bot entities that fill it: npc and soldierGoal
	 * are replaced on each spawn, while team, index and level stay the same. level is drawn once
	 * from 1 to 99, because the upper bound of nextInt is exclusive.
	 */
	private static final class Slot {
		final int team;
		final int index;
		final int level;
		// cooldown only for re-objective (lost/unproven objective)
		final BotObjectiveCommitment<Warfare.Zone> commitment = new BotObjectiveCommitment<>();
		HumanoidNPC npc;
		SoldierGoal soldierGoal;
		Vec3 initialPosition;
		/**
		 * Earliest game tick at which this slot may spawn. It is 0 until a retire, a failed spawn
		 * or reconcile sets it.
		 */
		long respawn;
		boolean enabled;
		/**
		 * Set by travel when a bot is stuck. tick then retires the bot and schedules a respawn 100
		 * ticks later.
		 */
		boolean redeploy;
		/**
		 * Chunk that currently holds this bot's ticket, or null when it holds none.
		 */
		ChunkPos chunk;

		Slot(int team, int index) {
			this.team = team;
			this.index = index;
			level = ThreadLocalRandom.current().nextInt(1, 100);
		}
	}

	Bots(Warfare warfare) {
		this.warfare = warfare;
	}

	int team(LivingEntity entity) {
		return membership.getOrDefault(entity, -1);
	}

	/**
	 * Counts enabled slots, including enabled slots that have no entity at the moment.
	 */
	int rosterSize() {
		return (int) slots.stream().filter(slot -> slot.enabled).count();
	}

	/**
	 * Builds the list at most once per game tick. spawn and retire reset livingTick so that a
	 * change to the roster shows up within the same tick.
	 */
	List<LivingEntity> living() {
		if (world == null) return List.of();
		long now = world.m_46467_();
		if (livingTick != now) {
			livingTick = now;
			livingSnapshot = slots.stream()
					.filter(slot -> slot.npc != null && slot.npc.m_6084_() && !slot.npc.m_213877_())
					.<LivingEntity>map(slot -> slot.npc)
					.toList();
		}
		return livingSnapshot;
	}

	/**
	 * On the first call in a tick, rebuilds occupancy for every arena zone. A player or bot counts
	 * when it passes the m_6084_ and m_213877_ checks and its squared distance to the zone centre
	 * is within the radius squared. Players are included with index -1, and bots with their slot
	 * index. A zone that is not among the arena zones gets a fresh, empty Occupancy that is not
	 * cached.
	 */
	private BotObjectivePolicy.Occupancy captureOccupancy(Warfare.Zone zone) {
		long now = world.m_46467_();
		if (captureTick != now) {
			captureTick = now;
			captureSnapshot.clear();
			observedThreatSnapshot.clear();
			for (Warfare.Zone arena : warfare.arenaZones()) {
				BotObjectivePolicy.Occupancy occupancy = new BotObjectivePolicy.Occupancy();
				for (ServerPlayer player : world.m_6907_()) {
					if (player.m_6084_() && !player.m_213877_() && player.m_20182_().m_82557_(arena.pos) <= arena.radius * arena.radius)
						occupancy.include(warfare.combatTeam(player), -1);
				}
				for (Slot slot : slots) {
					if (slot.npc != null && slot.npc.m_6084_() && !slot.npc.m_213877_() && slot.npc.m_9236_() == world
							&& slot.npc.m_20182_().m_82557_(arena.pos) <= arena.radius * arena.radius) occupancy.include(slot.team, slot.index);
				}
				captureSnapshot.put(arena, occupancy);
			}
		}
		return captureSnapshot.getOrDefault(zone, new BotObjectivePolicy.Occupancy());
	}

	/**
	 * Turns each zone into the policy's view for this slot, keeping the order of the zones list so
	 * that policy indexes can be used on zones directly. It reads slot.npc, so it must only be
	 * called for slots that hold an entity.
	 */
	private List<BotObjectivePolicy.Zone> objectiveCandidates(Slot slot, List<Warfare.Zone> zones) {
		return zones.stream().map(zone -> {
			BotObjectivePolicy.Occupancy occupancy = captureOccupancy(zone);
			return new BotObjectivePolicy.Zone(zone.owner, occupancy.count(0), occupancy.count(1),
					slot.npc.m_20182_().m_82557_(zone.pos), occupancy.keeper(slot.team, slot.index), occupancy.playerCovered(slot.team),
					observedEnemies(zone, slot.team), slot.commitment.blocked(zone, world.m_46467_()));
		}).toList();
	}

	/** Distinct enemies this team's bots saw near the zone within the last 100 ticks; cached per tick. */
	private int observedEnemies(Warfare.Zone zone, int team) {
		captureOccupancy(zone); // гарантирует очистку кэша при смене тика
		// Each team's count is computed lazily on its first request in a tick; -1 means not
		// computed yet.
		int[] perTeam = observedThreatSnapshot.computeIfAbsent(zone, z -> new int[]{-1, -1});
		if (perTeam[team] >= 0) return perTeam[team];
		HashSet<UUID> distinct = new HashSet<>();
		long now = world.m_46467_();
		for (Slot other : slots) {
			if (other.team != team || other.npc == null || !other.npc.m_6084_() || other.soldierGoal == null) continue;
			SoldierGoal brain = other.soldierGoal;
			// A teammate's target counts only if it is on the other team, in this world, and was
			// last seen within the past 100 ticks at a spot no more than 32 blocks from the zone
			// centre. The set of UUIDs removes duplicates when several bots watch the same enemy.
			if (brain.target != null && brain.target.m_6084_() && brain.target.m_9236_() == world
					&& warfare.combatTeam(brain.target) >= 0 && warfare.combatTeam(brain.target) != team
					&& brain.lastSeenPosition != null && now - brain.lastSeenTick >= 0 && now - brain.lastSeenTick <= 100
					&& brain.lastSeenPosition.m_82557_(zone.pos) <= 32.0 * 32.0)
				distinct.add(brain.target.m_20148_());
		}
		perTeam[team] = distinct.size();
		return perTeam[team];
	}

	/**
	 * Returns the zone the team-wide plan gives to this slot. Replanning covers both teams at
	 * once. failedObjective resets attackPlanTick to Long.MIN_VALUE, which forces a replan on the
	 * next call.
	 */
	private Warfare.Zone attackAssignment(Slot slot, List<Warfare.Zone> zones, long now) {
		// Team-wide attack assignments are replanned at most once every 20 ticks.
		if (attackPlanTick == Long.MIN_VALUE || now - attackPlanTick >= 20) {
			attackPlanTick = now;
			// The previous assignments and support set are copied before clearing, because engaged
			// and defends below are judged from the last plan.
			var previous = new IdentityHashMap<>(attackAssignments);
			attackAssignments.clear();
			var previousSupport = Collections.newSetFromMap(new IdentityHashMap<Slot, Boolean>());
			previousSupport.addAll(attackSupport);
			attackSupport.clear();
			for (int team = 0; team < 2; team++) {
				var actors = new java.util.ArrayList<Slot>();
				var soldiers = new java.util.ArrayList<BotAttackAssignments.Soldier>();
				for (Slot other : slots) {
					if (other.team == team && other.npc != null && other.npc.m_6084_() && !other.npc.m_213877_()
							&& other.npc.m_9236_() == world && other.soldierGoal != null) {
						var candidates = objectiveCandidates(other, zones);
						int selected = BotObjectivePolicy.assignmentIndex(zones, other.soldierGoal.objective);
						// engaged means the slot was a support unit in the last plan. Such a slot
						// keeps a meaningful objective only if it also defends that objective.
						boolean engaged = previousSupport.contains(other);
						// A slot defends its current objective if it is the capture keeper there,
						// if its own team already has bots in the zone (the russia count for team
						// 0, the ukraine count for team 1), or if a live non-support teammate was
						// last assigned the same zone.
						boolean defends = selected >= 0 && (candidates.get(selected).captureKeeper()
								|| (team == 0 ? candidates.get(selected).russia() > 0 : candidates.get(selected).ukraine() > 0)
								|| slots.stream().anyMatch(peer -> peer != other && peer.team == other.team && peer.npc != null
										&& peer.npc.m_6084_() && !previousSupport.contains(peer)
										&& previous.get(peer) == other.soldierGoal.objective));
						boolean meaningful = selected >= 0 && (!engaged || defends)
								&& BotObjectivePolicy.meaningful(candidates.get(selected), team, true, engaged);
						actors.add(other);
						soldiers.add(new BotAttackAssignments.Soldier(selected, candidates, engaged, meaningful));
					}
				}
				// primary and support both run parallel to actors. For each actor, a primary zone
				// index wins over a support one, and actors placed only through support go into
				// attackSupport.
				int[] primary = BotAttackAssignments.assign(soldiers, team);
				int[] support = BotAttackAssignments.support(soldiers, primary, team);
				for (int actor = 0; actor < primary.length; actor++) {
					int target = primary[actor] >= 0 ? primary[actor] : support[actor];
					if (target >= 0) {
						attackAssignments.put(actors.get(actor), zones.get(target));
						if (primary[actor] < 0) attackSupport.add(actors.get(actor));
					}
				}
			}
		}
		var assigned = attackAssignments.get(slot);
		// The assignment only counts while the zone is still enemy-held and not covered by a teammate player.
		return assigned != null && zones.contains(assigned) && assigned.owner != slot.team
				&& !captureOccupancy(assigned).playerCovered(slot.team) ? assigned : null;
	}

	/** Live summary of bot movement and of where bots are stuck. */
	String diagnostics() {
		int alive = 0;
		int away = 0;
		int ticking = 0;
		int navigating = 0;
		int objectiveGain = 0;
		int stalled = 0;
		StringBuilder idle = new StringBuilder();
		StringBuilder blocked = new StringBuilder();
		int blockedRecords = 0;
		for (Slot slot : slots) {
			if (slot.npc == null || !slot.npc.m_6084_()) continue;
			alive++;
			var brain = slot.soldierGoal;
			// Details only the first eight bots that are stuck twice or more. blockedRecords keeps
			// counting past eight, but nothing more is appended.
			if (brain.stuck >= 2 && blockedRecords++ < 8) {
				var path = ((VehicleAwareNavigation) slot.npc.m_21573_()).m_26570_();
				var endpoint = path == null ? null : path.m_77395_();
				blocked.append(slot.team).append(':').append(slot.index + 1)
						.append(" pos=").append(slot.npc.m_20183_().m_123344_())
						.append(" goal=").append(brain.routeGoal == null ? "none" : BlockPos.m_274446_(brain.routeGoal).m_123344_())
						.append(" end=").append(endpoint == null ? "none" : endpoint.m_77288_().m_123344_())
						.append(" reachable=").append(path != null && path.m_77403_())
						.append(" collision=").append(slot.npc.f_19862_)
						.append(" water=").append(slot.npc.m_20069_())
						.append(" detour=").append(brain.detour.active()).append(" retryIn=").append(Math.max(0, brain.nextPath - world.m_46467_())).append("; ");
			}
			// A stalled route: no target, not holding, still away from the route goal and making no progress.
			if (slot.soldierGoal.target == null && !slot.soldierGoal.holdingObjective() && slot.soldierGoal.routeGoal != null
					&& slot.npc.m_20182_().m_82546_(slot.soldierGoal.routeGoal).m_165925_() > 4.0
					&& slot.soldierGoal.routeMemory.stalled(world.m_46467_()))
				stalled++;
			// Counts a bot as closer to its objective when it is more than 4 blocks nearer than
			// its spawn point was. For example, 30 blocks from spawn to the zone and 25 now gives
			// 25 + 4 < 30.
			if (slot.soldierGoal.objective != null
					&& slot.npc.m_20182_().m_82554_(slot.soldierGoal.objective.pos) + 4.0 < slot.initialPosition.m_82554_(slot.soldierGoal.objective.pos))
				objectiveGain++;
			// The spawn check compares squared distance with 4.0, so a bot within two blocks of
			// its spawn point counts as not moved and is listed under idle below.
			if (slot.npc.m_20182_().m_82557_(slot.initialPosition) > 4.0) away++;
			if (slot.npc.f_19797_ > 20) ticking++;
			if (!slot.npc.m_21573_().m_26571_()) navigating++;
			if (slot.npc.m_20182_().m_82557_(slot.initialPosition) <= 4.0)
				idle.append(slot.team).append(':').append(slot.index + 1)
						.append("(ticks=").append(slot.npc.f_19797_)
						.append(",ai=").append(slot.soldierGoal.age)
						.append(",noAI=").append(slot.npc.m_21525_())
						.append(") ");
		}
		return "Bots: " + alive + ", ticking: " + ticking + ", moved from spawn: " + away
				+ ", navigating: " + navigating + ", closer to objective: " + objectiveGain
				+ ", stalled routes: " + stalled + "; idle: " + idle
				+ "; blocked: " + blocked;
	}

	/**
	 * Halts every bot in place for a match pause. Each SoldierEntity is marked frozen until
	 * resumeTimers unfreezes it.
	 */
	void freeze() {
		for (Slot slot : slots) {
			if (slot.npc == null) continue;
			slot.npc.m_21573_().m_26573_();
			slot.npc.m_20256_(Vec3.f_82478_);
			slot.npc.m_6858_(false);
			if (slot.npc instanceof SoldierEntity soldier) soldier.setMatchFrozen(true);
		}
	}

	/**
	 * Pushes every stored absolute tick forward by the length of the pause, so cooldowns do not
	 * run out while frozen. For example, a respawn due at 500 after a pause of 300 ticks becomes
	 * 800. A respawn value of 0 means it was never scheduled, so it is left alone.
	 */
	void resumeTimers(long elapsed) {
		nextSpawn += elapsed;
		for (Slot slot : slots) {
			slot.commitment.shift(elapsed);
			if (slot.npc instanceof SoldierEntity soldier) soldier.setMatchFrozen(false);
			if (slot.respawn > 0) slot.respawn += elapsed;
			if (slot.soldierGoal == null) continue;
			var brain = slot.soldierGoal;
			brain.pause += elapsed;
			brain.ready += elapsed;
			brain.nextPath += elapsed;
			brain.nextCombatMove += elapsed;
			brain.checkpointTick += elapsed;
			brain.stall.shift(elapsed);
			brain.detour.shift(elapsed);
			brain.routeMemory.shift(elapsed);
			brain.nextBridgeSearch += elapsed;
			brain.nextSupportCheck += elapsed;
			brain.supportUntil += elapsed;
			brain.lastSeenTick += elapsed;
		}
	}

	/**
	 * Uses the same name format as spawn.
	 */
	void refreshNames() {
		for (Slot slot : slots) {
			if (slot.npc == null) continue;
			slot.npc.m_6593_(Component.m_237113_(Warfare.teamName(slot.team) + " / Bot " + (slot.index + 1) + " [Lv " + slot.level + "]"));
		}
	}

	/**
	 * Applies new per-team counts and at once enables or retires slots to match.
	 */
	void counts(BotSettings.Counts value) {
		counts[0] = value.russia();
		counts[1] = value.ukraine();
		reconcile();
	}

	int count(int team) {
		return counts[team];
	}

	/**
	 * Returns only team 0's count.
	 */
	int count() {
		return counts[0];
	}

	/**
	 * Any previous session is stopped first, so calling start twice leaves no stray bots or
	 * tickets. The first tick runs at once, which may spawn one bot per team.
	 */
	void start(ServerLevel world) {
		stop();
		this.world = world;
		nextSpawn = world.m_46467_();
		Arrays.fill(spawnCursor, 0);
		for (int index = 0; index < MatchPopulation.TEAM; index++) {
			// Team is the inner loop, which gives the interleaved order index * 2 + team.
			for (int team = 0; team < 2; team++) slots.add(new Slot(team, index));
		}
		tick();
	}

	/**
	 * A slot is enabled when its index is below its team's quota. For example, a quota of 5
	 * enables indexes 0 to 4. A slot that becomes disabled has its bot removed at once. A newly
	 * enabled slot gets a respawn time of now, so the spawn loop can fill it without waiting.
	 */
	void reconcile() {
		if (world == null) return;
		int[] quotas = {
				MatchPopulation.bots(warfare.humanSlots(0), counts[0]),
				MatchPopulation.bots(warfare.humanSlots(1), counts[1])
		};
		for (Slot slot : slots) {
			boolean enabled = slot.index < quotas[slot.team];
			if (!enabled) {
				if (slot.npc != null) retire(slot);
			} else if (!slot.enabled) {
				slot.respawn = world.m_46467_();
			}
			slot.enabled = enabled;
		}
	}

	void tick() {
		if (world == null) return;
		reconcile();
		if (warfare.paused()) {
			// While paused, bots stay put but their chunk tickets are renewed, so their chunks
			// stay loaded.
			for (Slot slot : slots) if (slot.npc != null && slot.chunk != null)
				world.m_7726_().m_8387_(TICKET, slot.chunk, 2, slot.npc.m_20148_());
			return;
		}
		long time = world.m_46467_();
		helpSignals.prune(time);
		for (Slot slot : slots) {
			if (!slot.enabled) continue;
			// A bot that fails the m_6084_ check or passes m_213877_ is removed and its slot waits
			// 100 ticks before respawning.
			if (slot.npc != null && (slot.npc.m_213877_() || !slot.npc.m_6084_())) {
				retire(slot);
				slot.respawn = time + 100;
			}
			if (slot.npc != null && slot.redeploy) {
				retire(slot);
				slot.redeploy = false;
				slot.respawn = time + 100;
			}
		}
		// Spawning runs every 10 ticks. For each team the cursor starts where the last spawn left
		// off and wraps around. For example, with capacity 32 and cursor 30, the indexes checked
		// are 30, 31, 0, 1 and so on, and the cursor then moves just past the slot that spawned.
		if (time >= nextSpawn) {
			nextSpawn = time + 10;
			// At most one spawn per team per interval; the cursor rotates through the slots.
			int capacity = slots.size() / 2;
			for (int team = 0; team < 2; team++) {
				for (int checked = 0; checked < capacity; checked++) {
					int index = (spawnCursor[team] + checked) % capacity;
					Slot slot = slots.get(index * 2 + team);
					if (slot.enabled && slot.npc == null && time >= slot.respawn) {
						spawnCursor[team] = (index + 1) % capacity;
						spawn(slot);
						break;
					}
				}
			}
		}
		// Every 20 ticks the name is forced back to hidden if something changed it. The chunk
		// ticket moves with the bot: the old chunk is released before the new one is recorded and
		// ticketed.
		for (Slot slot : slots) if (slot.npc != null) {
			if (time % 20 == 0 && !"NEVER".equals(slot.npc.getEasyNPCDisplayAttributeData().getDisplayStringAttribute(DisplayAttributeType.NAME_VISIBILITY))) hideName(slot.npc);
			ChunkPos position = new ChunkPos(slot.npc.m_20183_());
			if (!position.equals(slot.chunk)) {
				release(slot);
				slot.chunk = position;
			}
			world.m_7726_().m_8387_(TICKET, position, 2, slot.npc.m_20148_());
		}
	}

	/**
	 * Name-based UUID built from team and index, so a slot's score row keeps its identity across
	 * respawns.
	 */
	private static UUID scoreId(Slot slot) {
		return UUID.nameUUIDFromBytes(("warfare-bot-" + slot.team + "-" + slot.index).getBytes(StandardCharsets.UTF_8));
	}

	/** Stable score key for a bot's slot; any other entity uses its own UUID. */
	UUID scoreId(LivingEntity entity) {
		for (Slot slot : slots) if (slot.npc == entity) return scoreId(slot);
		return entity.m_20148_();
	}

	/**
	 * Only enabled slots resolve to a team; any other id gives -1.
	 */
	int scoreTeam(UUID id) {
		for (Slot slot : slots) if (slot.enabled && scoreId(slot).equals(id)) return slot.team;
		return -1;
	}

	/**
	 * One row per enabled slot. The last value is 1 while the slot has no entity or its entity
	 * fails m_6084_, and 0 otherwise.
	 */
	List<Network.ScoreRow> scoreRows(MatchScores scores) {
		var rows = new ArrayList<Network.ScoreRow>();
		for (Slot slot : slots) {
			if (!slot.enabled) continue;
			UUID id = scoreId(slot);
			var stats = scores.get(id);
			rows.add(new Network.ScoreRow(id, "Bot " + (slot.index + 1), slot.team, slot.level, true,
					stats.kills(), stats.deaths(), stats.assists(), stats.captures(), slot.npc == null || !slot.npc.m_6084_() ? 1 : 0));
		}
		return rows;
	}

	/**
	 * Any entity not held by a slot reports level 1.
	 */
	int level(LivingEntity entity) {
		for (Slot slot : slots) if (slot.npc == entity) return slot.level;
		return 1;
	}

	private static void hideName(HumanoidNPC npc) {
		npc.m_20340_(false);
		npc.getEasyNPCDisplayAttributeData().setDisplayAttribute(DisplayAttributeType.NAME_VISIBILITY, NameVisibilityType.NEVER);
	}

	/**
	 * The ticket is keyed by the bot's UUID, so this needs slot.npc still set. For that reason
	 * retire calls it before clearing npc.
	 */
	private void release(Slot slot) {
		if (slot.chunk != null && slot.npc != null && world != null)
			world.m_7726_().m_8438_(TICKET, slot.chunk, 2, slot.npc.m_20148_());
		slot.chunk = null;
	}

	/**
	 * Idempotent on an empty slot, where it only resets redeploy and chunk. Otherwise it drops the
	 * ticket, the living cache, the membership entry, medical state, target and all goals. The
	 * removal reason is marked as intentional around m_146870_ and then taken back, and the npc is
	 * unregistered from NPCEntityManager. Only after all that are the slot fields cleared.
	 */
	private void retire(Slot slot) {
		slot.redeploy = false;
		release(slot);
		HumanoidNPC npc = slot.npc;
		if (npc == null) return;
		livingTick = Long.MIN_VALUE;
		membership.remove(npc);
		BotMedical.forget(npc);
		npc.m_8127_();
		npc.m_21573_().m_26573_();
		npc.m_6710_(null);
		npc.getEntityGoalSelector().m_262460_(goal -> true);
		npc.getEntityTargetSelector().m_262460_(goal -> true);
		if (!npc.m_213877_()) {
			if (npc.isAddedToWorld()) NPCEntityManager.markIntentionalRemoval(npc.m_20148_(), NPCRemovalReason.DELETED);
			npc.m_146870_();
			NPCEntityManager.takeIntentionalRemovalReason(npc.m_20148_());
		}
		NPCEntityManager.removeNPC(npc.m_20148_());
		slot.npc = null;
		slot.soldierGoal = null;
		slot.initialPosition = null;
	}

	/**
	 * Clears every cache and plan and retires all bots before dropping the slots. Setting world to
	 * null turns tick, reconcile and living into no-ops until the next start.
	 */
	void stop() {
		attackSupport.clear();
		observedThreatSnapshot.clear();
		attackAssignments.clear();
		attackPlanTick = Long.MIN_VALUE;
		captureSnapshot.clear();
		captureTick = Long.MIN_VALUE;
		helpSignals.clear();
		for (Slot slot : slots) retire(slot);
		slots.clear();
		membership.clear();
		livingSnapshot = List.of();
		livingTick = Long.MIN_VALUE;
		world = null;
	}

	/**
	 * Failures fall into two kinds. A missing entity type or a failed creation throws. A spawn
	 * that cannot be placed or added is dropped, and the slot retries after 40 ticks, or after 160
	 * if adding to the world fails.
	 */
	private void spawn(Slot slot) {
		EntityType<SoldierEntity> type = SoldierEntity.TYPE.get();
		if (type == null) throw new IllegalStateException("Easy NPC humanoid entity is missing");
		SoldierEntity npc = type.m_20615_(world);
		if (npc == null) throw new IllegalStateException("Cannot create Warfare soldier");
		Vec3 base = warfare.arenaSpawns()[slot.team];
		// Grid of 8 by 8 cells, 2 blocks apart and centred on the team base. For example, index 9
		// gives x and z offsets of (1 - 3.5) * 2 = -5. This point is only used to load its chunk
		// before asking respawns for the real spawn point.
		double x = base.f_82479_ + (slot.index % 8 - 3.5) * 2.0;
		double z = base.f_82481_ + (slot.index / 8 - 3.5) * 2.0;
		world.m_46865_(BlockPos.m_274561_(x, base.f_82480_, z));
		Vec3 fixedSpawn = warfare.respawns.botSpawn(npc, slot.team, slot.index);
		if (fixedSpawn == null) {
			npc.m_146870_();
			slot.respawn = world.m_46467_() + 40;
			return;
		}
		// Team 0 faces yaw -90 and team 1 faces yaw 90.
		npc.m_7678_(fixedSpawn.f_82479_, fixedSpawn.f_82480_, fixedSpawn.f_82481_, slot.team == 0 ? -90.0F : 90.0F, 0.0F);
		npc.m_6518_(world, world.m_6436_(npc.m_20183_()), MobSpawnType.COMMAND, null, null);
		if (!warfare.respawns.safeBotFeet(npc, npc.m_20182_())) {
			npc.m_146870_();
			slot.respawn = world.m_46467_() + 40;
			return;
		}

		npc.m_20049_(TAG);
		npc.m_21530_();
		npc.m_20331_(false);

		EntityAttributes attributes = npc.getEasyNPCAttributeData().getEntityAttributes();
		// Combat attributes make the bot attackable by players, monsters and factions, with health
		// regeneration set to zero.
		attributes.setCombatAttributes(attributes.getCombatAttributes().withIsInvulnerable(false)
				.withIsAttackableByPlayers(true).withIsAttackableByMonsters(true).withIsAttackableByFactions(true)
				.withHealthRegeneration(0.0));

		npc.m_21051_(Attributes.f_22279_).m_22100_(0.25);
		npc.m_21051_(Attributes.f_22277_).m_22100_(96.0);
		npc.m_21573_().m_26529_(1.0F);
		npc.m_274367_(1.0F);
		((VehicleAwareNavigation) npc.m_21573_()).waterAllowed(false);
		// Positive malus for DANGER_FIRE and -1 for DAMAGE_FIRE in pathfinding.
		npc.m_21441_(BlockPathTypes.DANGER_FIRE, 16.0F);
		npc.m_21441_(BlockPathTypes.DAMAGE_FIRE, -1.0F);
		if (npc.m_21573_() instanceof GroundPathNavigation ground) ground.m_26477_(true);

		npc.m_6593_(Component.m_237113_(Warfare.teamName(slot.team) + " / Bot " + (slot.index + 1) + " [Lv " + slot.level + "]"));
		npc.m_20340_(false);
		hideName(npc);

		Database.Loadout loadout = LoadoutCatalog.random(random);
		var deployed = Gear.deployment(loadout);
		npc.m_8061_(EquipmentSlot.MAINHAND, deployed.get(0));
		npc.m_8061_(EquipmentSlot.OFFHAND, deployed.get(1));
		Gear.equipArmor(npc, loadout, slot.team);
		// Every equipment slot gets a drop chance of 0.
		for (EquipmentSlot equipmentSlot : EquipmentSlot.values()) npc.m_21409_(equipmentSlot, 0.0F);
		// Guns get 9999 dummy ammo, both as the current amount and as the maximum.
		if (npc.m_21205_().m_41720_() instanceof IGun gun) {
			gun.setDummyAmmoAmount(npc.m_21205_(), 9999);
			gun.setMaxDummyAmmoAmount(npc.m_21205_(), 9999);
		}


		// All of EasyNPC's goals and targets are cleared, leaving only FloatGoal at priority 0 and
		// the SoldierGoal at priority 1.
		npc.getEntityGoalSelector().m_262460_(goal -> true);
		npc.getEntityTargetSelector().m_262460_(goal -> true);
		BotMedical.initialize(npc);
		npc.getEntityGoalSelector().m_25352_(0, new FloatGoal(npc));
		npc.getEntityGoalSelector().m_25352_(1, slot.soldierGoal = new SoldierGoal(npc, slot));
		slot.initialPosition = npc.m_20182_();
		// The slot and membership are filled before m_7967_, so that on failure retire can undo
		// them through the normal path.
		slot.npc = npc;
		livingTick = Long.MIN_VALUE;
		membership.put(npc, slot.team);
		if (!world.m_7967_(npc)) {
			retire(slot);
			slot.respawn = world.m_46467_() + 160;
			return;
		}
		warfare.applyBotSkin(npc, slot.team, random);
		IGunOperator.fromLivingEntity(npc).draw(npc::m_21205_);
	}

	/**
	 * Returns the first offset, in BotGroundSearch.OFFSETS order, where safeFeet accepts the
	 * position. x and z are centred in the block, and y sits on top of the ground block's shape.
	 * For example, feet block 64 over a slab whose top is 0.5 gives y = 64 - 1 + 0.5 = 63.5.
	 * Returns null if no offset fits.
	 */
	private Vec3 walkable(Vec3 desired) {
		BlockPos base = BlockPos.m_274446_(desired);
		for (BotGroundSearch.Offset offset : BotGroundSearch.OFFSETS) {
			BlockPos position = base.m_7918_(offset.x(), offset.y(), offset.z());
			if (safeFeet(position)) {
				VoxelShape shape = world.m_8055_(position.m_7495_()).m_60812_(world, position.m_7495_());
				double y = position.m_123342_() - 1 + shape.m_83297_(Direction.Axis.Y);
				return new Vec3(position.m_123341_() + 0.5, y, position.m_123343_() + 0.5);
			}
		}
		return null;
	}

	/**
	 * The position must be loaded, inside the world border, above the minimum height and two
	 * blocks below the maximum. The ground below must have a collision shape with top at most 1.0
	 * and must not be in BlockTags.f_13076_. The feet and head blocks must have empty shapes, and
	 * the feet block must have an empty fluid state.
	 */
	private boolean safeFeet(BlockPos position) {
		if (!world.m_46805_(position) || !world.m_6857_().m_61937_(position) || position.m_123342_() <= world.m_141937_()
				|| position.m_123342_() + 1 >= world.m_151558_()) return false;
		BlockPos ground = position.m_7495_();
		return !world.m_8055_(ground).m_60812_(world, ground).m_83281_() && clearFeet(position)
				&& clearFeet(position.m_7494_()) && world.m_6425_(position).m_76178_()
				&& world.m_8055_(ground).m_60812_(world, ground).m_83297_(Direction.Axis.Y) <= 1.0
				&& !world.m_8055_(ground).m_204336_(BlockTags.f_13076_);
	}

	private boolean clearFeet(BlockPos position) {
		return world.m_8055_(position).m_60812_(world, position).m_83281_();
	}
	/** Block to navigate to for a standing position, nudged half a block up. */
	static BlockPos navigationTarget(Vec3 destination) {
		return BlockPos.m_274561_(destination.f_82479_, destination.f_82480_ + 0.5, destination.f_82481_);
	}

	/** Accepts only paths of at least two walkable nodes without drops of more than two blocks. */
	static boolean safeNavigationPath(Path path) {
		if (path == null || path.m_77398_() < 2) return false;
		for (int index = 0; index < path.m_77398_(); index++) {
			Node node = path.m_77375_(index);
			if (node.f_77282_ != BlockPathTypes.WALKABLE && node.f_77282_ != BlockPathTypes.OPEN
					&& node.f_77282_ != BlockPathTypes.WALKABLE_DOOR && node.f_77282_ != BlockPathTypes.DOOR_OPEN
					&& node.f_77282_ != BlockPathTypes.RAIL && node.f_77282_ != BlockPathTypes.WATER_BORDER) return false;
			// f_77272_ is the node's y. A drop of more than two blocks between consecutive nodes
			// rejects the path: 70 to 67 fails, while 70 to 68 passes.
			if (index > 0 && path.m_77375_(index - 1).f_77272_ - node.f_77272_ > 2) return false;
		}
		return true;
	}

	/**
	 * Per-bot brain added to each spawned entity as the only MOVE, LOOK and TARGET goal. It owns
	 * all the per-bot state below and reads shared state from the outer Bots. Fields holding
	 * absolute ticks (pause, ready, nextPath and others) are shifted by resumeTimers after a
	 * pause.
	 */
	private final class SoldierGoal extends Goal {
		private final HumanoidNPC npc;
		private final Slot slot;
		private final BotVehicleCrew crew = new BotVehicleCrew(Bots.this.warfare);
		private int detectionCursor;
		private int localDetectionCursor;
		private final java.util.ArrayList<LivingEntity> detectionScratch = new java.util.ArrayList<>();
		/**
		 * The sort order and scoring function are built once and reused on every detection scan.
		 */
		private final java.util.Comparator<LivingEntity> detectionOrder = java.util.Comparator.comparingDouble(this::targetScore);
		private final ToDoubleFunction<LivingEntity> detectionScore = this::targetScore;
		/**
		 * Caches one m_142582_ result per entity per tick; see visibleContact.
		 */
		private LivingEntity checkedContact;
		private long checkedContactTick = Long.MIN_VALUE;
		private boolean checkedContactVisible;
		private LivingEntity target;
		private Vec3 lastSeenPosition;
		private long lastSeenTick;
		/**
		 * Tick counter for this goal. It is offset per slot and drives the every-2 and every-10
		 * tick schedules in m_8037_.
		 */
		private int age;
		private int burst;
		/**
		 * Number of consecutive 20-tick checkpoints in which the bot moved less than 0.6 blocks,
		 * capped at 8. A value of 2 or more means escaping.
		 */
		private int stuck;
		private int escapeAttempts;
		private long pause;
		private long ready;
		private long nextPath;
		private long nextCombatMove;
		private long checkpointTick;

		private Vec3 checkpoint;
		private Vec3 destination;
		private Vec3 combatDestination;
		private Vec3 routeGoal;
		private Warfare.Zone objective;
		private final BotAimTracking aimTracking = new BotAimTracking();
		private final BotRouteMemory routeMemory = new BotRouteMemory();
		private final BotDetour detour = new BotDetour();
		private final BotStallTracker stall = new BotStallTracker();
		private Vec3 detourPoint;
		private Vec3 bridgeExit;
		private Vec3 patrolGoal;
		private Vec3 rallyPatrol;
		private int patrolStep;
		private long nextBridgeSearch;
		private int nextAlternative;
		private LivingEntity supportAlly;
		private long nextSupportCheck;
		private long supportUntil;
		private boolean assisting;
		private boolean objectiveSupport;
		private Warfare.Zone rallyObjective;
		private final BotTeamwork.Rally rally = new BotTeamwork.Rally();
		private final BotSpacing.Pressure spacingPressure = new BotSpacing.Pressure();
		private long spacingScan = Long.MIN_VALUE;
		private long nextSpacing;
		private Vec3 spacingWaypoint;
		private Warfare.Zone captureSlotObjective;
		private int captureSlot = -1;
		private long nextCaptureSlot;

		SoldierGoal(HumanoidNPC npc, Slot slot) {
			this.npc = npc;
			this.slot = slot;
			checkpoint = npc.m_20182_();
			// Stagger each bot's timing by slot and team.
			age = slot.index * 3 + slot.team * 5;
			checkpointTick = npc.m_9236_().m_46467_();
			m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
		}

		@Override

		public boolean m_8036_() {
			// Can start only while the match is active and not paused.
			return Bots.this.warfare.active() && !Bots.this.warfare.paused();
		}

		@Override
		public boolean m_183429_() {
			return true;
		}

		@Override
		public void m_8041_() {
			npc.m_6858_(false);
			npc.m_21573_().m_26573_();
			IGunOperator.fromLivingEntity(npc).aim(false);
			npc.m_6710_(null);
			target = null;
			detectionScratch.clear();
			checkedContact = null;
		}

		@Override
		public void m_8037_() {
			if (Bots.this.warfare.paused()) return;
			age++;
			long time = Bots.this.world.m_46467_();
			if (npc.m_20069_() && npc.f_19862_) {
				npc.m_21569_().m_24901_();
				// Every ten ticks, break matching blocks just ahead of a blocked swimmer.
				if (age % 10 == 0) {
					// The direction comes from horizontal motion, or from the vector toward the
					// destination when the bot is nearly still. It is scaled to 0.7 blocks, and
					// the bounding box is moved that far and slightly inflated to find the blocks
					// to break.
					var motion = npc.m_20184_();
					if (motion.m_165925_() < 0.001 && destination != null) motion = destination.m_82546_(npc.m_20182_());
					var flat = new Vec3(motion.f_82479_, 0.0, motion.f_82481_);
					if (flat.m_82556_() > 0.0) flat = flat.m_82541_().m_82490_(0.7);
					var hull = npc.m_20191_().m_82369_(flat).m_82377_(0.05, 0.2, 0.05);
					for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(hull.f_82288_, hull.f_82289_, hull.f_82290_),
							BlockPos.m_274561_(hull.f_82291_, hull.f_82292_, hull.f_82293_))) {
						if (Bots.this.world.m_8055_(pos).m_60713_(Blocks.f_50196_))
							Bots.this.world.m_46953_(pos, false, npc);
					}
				}
			}
			IGunOperator operator = IGunOperator.fromLivingEntity(npc);
			// When the crew logic takes over this tick, nothing else runs.
			if (crew.tick(npc, slot.team, time)) return;
			if (target != null && !validEnemy(target)) changeTarget(null, time);
			// A full scan runs every 10 ticks. On the other even ticks a fast scan checks only
			// enemies within 16 blocks.
			if (age % 10 == 0) detectEnemies(time, false);
			else if (age % 2 == 0) detectEnemies(time, true);
			updateSupport(time);

			if (target == null && supportAlly == null) {
				Vec3 objective = crew.approach(npc, slot.team, time);
				if (npc.m_20159_()) { operator.aim(false); return; }
				if (objective != null) { operator.aim(false); travel(objective, time); return; }
			}
			// 1600 is 40 squared, so combat only happens within 40 blocks.
			if (target != null && npc.m_20280_(target) <= 1600.0) {
				boolean currentVisible = visibleContact(target, time);
				if (currentVisible) {
					// Seeing the target again after a gap restarts the reaction delay.
					if (lastSeenPosition != null && BotDetection.reactionRefresh(time, lastSeenTick))
						ready = time + BotTactics.reactionTicks(slot.level, Bots.this.random.nextDouble());
					lastSeenPosition = target.m_20182_();
					lastSeenTick = time;
				} else if (lastSeenPosition != null && time - lastSeenTick <= 140) {
					// Recently seen: keep aiming at the last known position.
				} else if (lastSeenPosition != null && time - lastSeenTick <= 240) {
					// Out of sight for a while: search around the last known position before dropping the target.
					operator.aim(false);
					travel(searchPosition(lastSeenPosition), time);
					return;
				} else {
					changeTarget(null, time);
					operator.aim(false);
					travel(idlePosition(time), time, true);
					return;
				}
				// Without current sight the bot aims at the last seen spot and drops lead. The
				// vertical offset of 0.55 times the target height aims at the body.
				Vec3 aimPoint = currentVisible ? target.m_20182_() : lastSeenPosition;
				Vec3 eye = npc.m_146892_();
				double shotRange = aimPoint.m_82554_(eye);
				// Lead is only sampled while the target is visible.
				if (currentVisible) aimTracking.observe(aimPoint.f_82479_, aimPoint.f_82481_, time, slot.level,
						aimTracking.needsLeadSample(time) ? Bots.this.random.nextDouble() : 0.5);
				Vec3 aim = aimPoint.m_82520_(currentVisible ? aimTracking.leadX(slot.level, shotRange) : 0.0,
						target.m_20206_() * 0.55, currentVisible ? aimTracking.leadZ(slot.level, shotRange) : 0.0);
				Vec3 trajectory = aim.m_82546_(eye);
				double distance = trajectory.m_82553_();
				// Yaw is atan2(z, x) in degrees minus 90. A trajectory along +z gives 90 - 90 = 0,
				// and one along +x gives -90. Pitch is the negated elevation angle, so a target
				// above gives a negative pitch.
				float wantedYaw = (float) (Math.toDegrees(Math.atan2(trajectory.f_82481_, trajectory.f_82479_)) - 90.0);
				float wantedPitch = (float) -Math.toDegrees(Math.atan2(trajectory.f_82480_,
						Math.sqrt(trajectory.f_82479_ * trajectory.f_82479_ + trajectory.f_82481_ * trajectory.f_82481_)));
				// Turning is limited by per-level step sizes. The last argument tells the tracker
				// whether the reaction delay has passed.
				aimTracking.turn(wantedYaw, wantedPitch, BotTactics.yawStep(slot.level, distance), BotTactics.pitchStep(slot.level, distance),
						time >= ready);
				npc.m_146922_(aimTracking.yaw());
				npc.m_5616_(aimTracking.yaw());
				npc.m_146926_(aimTracking.pitch());
				if (currentVisible) {
					// Fire only when ready, roughly facing the target and with no teammate in the line of fire.
					boolean canFire = time >= ready;
					// The body yaw must be within 35 degrees of the wanted yaw, after wrapping,
					// before firing is considered.
					boolean aimed = Math.abs(Mth.m_14177_(wantedYaw - npc.m_146908_())) < 35.0f;
					boolean shouldFire = canFire && aimed && clearShot(aim);
					BotCombatPolicy.Movement movement = BotCombatPolicy.movement(currentVisible, npc.m_20280_(target),
							BotSpacing.hold(holdingObjective(), crowded(time), canFire, shouldFire));
					// Holding stops navigation and sets nextPath to now, so the next travel call
					// can replan at once. The stall tracker is fed non-committed samples so that
					// standing still here does not count as being stuck.
					if (movement == BotCombatPolicy.Movement.HOLD) {
						npc.m_21573_().m_26573_();
						npc.m_6858_(false);
						destination = null;
						nextPath = time;
						stall.sample(time, npc.m_20185_(), npc.m_20189_(), false);
						stall.route(time, false);
					} else {
						// The combat spot is replanned when due, when missing, or when the bot is
						// within 2 blocks of it horizontally (squared 4). The interval is 20 +
						// index % 10; for example, slot 13 waits 23 ticks.
						if (time >= nextCombatMove || combatDestination == null || npc.m_20182_().m_82546_(combatDestination).m_165925_() < 4.0) {
							combatDestination = combatPosition(target, time);
							nextCombatMove = time + 20 + slot.index % 10;
						}
						travel(combatDestination, time);
					}
					// Rotation is applied again after moving, so the tracked aim holds for this
					// tick.
					npc.m_146922_(aimTracking.yaw());
					npc.m_5616_(aimTracking.yaw());
					npc.m_146926_(aimTracking.pitch());
					operator.aim(canFire);
					// Shooting also needs the burst pause to be over, and both yaw and pitch error
					// below BotTactics.alignment for the distance.
					if (time >= ready && time >= pause
							&& Math.abs(Mth.m_14177_(wantedYaw - aimTracking.yaw())) < BotTactics.alignment(distance)
							&& Math.abs(wantedPitch - aimTracking.pitch()) < BotTactics.alignment(distance) && shouldFire) {
						// Spread grows with BotMedical.aimSpread. Each angle gets a uniform random
						// error in plus or minus dispersion.
						double dispersion = BotTactics.spread(slot.level, distance, aimTracking.speed()) * BotMedical.aimSpread((SoldierEntity) npc);
						float firePitch = aimTracking.pitch() + (float) ((Bots.this.random.nextDouble() * 2.0 - 1.0) * dispersion);
						float fireYaw = aimTracking.yaw() + (float) ((Bots.this.random.nextDouble() * 2.0 - 1.0) * dispersion);
						ShootResult result = operator.shoot(() -> firePitch, () -> fireYaw);
						if (result == ShootResult.NOT_DRAW) operator.draw(npc::m_21205_);
						if (result == ShootResult.NO_AMMO) operator.reload();
						if (result == ShootResult.NEED_BOLT) operator.bolt();
						// Three successful shots end a burst, followed by a pause of 20 to 40
						// ticks, since nextInt(21) gives 0 to 20.
						if (result == ShootResult.SUCCESS && ++burst >= 3) {
							burst = 0;
							pause = time + 20 + Bots.this.random.nextInt(21);
						}
					}
				} else {
					// Reached while the target was unseen for at most 140 ticks: the bot has
					// turned toward the last seen spot and now moves to search around it.
					operator.aim(false);
					travel(searchPosition(lastSeenPosition == null ? target.m_20182_() : lastSeenPosition), time);
				}
			} else {
				operator.aim(false);
				travel(idlePosition(time), time, true);
			}
		}

		/**
		 * Keeps or picks a teammate to move toward. The current ally is dropped if it fails
		 * m_6084_, leaves the world, changes team, is more than 48 blocks away, or its 100-tick
		 * window ends. A new search only happens with no target.
		 */
		private void updateSupport(long time) {
			// assisting is set again by idlePosition when the bot moves toward its support ally.
			assisting = false;
			if (supportAlly != null && (!supportAlly.m_6084_() || supportAlly.m_9236_() != Bots.this.world
					|| Bots.this.warfare.combatTeam(supportAlly) != slot.team || npc.m_20280_(supportAlly) > 48.0 * 48.0 || time >= supportUntil))
				supportAlly = null;
			if (target != null || time < nextSupportCheck) return;
			// Roughly once a second, look for a nearby teammate that needs help.

			nextSupportCheck = time + 20 + slot.index % 5;
			var allies = new java.util.ArrayList<BotTeamwork.Ally>();
			var living = new java.util.ArrayList<LivingEntity>();
			var candidates = new java.util.ArrayList<LivingEntity>();
			candidates.addAll(Bots.this.living());
			candidates.addAll(Bots.this.world.m_6907_());
			// Candidates are bots and players on this team within 32 blocks, excluding this bot.
			for (LivingEntity ally : candidates) {
				if (ally == npc || !ally.m_6084_() || ally.m_9236_() != Bots.this.world || Bots.this.warfare.combatTeam(ally) != slot.team
						|| npc.m_20280_(ally) > 32.0 * 32.0) continue;
				LivingEntity attacker = ally.m_21188_();
				// age is the gap between the ally's f_19797_ and m_21213_; needsHelp uses it
				// together with hurt and engaged.
				int age = ally.f_19797_ - ally.m_21213_();
				boolean hurt = attacker != null && attacker.m_6084_() && Bots.this.warfare.combatTeam(attacker) >= 0
						&& Bots.this.warfare.combatTeam(attacker) != slot.team;
				boolean engaged = false;
				// A bot ally counts as engaged when its own target is an enemy it saw within the
				// last 40 ticks.
				for (Slot other : Bots.this.slots) {
					if (other.npc == ally && other.soldierGoal != null) {
						SoldierGoal brain = other.soldierGoal;
						engaged = brain.target != null && brain.target.m_6084_() && Bots.this.warfare.combatTeam(brain.target) >= 0
								&& Bots.this.warfare.combatTeam(brain.target) != slot.team && brain.lastSeenPosition != null
								&& time - brain.lastSeenTick <= 40;
						break;
					}
				}
				living.add(ally);
				// An ally needs help either through BotTeamwork.needsHelp or through a recent help
				// signal from underAttack.
				allies.add(new BotTeamwork.Ally(npc.m_20280_(ally),
						BotTeamwork.needsHelp(hurt, age, engaged) || Bots.this.helpSignals.active(ally.m_20148_(), time)));
			}
			int selected = BotTeamwork.support(allies);
			if (selected >= 0) {
				supportAlly = living.get(selected);
				supportUntil = time + 100;
			}
		}

		/**
		 * Priority order: a zone that needs defence, then helping an ally, then support patrol,
		 * then squad movement toward an enemy zone, then the plain objective spot.
		 * objectivePosition always runs first, because it updates objective and objectiveSupport.
		 */
		private Vec3 idlePosition(long time) {
			Vec3 objective = objectivePosition(time);
			var occupancy = this.objective == null ? null : captureOccupancy(this.objective);
			boolean keepCaptureLine = this.objective != null && BotObjectivePolicy.needsDefense(
					new BotObjectivePolicy.Zone(this.objective.owner, occupancy.count(0), occupancy.count(1), 0.0), slot.team);
			if (!keepCaptureLine && supportAlly != null) {
				assisting = true;
				return patrol(supportAlly.m_20182_(), time);
			}
			// Support units patrol around their staging point outside the zone.
			if (objectiveSupport) return patrol(objective, time);

			// Squad up only when heading on foot for an enemy zone that needs no defence.
			if (keepCaptureLine || this.objective == null || this.objective.owner == slot.team || npc.m_20069_()
					|| detour.active() || npc.m_20159_()) return objective;

			// Squad members must be on foot, out of water, not detouring, idle, heading for the
			// same objective, and grouped with this bot by BotTeamwork.grouped. The list includes
			// this bot itself.
			var formation = new ArrayList<Slot>();
			for (Slot other : Bots.this.slots) {
				if (other.npc == null || !other.npc.m_6084_() || other.npc.m_20159_() || other.npc.m_20069_()
						|| other.soldierGoal == null || other.soldierGoal.detour.active() || other.soldierGoal.target != null
						|| other.soldierGoal.supportAlly != null
						|| other.soldierGoal.objective != this.objective || !BotTeamwork.grouped(slot.team, slot.index,
						other.team, other.index, npc.m_20280_(other.npc))) continue;
				formation.add(other);
			}
			// A squad needs at least two members, counting this bot.
			if (formation.size() < 2) return objective;
			// The lowest slot index leads. A change of objective resets the rally state.
			Slot leader = formation.stream().min(Comparator.comparingInt(other -> other.index)).orElse(slot);
			if (leader == slot) {
				if (rallyObjective != this.objective) {
					rallyObjective = this.objective;
					rally.reset();
				}
				// Straggling is true while any squad member is more than 8 blocks from the leader.
				boolean straggling = formation.stream().anyMatch(ally -> ally != slot && npc.m_20280_(ally.npc) > 8.0 * 8.0);
				if (rally.waitForAllies(time, straggling)) {
					if (rallyPatrol == null) rallyPatrol = npc.m_20182_();
					return patrol(rallyPatrol, time);
				}
				rallyPatrol = null;
				return objective;
			}
			Warfare.Zone wanted = leader.soldierGoal.objective;
			// Followers only follow a leader heading for the same enemy zone.
			if (wanted != this.objective || !Bots.this.warfare.arenaZones().contains(wanted) || wanted.owner == slot.team) return objective;
			this.objective = wanted;
			if (npc.m_20280_(leader.npc) > 8.0 * 8.0) {
				Vec3 toLeader = wanted.pos.m_82546_(leader.npc.m_20182_());
				// Far from the leader: take a formation spot relative to it.
				var offset = BotTeamwork.formation(slot.index % 4, Math.atan2(toLeader.f_82481_, toLeader.f_82479_));
				return leader.npc.m_20182_().m_82520_(offset.x(), 0.0, offset.z());
			}
			// Close to the leader: take a capture spot in the zone.
			return capturePosition(wanted);
		}

		/**
		 * Defers to BotDetection.enemy with this bot's team, the entity's combat team, its m_6084_
		 * and m_213877_ states, whether it shares this world, and its squared distance.
		 */
		private boolean validEnemy(LivingEntity entity) {
			return entity != npc && BotDetection.enemy(slot.team, Bots.this.warfare.combatTeam(entity),
					entity.m_6084_(), entity.m_213877_(), entity.m_9236_() == Bots.this.world, npc.m_20280_(entity));
		}

		/**
		 * Resets aiming, reaction delay, burst and last seen data only when the target actually
		 * changes, including a change to null. Picking a new non-null target also drops route,
		 * detour and stuck state, so combat movement starts fresh. m_6710_ is always called to
		 * keep the entity's own target in step.
		 */
		private void changeTarget(LivingEntity value, long time) {
			if (target != value) {
				checkedContact = null;
				checkedContactTick = Long.MIN_VALUE;
				if (value != null) {
					npc.m_21573_().m_26573_();
					npc.m_6858_(false);
					destination = null;
					routeGoal = null;
					detour.clear();
					detourPoint = null;
					bridgeExit = null;
					stuck = 0;
					escapeAttempts = 0;
					nextPath = time;
				}
				target = value;
				// A target change drops any spacing waypoint.
				spacingWaypoint = null;
				nextSpacing = 0;
				aimTracking.reset(npc.m_146908_(), npc.m_146909_());
				ready = time + BotTactics.reactionTicks(slot.level, Bots.this.random.nextDouble());
				burst = 0;
				lastSeenPosition = null;
				combatDestination = null;
				nextCombatMove = 0;
			}
			npc.m_6710_(target);
		}

		private void detectEnemies(long time, boolean fastThreatScan) {
			// The current target stays the baseline only while visible. Its score is passed to
			// BotDetection.score with the current-target flag.
			LivingEntity bestTarget = target != null && visibleContact(target, time) ? target : null;
			LivingEntity attacker = npc.m_21188_();
			boolean aggressive = BotDetection.recentAttack(npc.f_19797_ - npc.m_21213_());
			double bestScore = bestTarget == null ? Double.POSITIVE_INFINITY
					: BotDetection.score(targetScore(bestTarget), true, aggressive && bestTarget == attacker);
			// A recent attacker in sight is considered before the scan and gets the attacker flag.
			if (aggressive && attacker != null && validEnemy(attacker) && attacker != target && npc.m_142582_(attacker)) {
				double score = BotDetection.score(targetScore(attacker), false, true);
				if (score < bestScore) { bestTarget = attacker; bestScore = score; }
			}
			// The reused scratch list gathers enemy bots and players, plus an attacker that is not
			// recent. The current target and a recent attacker are left out, since they were
			// scored above.
			var candidates = detectionScratch;
			candidates.clear();
			for (LivingEntity candidate : Bots.this.living())
				if (candidate != target && candidate != attacker && validEnemy(candidate)
						&& (!fastThreatScan || npc.m_20280_(candidate) <= 16.0 * 16.0)) candidates.add(candidate);
			for (ServerPlayer candidate : Bots.this.world.m_6907_())
				if (candidate != target && candidate != attacker && validEnemy(candidate)
						&& (!fastThreatScan || npc.m_20280_(candidate) <= 16.0 * 16.0)) candidates.add(candidate);
			if (attacker != null && attacker != target && !aggressive && validEnemy(attacker)
					&& (!fastThreatScan || npc.m_20280_(attacker) <= 16.0 * 16.0)) candidates.add(attacker);
			if (fastThreatScan) BotDetection.nearestFirst(candidates, detectionScore);
			else candidates.sort(detectionOrder);
			int[] order = fastThreatScan ? BotDetection.localScanIndices(candidates.size(), localDetectionCursor)
					: BotDetection.scanIndices(candidates.size(), detectionCursor);
			// Only indexes chosen by the rotating cursor are scored. A line-of-sight check runs
			// only for a candidate whose score beats the best so far, which keeps m_142582_ calls
			// rare. Lower scores win.
			for (int index : order) {
				LivingEntity candidate = candidates.get(index);
				double score = BotDetection.score(targetScore(candidate), false, aggressive && candidate == attacker);
				if (score < bestScore && npc.m_142582_(candidate)) {
					bestTarget = candidate;
					bestScore = score;
				}
			}
			if (fastThreatScan) localDetectionCursor = BotDetection.nextLocalCursor(candidates.size(), localDetectionCursor);
			else detectionCursor = BotDetection.nextCursor(candidates.size(), detectionCursor);
			if (bestTarget != null) {
				changeTarget(bestTarget, time);
				// The winner was just confirmed visible; cache that for this tick.
				checkedContact = bestTarget;
				checkedContactTick = time;
				checkedContactVisible = true;
			}
			candidates.clear();
		}

		/**
		 * Repeated calls for the same entity in one tick reuse the first answer.
		 */
		private boolean visibleContact(LivingEntity entity, long time) {
			if (checkedContact != entity || checkedContactTick != time) {
				checkedContact = entity;
				checkedContactTick = time;
				checkedContactVisible = npc.m_142582_(entity);
			}
			return checkedContactVisible;
		}

		/**
		 * Players weigh 0.72 of their squared distance, and moving entities up to 16% less, with
		 * speed capped at 2.0 times 0.08. For example, a still player 10 blocks away gives 72
		 * alongside the raw 100.
		 */
		private double targetScore(LivingEntity entity) {
			double squared = npc.m_20280_(entity);
			return BotDetection.localScore(
					squared * (entity instanceof ServerPlayer ? 0.72 : 1.0)
							* (1.0 - Math.min(2.0, entity.m_20184_().m_165924_()) * 0.08), squared);
		}

		private Vec3 searchPosition(Vec3 around) {
			return patrol(around, Bots.this.world.m_46467_());
		}

		/**
		 * First drops objectiveSupport while keeping its old value for the commitment check.
		 * Defence of a committed zone wins unless it is more than 64 blocks away, is not the
		 * current zone, and an attack assignment exists. Without defence the bot follows its
		 * assignment, or else the nearest reachable zone its team owns. With no zone at all it
		 * patrols around its spawn.
		 */
		private Vec3 objectivePosition(long time) {
			boolean previousSupport = objectiveSupport;
			objectiveSupport = false;
			var zones = Bots.this.warfare.arenaZones();
			if (zones.isEmpty()) {
				objective = null;
				return patrol(slot.initialPosition, time);
			}
			var candidates = Bots.this.objectiveCandidates(slot, zones);
			int current = BotObjectivePolicy.assignmentIndex(zones, objective);
			var assignment = Bots.this.attackAssignment(slot, zones, time);
			// unique is true when the plan assigns the zone the bot already holds, or when both
			// are null.
			boolean unique = assignment == objective;
			int definite = BotObjectivePolicy.committed(candidates, current, slot.team, slot.index, unique, previousSupport);
			boolean defense = definite >= 0 && BotObjectivePolicy.needsDefense(candidates.get(definite), slot.team);
			// A distant zone needing defence does not override an attack assignment.
			if (defense && definite != current && candidates.get(definite).distanceSquared() > 64.0 * 64.0
					&& assignment != null) defense = false;
			if (!defense) {
				// Follow the attack plan, or else fall back to the nearest reachable owned zone.
				if (assignment != null) {
					definite = zones.indexOf(assignment);
					objectiveSupport = Bots.this.attackSupport.contains(slot);
				} else {
					definite = -1;
					double nearest = Double.POSITIVE_INFINITY;
					for (int index = 0; index < zones.size(); index++)
						if (zones.get(index).owner == slot.team && !candidates.get(index).unreachable()
								&& candidates.get(index).distanceSquared() < nearest) {
							definite = index;
							nearest = candidates.get(index).distanceSquared();
						}
				}
			}
			if (definite < 0) {
				objective = null;
				return patrol(slot.initialPosition, time);
			}
			objective = zones.get(definite);
			// The bot patrols its own zone unless that zone needs defence.
			if (objective.owner == slot.team && !defense) return patrol(objective.pos, time);
			if (!objectiveSupport) return capturePosition(objective);
			// Support units stand on a ring outside the zone at angle index * 2.399963 radians and
			// radius r + 8 + (index % 3) * 3. For example, slot 5 stands at r + 14.
			double angle = slot.index * 2.399963;
			double radius = objective.radius + 8.0 + slot.index % 3 * 3;
			return objective.pos.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
		}

		/**
		 * Only for a planned objective walk, while idle and on foot. The zone goes on cooldown for
		 * this slot, the slot leaves the plan, and resetting attackPlanTick forces the next
		 * attackAssignment call to replan.
		 */
		private void failedObjective(long time, boolean lease) {
			if (!lease || target != null || supportAlly != null || assisting || npc.m_20159_() || objective == null) return;
			// Put the objective on cooldown for this slot and force a replan.
			slot.commitment.reject(objective, time);
			objective = null;
			Bots.this.attackAssignments.remove(slot);
			Bots.this.attackSupport.remove(slot);
			Bots.this.attackPlanTick = Long.MIN_VALUE;
		}

		/**
		 * A new point is chosen when there is none, when the anchor is more than 10 blocks from it
		 * (squared 100), or when the bot is within 2 blocks of it horizontally. Points lie 5
		 * blocks from the anchor, and the angle moves 1.7 radians per step.
		 */
		private Vec3 patrol(Vec3 around, long time) {
			if (patrolGoal == null || patrolGoal.m_82557_(around) > 100.0 || npc.m_20182_().m_82546_(patrolGoal).m_165925_() < 4.0) {
			double angle = slot.index * 2.399963 + ++patrolStep * 1.7;
				patrolGoal = around.m_82520_(Math.cos(angle) * 5.0, 0.0, Math.sin(angle) * 5.0);
			}
			return patrolGoal;
		}

		private Vec3 combatPosition(LivingEntity value, long time) {
			Vec3 delta = npc.m_20182_().m_82546_(value.m_20182_());
			double length = delta.m_165924_();
			if (length < 0.01) { delta = new Vec3(1.0, 0.0, 0.0); length = 1.0; }
			// The strafe side flips every 60 ticks, offset by slot index. For example, tick 125
			// and slot 2 give 2 + 2 = 4, which is even, so the side is +1.
			double direction = (time / 60 + slot.index) % 2 == 0 ? 1 : -1;
			double angle = Math.atan2(delta.f_82481_, delta.f_82479_);
			// Try strafing to one side, then the other, on dry footing within two blocks of height.
			for (int step = 0; step < 4; step++) {
				// Steps 0 and 1 try 90 degrees and 90 degrees plus 0.65 radians on the chosen
				// side; steps 2 and 3 try the mirror angles. Each point is 3.5 blocks away.
				double candidateAngle = angle + direction * (Math.PI / 2.0 + step % 2 * 0.65);
				if (step >= 2) candidateAngle = angle - direction * (Math.PI / 2.0 + step % 2 * 0.65);
				Vec3 candidate = dryAt(npc.m_20185_() + Math.cos(candidateAngle) * 3.5,
						npc.m_20189_() + Math.sin(candidateAngle) * 3.5, npc.m_20186_());
				if (candidate != null && Math.abs(candidate.f_82480_ - npc.m_20186_()) <= 2.0) return candidate;
			}
			// If no dry spot within two blocks of height is found, the bot falls back to a
			// perpendicular point with no ground check.
			return npc.m_20182_().m_82520_(-delta.f_82481_ / length * direction * 3.5, 0.0,
					delta.f_82479_ / length * direction * 3.5);
		}

		/** Stable squad capture slot; without a free slot the bot takes a reserve position. */
		private Vec3 capturePosition(Warfare.Zone captureObjective) {
			// Claim a slot not already taken by a teammate capturing the same zone.
			if (captureSlotObjective != captureObjective || captureSlot < 0 && Bots.this.world.m_46467_() >= nextCaptureSlot) {
				nextCaptureSlot = Bots.this.world.m_46467_() + 40;
				int used = 0;
				for (Slot other : Bots.this.slots) if (other != slot && other.team == slot.team
						&& other.npc != null && other.npc.m_6084_() && other.soldierGoal != null
						&& other.soldierGoal.objective == captureObjective && !other.soldierGoal.objectiveSupport
						&& other.soldierGoal.captureSlotObjective == captureObjective && other.soldierGoal.captureSlot >= 0)
					used |= 1 << other.soldierGoal.captureSlot;
				captureSlot = BotSpacing.claim(slot.index, used);
				if (captureSlotObjective != captureObjective) {
					spacingWaypoint = null;
					nextSpacing = 0;
				}
				captureSlotObjective = captureObjective;
			}
			BotSpacing.Offset direction = captureSlot < 0
					? BotSpacing.reserve(slot.index, captureObjective.radius)
					: BotSpacing.capture(captureSlot, captureObjective.radius);
			return captureObjective.pos.m_82520_(direction.x(), 0.0, direction.z());
		}

		/**
		 * Pressure is rebuilt at most every 8 ticks, and again if time goes backwards. Bot ids are
		 * team * 64 + index and player ids start at 128. At most 128 players are checked, and both
		 * loops stop early once the pressure is full.
		 */
		private boolean crowded(long time) {
			if (spacingScan == Long.MIN_VALUE || time < spacingScan || time - spacingScan >= 8) {
				spacingScan = time;
				spacingPressure.reset();
				// Teammates are rescanned at most every eight ticks.
				for (Slot other : Bots.this.slots) {
					if (spacingPressure.full()) break;
					if (other == slot || other.team != slot.team || other.npc == null || !other.npc.m_6084_()
							|| other.npc.m_20159_()) continue;
					spacingPressure.friend(slot.team * 64 + slot.index, slot.team * 64 + other.index,
							npc.m_20185_() - other.npc.m_20185_(), npc.m_20186_() - other.npc.m_20186_(),
							npc.m_20189_() - other.npc.m_20189_());
				}
				int checkedPlayers = 0;
				for (ServerPlayer player : Bots.this.world.m_6907_()) {
					if (checkedPlayers++ >= 128 || spacingPressure.full()) break;
					if (!player.m_6084_() || Bots.this.warfare.combatTeam(player) != slot.team) continue;
					int id = 128 + Math.floorMod(player.m_19879_(), 1_000_000);
					spacingPressure.friend(slot.team * 64 + slot.index, id, npc.m_20185_() - player.m_20185_(),
							npc.m_20186_() - player.m_20186_(), npc.m_20189_() - player.m_20189_());
				}
			}
			return spacingPressure.crowded();
		}

		/**
		 * Returns either the desired goal or a nearby free spot when teammates crowd this bot. A
		 * new waypoint is planned only every 40 + index % 8 ticks, and the last one is reused in
		 * between. travel detects a swapped waypoint by reference inequality, so the desired
		 * object must be returned unchanged when no waypoint is used.
		 */
		private Vec3 spacingPosition(Vec3 desired, long time) {
			if (!BotSpacing.allowed(Bots.this.warfare.paused(), npc.m_20069_(), npc.m_20159_(), detour.active(), npc.f_19862_)
					|| !crowded(time)) {
				spacingWaypoint = null;
				return desired;
			}
			if (time < nextSpacing) return spacingWaypoint == null ? desired : spacingWaypoint;
			nextSpacing = time + 40 + slot.index % 8;
			// A failed seed keeps the original goal until the next planning time.
			spacingWaypoint = null;
			Vec3 step = desired.m_82546_(npc.m_20182_());
			double length = step.m_165924_();
			// The waypoint looks at most 6 blocks toward the goal before the pressure offset is
			// added.
			Vec3 waypoint = length > 6.0
					? npc.m_20182_().m_82520_(step.f_82479_ / length * 6.0, 0.0, step.f_82481_ / length * 6.0)
					: desired;
			double sampleX = waypoint.f_82479_ + spacingPressure.x();
			double sampleZ = waypoint.f_82481_ + spacingPressure.z();
			if (objective != null && !objectiveSupport && npc.m_20182_().m_82557_(objective.pos) <= objective.radius * objective.radius) {
				// Inside the zone, keep the spacing point within 80% of its radius.
				double dx = sampleX - objective.pos.f_82479_, dz = sampleZ - objective.pos.f_82481_;
				double maximum = objective.radius * 0.8;
				double distance = Math.hypot(dx, dz);
				if (distance > maximum) {
					sampleX = objective.pos.f_82479_ + dx / distance * maximum;
					sampleZ = objective.pos.f_82481_ + dz / distance * maximum;
				}
			}
			Vec3 seed = dryAt(sampleX, sampleZ, npc.m_20186_());
			// A seed is rejected when it differs from the bot's y by more than 1.25, is not
			// loaded, or fails the world's m_45756_ check for the bot's bounding box moved onto
			// it.
			if (seed == null || Math.abs(seed.f_82480_ - npc.m_20186_()) > 1.25 || !Bots.this.world.m_46805_(BlockPos.m_274446_(seed))
					|| !Bots.this.world.m_45756_(npc, npc.m_20191_().m_82383_(seed.m_82546_(npc.m_20182_())))) return desired;
			// Radius squared times 0.81 keeps the seed within 0.9 of the radius while the bot is
			// inside the zone.
			if (objective != null && !objectiveSupport && npc.m_20182_().m_82557_(objective.pos) <= objective.radius * objective.radius
					&& seed.m_82557_(objective.pos) > objective.radius * objective.radius * 0.81) return desired;
			spacingWaypoint = seed;
			return seed;
		}

		/**
		 * The bot is on point within 80% of the radius. BotCombatPolicy.mayHold also uses whether
		 * the zone is enemy-owned and whether enemy bots or players are in it.
		 */
		private boolean holdingObjective() {
			if (objective == null || assisting || objectiveSupport || npc.m_20069_() || npc.f_19862_) return false;
			boolean onPoint = npc.m_20182_().m_82557_(objective.pos)
					<= Math.pow(objective.radius * 0.8, 2.0);
			return BotCombatPolicy.mayHold(onPoint, objective.owner != slot.team,
					onPoint && Bots.this.captureOccupancy(objective).count(1 - slot.team) > 0);
		}

		private void travel(Vec3 desired, long time) {
			travel(desired, time, false);
		}

		/**
		 * Steers toward desired for one tick. The order matters: first the spacing swap and
		 * crossing goal, then stall detection, route and checkpoint updates, detour progress,
		 * arrival, and route-stall redeploy. A new path is searched only when escaping or when
		 * navigation is done or stuck, then throttled by nextPath and the per-tick work budget. A
		 * stall marks the slot for redeploy, which tick handles by retiring and respawning the
		 * bot.
		 */
		private void travel(Vec3 desired, long time, boolean plannedObjective) {
			PathNavigation navigation = npc.m_21573_();
			VehicleAwareNavigation ground = (VehicleAwareNavigation) navigation;

			// Spacing may swap in a nearby waypoint; keep the original goal to fall back to.
			Vec3 original = desired;
			desired = spacingPosition(desired, time);
			boolean protectedSpacing = desired != original;
			// A water crossing may redirect the goal to its landing point.
			Vec3 travelTarget = ground.crossingGoal(desired);
			if (npc.m_20069_()) {
				detour.clear();
				detourPoint = null;
				bridgeExit = null;
			}
			// committed is true while holding the objective, and when planned only once within 1
			// block of it. It is passed to the stall tracker together with the horizontal squared
			// distance and the height difference to the target.
			boolean committed = BotStallTracker.travelling(!protectedSpacing && holdingObjective()
					&& (!plannedObjective || npc.m_20182_().m_82546_(travelTarget).m_165925_() < 1.0),
					npc.m_20182_().m_82546_(travelTarget).m_165925_(), npc.m_20186_() - travelTarget.f_82480_);
			if (stall.sample(time, npc.m_20185_(), npc.m_20189_(), committed)) {
				failedObjective(time, plannedObjective);
				slot.redeploy = true;
				navigation.m_26573_();
				return;
			}
			// In water the navigation may use water. On land it is switched back off only once the
			// current path is done.
			if (npc.m_20069_()) ground.waterAllowed(true);
			else if (navigation.m_26571_()) ground.waterAllowed(false);
			// Because && binds tighter than ||, the route resets when there is no goal, or when
			// the goal moved more than 12 blocks and no detour is active.
			if (routeGoal == null || routeGoal.m_82557_(travelTarget) > 12.0 * 12.0 && !detour.active()) {
				routeGoal = travelTarget;
				destination = null;
				navigation.m_26573_();
				nextPath = time;
				stuck = 0;
				escapeAttempts = 0;
				detour.clear();
				detourPoint = null;
				bridgeExit = null;
			}
			// Track progress toward the current route goal.
			routeMemory.goal(travelTarget.f_82479_, travelTarget.f_82481_, time);
			if (time - checkpointTick >= 20) {
				// Each 20-tick checkpoint with less than 0.6 blocks of movement adds one to stuck.
				// Any larger move resets it.
				if (npc.m_20182_().m_82557_(checkpoint) < 0.6 * 0.6) stuck = Math.min(stuck + 1, 8);
				else stuck = 0;
				routeMemory.sample(npc.m_20185_(), npc.m_20189_(), time);
				checkpoint = npc.m_20182_();
				checkpointTick = time;
				if (!routeMemory.stalled(time) && stuck == 0) escapeAttempts = 0;
			}
			if (detour.active()) {
				detour.sample(npc.m_20182_().m_82557_(detourPoint), time);
				if (npc.m_20182_().m_82546_(detourPoint).m_165925_() < 1.0 && Math.abs(npc.m_20186_() - detourPoint.f_82480_) <= 1.25) {
					if (bridgeExit != null) {
						// Reached the bridge entry: head for its exit next.
						detourPoint = bridgeExit;
						bridgeExit = null;
						detour.begin(time);
						navigation.m_26573_();
						nextPath = time;
					} else {
						detour.clear();
						detourPoint = null;
						navigation.m_26573_();
						nextPath = time;
					}
				} else if (detour.stalled(time)) {
					// Detour stalled: reject the detour point and the current spot, and delay the next bridge search.
					routeMemory.reject(detourPoint.f_82479_, detourPoint.f_82481_, time);
					routeMemory.reject(npc.m_20185_(), npc.m_20189_(), time);
					detour.clear();
					detourPoint = null;
					bridgeExit = null;
					nextBridgeSearch = time + 200;
					navigation.m_26573_();
					nextPath = time;
					}
			}

			double distance = npc.m_20182_().m_82557_(travelTarget);
					// Arrival radii are 0.75 blocks for a spacing waypoint, 1 block for a capture
					// objective, and 2 blocks (squared 4) otherwise, with the height within 2.
					// Holding the objective also counts as arrival.
					if (!detour.active() && (!protectedSpacing && holdingObjective()
						&& (!plannedObjective || npc.m_20182_().m_82546_(travelTarget).m_165925_() < 1.0)
						|| npc.m_20182_().m_82546_(travelTarget).m_165925_() < (protectedSpacing ? 0.75 * 0.75 : objective != null && !objectiveSupport ? 1.0 : 4.0)
						&& Math.abs(npc.m_20186_() - travelTarget.f_82480_) <= 2.0)) {
				stall.route(time, false);
				navigation.m_26573_();
				npc.m_6858_(false);
				destination = null;
				stuck = 0;
				escapeAttempts = 0;
				return;
			}
			if (stall.route(time, committed && routeMemory.stalled(time))) {
				failedObjective(time, plannedObjective);
				slot.redeploy = true;
				navigation.m_26573_();
				return;
			}
			boolean escaping = stuck >= 2 || !detour.active() && routeMemory.stalled(time);
			// distance is squared, so sprinting needs more than 8 blocks to go.
			boolean sprint = distance > 8.0 * 8.0 && !escaping && !npc.m_20069_();
			npc.m_6858_(sprint);
			double speed = (sprint ? 1.15 : 1.0) * BotMedical.mobility((SoldierEntity) npc);
			navigation.m_26517_(speed);
			// An active path is left alone unless escaping.
			if (!escaping && !navigation.m_26571_() && !navigation.m_26577_()) return;
			if (time < nextPath || !BotWorkBudget.claim(Bots.this.world, npc.m_20148_())) return;
			// Path searches are staggered across slots.
			nextPath = time + (npc.m_20069_() ? 10 : 20) + slot.index % 5;
			if (escaping) {
				routeMemory.reject(npc.m_20185_(), npc.m_20189_(), time);
				navigation.m_26573_();
				escapeAttempts++;
				if (npc.f_19862_) npc.m_21569_().m_24901_();
			}
			// Periodically look for a dry crossing over water on the way.
			if (!npc.m_20069_() && !detour.active() && time >= nextBridgeSearch) {
				nextBridgeSearch = time + 100 + slot.index % 20;
				findBridge(travelTarget, time);
			}
			Vec3 until = detour.active() ? detourPoint : travelTarget;
			Vec3 offset = until.m_82546_(npc.m_20182_());
			double offsetLength = offset.m_165924_();
			// Path searches aim at most 64 blocks ahead. For example, a goal 100 blocks east is
			// searched toward a point 64 blocks east, and that point is retried if the full search
			// fails.
			Vec3 pathGoal = offsetLength > 64.0
					? npc.m_20182_().m_82520_(offset.f_82479_ / offsetLength * 64.0, 0.0, offset.f_82481_ / offsetLength * 64.0)
					: until;
			destination = npc.m_20069_() ? until : walkable(until);
			BlockPos navigationGoal = navigationTarget(destination == null ? until : destination);
			// Widen the search while escaping.
			ground.recoverySearch(escaping);
			Path path = navigation.m_7864_(navigationGoal, 0);
			if (protectedSpacing && !BotSpacing.accept(true, true, safePath(path), path != null && path.m_77403_())) {
				// An unusable spacing path falls back to the original goal.
				spacingWaypoint = null;
				travelTarget = original;
				until = original;
				offset = until.m_82546_(npc.m_20182_());
				offsetLength = offset.m_165924_();
				pathGoal = offsetLength > 64.0
						? npc.m_20182_().m_82520_(offset.f_82479_ / offsetLength * 64.0, 0.0, offset.f_82481_ / offsetLength * 64.0)
						: until;
				destination = walkable(until);
				navigationGoal = navigationTarget(destination == null ? until : destination);
				// The fallback search runs only if the work budget still allows it.
				path = BotWorkBudget.remaining(Bots.this.world, npc.m_20148_()) > 0 ? navigation.m_7864_(navigationGoal, 0) : null;
			}
			if (!safePath(path)) {
				Vec3 severed = npc.m_20069_() ? pathGoal : walkable(pathGoal);
				BlockPos retryGoal = severed == null ? null : navigationTarget(severed);
				if (retryGoal != null && !retryGoal.equals(navigationGoal)) {
					destination = severed;
					path = navigation.m_7864_(retryGoal, 0);
				}
			}
			if (!safePath(path)) path = null;
			// A water path must end at least 1 block closer horizontally. For example, the bot is
			// 10 blocks away and the end node is 9.5 away: 9.5 + 1 is not below 10, so the path is
			// dropped.
			if (npc.m_20069_() && path != null && path.m_77395_() != null) {
				Node next = path.m_77395_();
				double progress = Math.hypot(next.f_77271_ + 0.5 - travelTarget.f_82479_, next.f_77273_ + 0.5 - travelTarget.f_82481_)
						+ 1.0;
				if (progress >= npc.m_20182_().m_82546_(travelTarget).m_165924_()) path = null;
			}
			double score = routeScore(path, until, time);
			// endpointProgress means the end node is more than 2 blocks closer to the goal than
			// the bot is.
			boolean endpointProgress = path != null && path.m_77395_() != null
					&& Vec3.m_82539_(path.m_77395_().m_77288_()).m_82554_(until) + 2.0 < npc.m_20182_().m_82554_(until);
			// A detour is not needed only when all of these hold: the bot is not escaping, it is
			// detouring or its route is not stalled, and there is a scored path that is reachable
			// or makes endpoint progress.
			boolean needDetour = !escaping && (detour.active() || !routeMemory.stalled(time))
					&& path != null && score != Double.MAX_VALUE && (path.m_77403_() || endpointProgress)
					? false : true;
			boolean foundDetour = false;
			if (needDetour && !npc.m_20069_()) {
				double objectiveAngle = Math.atan2(offset.f_82481_, offset.f_82479_);
				double side = slot.index % 2 == 0 ? 1.0 : -1.0;
				// Up to two alternative points are tried, cycling through the 56 BotLandDetour
				// candidates. Each needs a reachable path, and both tries run only while more than
				// one unit of work budget remains.
				for (int attempt = 0; attempt < 2 && BotWorkBudget.remaining(Bots.this.world, npc.m_20148_()) > 1; attempt++) {
					BotLandDetour.Offset candidate = BotLandDetour.candidate(nextAlternative, (int) side, objectiveAngle);
					nextAlternative = (nextAlternative + 1) % 56;
					Vec3 fallback = walkable(npc.m_20182_().m_82520_(candidate.x(), 0.0, candidate.z()));
					if (fallback == null) continue;
					Path alternative = navigation.m_7864_(navigationTarget(fallback), 0);
					if (safePath(alternative) && alternative.m_77403_()) {
						double alternativeScore = routeScore(alternative, until, time);
						if (alternativeScore < Double.MAX_VALUE && (path == null || escaping || alternativeScore < score)) {
							path = alternative;
							score = alternativeScore;
							destination = fallback;
							foundDetour = true;
						}
					}
				}
			}
			// No usable land route: allow water if that path gets closer to the goal.
			if (!npc.m_20069_() && !foundDetour && (path == null || score == Double.MAX_VALUE || escaping && escapeAttempts >= 2)
					&& !detour.active()) {
				ground.waterAllowed(true);
				Path overWater = navigation.m_7864_(navigationTarget(until), 0);
				if ((!safePath(overWater) || !overWater.m_77403_()) && !navigationTarget(pathGoal).equals(navigationTarget(until))) {
					Path water = navigation.m_7864_(navigationTarget(pathGoal), 0);
					if (safePath(water) && routeScore(water, travelTarget, time) < routeScore(overWater, travelTarget, time))
						overWater = water;
				}
				// The water path is taken only if its end is more than 2 blocks closer to the
				// goal. Otherwise water is switched off again.
				if (safePath(overWater) && routeScore(overWater, travelTarget, time) < Double.MAX_VALUE
						&& overWater.m_77395_() != null && Vec3.m_82539_(new BlockPos(overWater.m_77395_().f_77271_, overWater.m_77395_().f_77272_, overWater.m_77395_().f_77273_)).m_82554_(travelTarget) + 2.0 < npc.m_20182_().m_82554_(travelTarget)) {
					path = overWater;
					score = routeScore(overWater, travelTarget, time);
					foundDetour = false;
				} else if (!npc.m_20069_()) {
					ground.waterAllowed(false);
				}
			}
			if (path != null && score < Double.MAX_VALUE) {
				// A new land detour records its path end as detourPoint and starts the detour
				// timer.
				if (foundDetour && !detour.active()) {
					var detourPath = path.m_77395_();
					detourPoint = Vec3.m_82539_(new BlockPos(detourPath.f_77271_, detourPath.f_77272_, detourPath.f_77273_));
					detour.begin(time);
				}
					navigation.m_26536_(path, speed);
				} else {
					// With no path, the bot stops and backs off for at least 40 + index % 20
					// ticks.
					navigation.m_26573_();
					npc.m_6858_(false);
					escapeAttempts = Math.min(escapeAttempts + 1, 8);
					nextPath = Math.max(nextPath, time + 40 + slot.index % 20);
				}
		}

		/**
		 * Lower is better, and Double.MAX_VALUE means unusable. For example, an end 10 blocks from
		 * the goal with a 20-node reachable path and no penalty scores 80 + 8 = 88. The same path
		 * unreachable scores 113.
		 */
		private double routeScore(Path path, Vec3 finalGoal, long time) {
			if (path == null || path.m_77395_() == null) return Double.MAX_VALUE;
			var node = path.m_77395_();
			var waypoint = Vec3.m_82539_(new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_));
			// An end node right next to the bot or in a rejected area is worthless.
						if (waypoint.m_82557_(npc.m_20182_()) < (spacingWaypoint == null ? 4.0 : 0.5 * 0.5)
								|| routeMemory.rejected(waypoint.f_82479_, waypoint.f_82481_, time)) return Double.MAX_VALUE;
				return waypoint.m_82554_(finalGoal) * 8.0 + path.m_77398_() * 0.4
					+ routeMemory.penalty(waypoint.f_82479_, waypoint.f_82481_, time) + (path.m_77403_() ? 0 : 25);
		}

		/**
		 * With water allowed, the path must also pass crossingPath. WATER nodes are accepted, and
		 * drops of more than two blocks are allowed only where either node is WATER.
		 */
		private boolean safePath(Path path) {
			if (!((VehicleAwareNavigation) npc.m_21573_()).waterAllowed()) return Bots.safeNavigationPath(path);
			if (path == null || path.m_77398_() < 2 || !((VehicleAwareNavigation) npc.m_21573_()).crossingPath(path)) return false;
			for (int index = 0; index < path.m_77398_(); index++) {
				var node = path.m_77375_(index);
				if (node.f_77282_ != BlockPathTypes.WATER && node.f_77282_ != BlockPathTypes.WATER_BORDER
						&& node.f_77282_ != BlockPathTypes.WALKABLE && node.f_77282_ != BlockPathTypes.OPEN
						&& node.f_77282_ != BlockPathTypes.WALKABLE_DOOR && node.f_77282_ != BlockPathTypes.DOOR_OPEN
						&& node.f_77282_ != BlockPathTypes.RAIL) return false;
				if (index > 0 && path.m_77375_(index - 1).f_77272_ - node.f_77272_ > 2
						&& node.f_77282_ != BlockPathTypes.WATER && path.m_77375_(index - 1).f_77282_ != BlockPathTypes.WATER) return false;
			}
			return true;
		}

		/** Finds a water span ahead and a dry strip beside it to cross, then starts a detour over it. */
		private void findBridge(Vec3 finalGoal, long time) {
			var origin = npc.m_20182_();
			Vec3 toGoal = finalGoal.m_82546_(origin);
			double objectiveDistance = toGoal.m_165924_();
			// Goals closer than 12 blocks are not searched.
			if (objectiveDistance < 12.0) return;
			double directionX = toGoal.f_82479_ / objectiveDistance;
			double directionZ = toGoal.f_82481_ / objectiveDistance;
			BotBridgeSpan.Span span = BotBridgeSpan.find(objectiveDistance,
					distance -> dryAt(origin.f_82479_ + directionX * distance,
							origin.f_82481_ + directionZ * distance, origin.f_82480_) != null,
					distance -> waterAt(origin.f_82479_ + directionX * distance,
							origin.f_82481_ + directionZ * distance, origin.f_82480_));
			if (span == null) return;
			int firstWater = span.entry();
			int firstDry = span.exit();
			Vec3 entry = null;
			Vec3 returnPoint = null;
			double bestCost = Double.MAX_VALUE;
			double preferredSide = slot.index % 2 == 0 ? 1.0 : -1.0;
			// Parallel strips are tried 8 to 160 blocks to the side, preferred side first. For
			// example, with water starting at 20 and dry ground at 30, entry is at 14, return at
			// 36, and every other block from 16 to 34 along the strip must stand dry. The cheapest
			// total of the three legs wins.
			for (int lateral = 8; lateral <= 160; lateral += 8) {
				for (int sideIndex = 0; sideIndex < 2; sideIndex++) {
					double side = preferredSide * (sideIndex == 0 ? lateral : -lateral);
					double perpendicularX = -directionZ * side;
					double perpendicularZ = directionX * side;
						Vec3 candidateEntry = dryAt(origin.f_82479_ + directionX * Math.max(0, firstWater - 6) + perpendicularX,
								origin.f_82481_ + directionZ * Math.max(0, firstWater - 6) + perpendicularZ, origin.f_82480_);
						Vec3 candidateReturn = dryAt(origin.f_82479_ + directionX * (firstDry + 6) + perpendicularX,
								origin.f_82481_ + directionZ * (firstDry + 6) + perpendicularZ, origin.f_82480_);
						if (candidateEntry == null || candidateReturn == null) continue;
						boolean clearanceRun = true;
						for (int anchor = Math.max(0, firstWater - 4); anchor <= firstDry + 4; anchor += 2) {
							if (dryAt(origin.f_82479_ + directionX * anchor + perpendicularX,
									origin.f_82481_ + directionZ * anchor + perpendicularZ, origin.f_82480_) == null) {
								clearanceRun = false;
								break;
							}
						}
						if (!clearanceRun) continue;
						double cost = origin.m_82554_(candidateEntry) + candidateEntry.m_82554_(candidateReturn) + candidateReturn.m_82554_(finalGoal);
						if (cost < bestCost) { bestCost = cost; entry = candidateEntry; returnPoint = candidateReturn; }
				}
			}
			if (entry != null) {
				detourPoint = entry;
				bridgeExit = returnPoint;
				detour.begin(time);
			}
		}

		/** Nearest safe standing spot in the column, up to six blocks above or below the anchor. */
		private Vec3 dryAt(double x, double z, double anchorY) {
			BlockPos column = BlockPos.m_274561_(x, anchorY, z);
			if (!Bots.this.world.m_46805_(column)) return null;
			// Searches dy 0, then +1 and -1, then +2 and -2, up to 6, and returns the first
			// position safeFeet accepts, so upward wins over downward at equal distance.
			for (int dy = 0; dy <= 6; dy++) {
				for (int direction = 0; direction < (dy == 0 ? 1 : 2); direction++) {
					BlockPos position = column.m_7918_(0, dy * (direction == 0 ? 1 : -1), 0);
					if (!Bots.this.safeFeet(position)) continue;
					VoxelShape shape = Bots.this.world.m_8055_(position.m_7495_()).m_60812_(Bots.this.world, position.m_7495_());
					return new Vec3(position.m_123341_() + 0.5, position.m_123342_() - 1 + shape.m_83297_(Direction.Axis.Y),
							position.m_123343_() + 0.5);
				}
			}
			return null;
		}

		/** Whether the column holds water from six blocks below to one block above the anchor. */
		private boolean waterAt(double x, double z, double anchorY) {
			BlockPos column = BlockPos.m_274561_(x, anchorY, z);
			if (!Bots.this.world.m_46805_(column)) return false;
			// Returns true as soon as any of the eight positions from -6 to +1 has fluid in
			// FluidTags.f_13131_.
			for (int dy = -6; dy <= 1; dy++)
				if (Bots.this.world.m_6425_(column.m_7918_(0, dy, 0)).m_205070_(FluidTags.f_13131_)) return true;
			return false;
		}

		/**
		 * Looks for teammates, bots or players, whose box inflated by 0.2 is crossed by the
		 * segment from the eye to the aim point. The search box is the bot's box stretched along
		 * that segment and grown by 1.
		 */
		private boolean clearShot(Vec3 destination) {
			Vec3 eye = npc.m_146892_();
			var allies = Bots.this.world.m_6443_(LivingEntity.class, npc.m_20191_()
					.m_82369_(destination.m_82546_(eye)).m_82400_(1.0),
					entity -> entity != npc && entity.m_6084_() && Bots.this.warfare.combatTeam(entity) == slot.team);
			for (LivingEntity ally : allies) if (ally.m_20191_().m_82400_(0.2).m_82371_(eye, destination).isPresent()) return false;
			return true;
		}
	}
}
