package dev.warfare;

import com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.sound.SoundManager;
import dev.warfare.drone.DroneEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("warfare")
public final class Warfare {
	public Database db;
	private MinecraftServer server;
	private final MatchChallengeTime challengeTime = new MatchChallengeTime();
	private final CombatFeedback combat = new CombatFeedback(this);
	private final Bots bots = new Bots(this);
	final Respawns respawns = new Respawns(this);
	private final VehicleSpawns vehicles = new VehicleSpawns();
	public final Mortars mortars = new Mortars();
	private final LiveWorldCycle worldCycle = new LiveWorldCycle(this);
	private boolean backupQueued, matchPrepared, nextRoundQueued;
	private final BattlefieldEditor mapEditor = new BattlefieldEditor(this);
	private final Set<UUID> pendingDeployment = new LinkedHashSet<>();
	private int pendingBotCheck, webTicks;
	private long botCheckTick;
	private final Map<UUID, Integer> teams = new HashMap<>();
	private final Set<UUID> playing = new HashSet<>();
	private SquadRegistry squadRegistry;
	private final Map<UUID, Map<UUID, Long>> damage = new HashMap<>();
	private final List<Zone> zones = new ArrayList<>();
	private final Vec3[] spawns = new Vec3[2];
	private long serverRestartAt;
	private long endTime;
	private int ticks;
	private final int[] score = new int[2];
	private final MatchScores matchScores = new MatchScores();
	private long scoreRowsTick = Long.MIN_VALUE;
	private List<Network.ScoreRow> cachedScoreRows = List.of();
	private Map<UUID, ScoreboardCohorts.Member> cachedScoreCohorts = Map.of();
	private int cachedScoreBots = -1;

	static final class Zone {
		String name;
		Vec3 pos;
		double radius = 12;
		boolean scores = true;
		int progress, owner = -1, russia, ukraine;

		Zone(String name, Vec3 pos) {
			this.name = name;
			this.pos = pos;
		}
	}

	private void drops(LivingDropsEvent event) {
		// Combatants drop nothing, so kits are never left on the battlefield.
		if (bots.team(event.getEntity()) >= 0 || event.getEntity() instanceof ServerPlayer player && playing.contains(player.m_20148_()))
			event.setCanceled(true);
	}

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

	public int combatTeam(LivingEntity entity) {
		// Players count as combatants only while deployed; bots get their team from Bots. -1 means
		// not in combat.
		return entity instanceof ServerPlayer player ? deployed(player)
			? teams.getOrDefault(player.m_20148_(), -1) : -1 : bots.team(entity);
	}

	private void entityJoin(EntityJoinLevelEvent event) {
		// Tagged bot entities that Bots does not know are refused on join, so stray bots saved in
		// the world do not come back.
		if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living
			&& living.m_19880_().contains("warfare_bot") && bots.team(living) < 0)
			event.setCanceled(true);
	}

	private void npcInteract(PlayerInteractEvent.EntityInteract event) {
		if (event.getTarget().m_19880_().contains("warfare_bot")) event.setCanceled(true);
	}

	private void hurt(LivingHurtEvent event) {
		// Lobby players are left alone for this damage type before any other protection check
		// runs.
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
			// Friendly fire, and any hit where exactly one side is on a team, is cancelled; only
			// hits between two different teams go through, and hits where neither side has a team
			// are left alone.
			if ((team >= 0 || attackerTeam >= 0) && (team < 0 || attackerTeam < 0 || team == attackerTeam)) {
				event.setCanceled(true);
				return;
			}
			if (team >= 0 && attackerTeam >= 0) {
				respawns.combat(event.getEntity());
				respawns.combat(attacker);
				if (event.getAmount() > 0) bots.underAttack(event.getEntity());
			}
			// Bullet hits are left out of the assist map here; they are recorded through
			// confirmDamage instead, which keys bots by their score id.
			if (team >= 0 && attacker instanceof ServerPlayer
				&& !(event.getSource().m_7640_() instanceof EntityKineticBullet))
				damage.computeIfAbsent(event.getEntity().m_20148_(), ignored -> new HashMap<>())
					.put(attacker.m_20148_(), System.currentTimeMillis());
		}
	}

	void confirmDamage(LivingEntity target, LivingEntity attacker) {
		if (attacker instanceof ServerPlayer attackingPlayer && combatTeam(attacker) >= 0
			&& combatTeam(target) >= 0 && combatTeam(attacker) != combatTeam(target))
			challengeTime.activity(attackingPlayer.m_20148_(), server.m_129921_());
		if (combatTeam(target) >= 0 && combatTeam(attacker) >= 0 && combatTeam(target) != combatTeam(attacker)) {
			respawns.combat(target);
			respawns.combat(attacker);
			bots.underAttack(target);
		}
		// The attacker is keyed by scoreIdentity so bot assists match the ids that matchScores and
		// bots.scoreTeam use; keying by the entity UUID would never match a bot's score row.
		if (combatTeam(target) >= 0 && combatTeam(attacker) >= 0 && combatTeam(target) != combatTeam(attacker))
			damage.computeIfAbsent(target.m_20148_(), ignored -> new HashMap<>()).put(scoreIdentity(attacker), System.currentTimeMillis());
	}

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
		// Killer team is -1 for non-living sources such as environmental damage, so no kill score
		// is awarded.
		int killerTeam = direct instanceof LivingEntity killer ? combatTeam(killer) : -1;
		boolean headshot = combat.death(dead, direct instanceof LivingEntity credited ? credited : null,
			event.getSource().m_7640_(), event.getSource().m_7640_() instanceof DroneEntity ? "Attack Drone"
				: event.getSource().m_7640_() != null && event.getSource().m_7640_().getPersistentData().m_128471_("WarfareDronePayload") ? "Bomber Drone"
				: event.getSource().m_7640_() instanceof MortarShellEntity ? "Mortar"
				: event.getSource().m_19385_());
		if (killerTeam >= 0 && killerTeam != victimTeam) {
			score[killerTeam]++;
			matchScores.add(scoreIdentity((LivingEntity) direct), "kills");
			if (direct instanceof ServerPlayer killer) {
				// Gun challenge credit passes the killer == dead flag, so how self-kills are
				// treated is up to GunKillCredit.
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
		// The victim's hit map is removed rather than read so a later death starts with no stale
		// attackers.
		Map<UUID, Long> hits = damage.remove(dead.m_20148_());
		Set<UUID> fieldAssists = ClassEquipment.assists(dead.m_20148_(), dead.m_9236_().m_46467_());
		if (!fieldAssists.isEmpty()) {
			// Field assists get the current time, so they always pass the 15 second window below.
			if (hits == null) hits = new HashMap<>();
			for (UUID helper : fieldAssists) hits.put(helper, System.currentTimeMillis());
		}
		if (hits != null) {
			for (Map.Entry<UUID, Long> hit : hits.entrySet()) {
				// Team lookup falls back to bots.scoreTeam when the id is not a player; the result
				// is -1 when neither knows it, and such entries are skipped.
				int attackerTeam = teams.getOrDefault(hit.getKey(), bots.scoreTeam(hit.getKey()));
				// The killer is compared by score identity so a bot that made the kill is not also
				// credited with an assist.
				if (!hit.getKey().equals(direct instanceof LivingEntity killerEntity ? scoreIdentity(killerEntity) : killerId)
					&& (playing.contains(hit.getKey()) || bots.scoreTeam(hit.getKey()) >= 0)
					&& attackerTeam >= 0 && attackerTeam != victimTeam
					&& System.currentTimeMillis() - hit.getValue() < 15_000) {
					matchScores.add(hit.getKey(), "assists");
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

	List<LivingEntity> spawnCombatants() {
		List<LivingEntity> result = new ArrayList<>(bots.living());
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (deployed(player) && player.m_6084_() && player.m_9236_() == server.m_129783_())
				result.add(player);
		}
		return result;
	}

	private void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || server == null) return;
		if (serverRestartAt != 0) {
			// While a restart is pending, every other part of the tick is skipped until the
			// deadline, given in nanoTime, has passed.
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
			// Iterates a copy because each id is removed from the set inside the loop.
			for (UUID playerId : new ArrayList<>(pendingDeployment)) {
				pendingDeployment.remove(playerId);
				ServerPlayer player = server.m_6846_().m_11259_(playerId);
				if (player != null) play(player);
			}
			if (nextRoundQueued && matchPrepared) {
				nextRoundQueued = false;
				if (!active()) {
					// 4096 is the squared distance, so the spawns must be at least 64 blocks
					// apart, as the message says.
					if (spawns[0] != null && spawns[1] != null && !zones.isEmpty() && spawns[0].m_82557_(spawns[1]) >= 4096.0)
						startMatch();
					else {
						matchPrepared = false;
						server.m_6846_().m_240416_(Messages.warning("Next match stopped: arena needs two spawns 64 blocks apart and a capture zone."), false);
					}
				}
			} else if (nextRoundQueued && active()) nextRoundQueued = false;
			if (pendingBotCheck > 0) {
				// The count is cleared before testBots runs, so a request made during that call is
				// kept for the next tick.
				int count = pendingBotCheck;
				pendingBotCheck = 0;
				testBots(server.m_129893_(), count);
			}
		}
		if (backupQueued) saveBackup();
		if (!worldCycle.busy()) ClassEquipment.tick(server, server.m_129783_().m_46467_());
		// While the world cycle is busy only web state and syncs run, every 20 ticks; match logic,
		// scoring and the timer are skipped.
		if (worldCycle.busy()) {
			if (++webTicks % 20 == 0) {
				publishAdmin();
				publishVotes();
				for (ServerPlayer player : server.m_6846_().m_11314_()) Network.sync(player, false);
			}
			return;
		}
		if (++webTicks % 20 == 0) {
			tickChallengeTime();
			vehicles.tick();
			mortars.tick();
			publishAdmin();
			if (endTime == 0)
				for (ServerPlayer player : server.m_6846_().m_11314_())
					Network.sync(player, false);
		}
		// endTime of 0 means no match is running, so nothing below applies.
		if (endTime == 0) return;
		// While paused, bots still tick and players are synced, but the match timer is not checked
		// and zones are not scored.
		if (paused()) {
			bots.tick();
			if (++ticks % 20 == 0) for (ServerPlayer player : server.m_6846_().m_11314_()) Network.sync(player, false);
			return;
		}
		if (System.currentTimeMillis() >= endTime) {
			finish();
			return;
		}
		if (botCheckTick != 0) server.m_129783_().m_8886_();
		combat.prune(server.m_129783_().m_46467_());
		bots.tick();
		if (botCheckTick != 0 && server.m_129783_().m_46467_() >= botCheckTick) {
			System.getLogger("Warfare").log(System.Logger.Level.INFO, bots.diagnostics());
			botCheckTick = 0;
			// After a bot check with no real players, the match ends at once.
			if (playing.isEmpty()) { finish(false); return; }
		}
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			// Waiting players are pinned to their team spawn, teleported only when more than one
			// block away (squared distance 1), and have their velocity zeroed each tick.
			if (respawns.waiting(player) && player.m_6084_()) {
				player.m_9213_(player);
				Vec3 spawn = spawns[team(player)];
				if (player.m_9236_() != server.m_129783_() || player.m_20182_().m_82557_(spawn) > 1.0)
					player.m_8999_(server.m_129783_(), spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0, 60);
				player.m_20256_(Vec3.f_82478_);
			}
		}
		// Everything below runs once per 20 ticks, which is one second at the normal tick rate.
		if (++ticks % 20 != 0) return;
		respawns.prune(server.m_129783_().m_46467_());
		for (Zone zone : arenaZones()) {
			List<ServerPlayer> contents = server.m_6846_().m_11314_().stream().filter(player -> deployed(player) && player.m_6084_()
				&& player.m_9236_() == server.m_129783_()
				&& player.m_20182_().m_82557_(zone.pos) <= zone.radius * zone.radius).toList();
			// Players in the zone are split by team: team 0 counts as russia and everyone else as
			// ukraine. Bots are added by bots.team.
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
			// Ownership changes only when progress reaches a full ±30 for a team other than the
			// current owner, so rewards go out once per capture.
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
			// Each owned zone adds score every second, as set by EmplacementPolicy; non-scoring
			// zones can still be owned.
			if (zone.owner != -1) score[zone.owner] += EmplacementPolicy.teamScore(zone.scores, zone.owner);
		}
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (playing.contains(player.m_20148_())) {
				// Playing players have food pinned to 20 and saturation to 5, so hunger never
				// affects combat.
				player.m_36324_().m_38705_(20);
				player.m_36324_().m_38717_(5);
			}
			Network.sync(player, false);
		}
		// Old hits are pruned so the damage map stays bounded; empty inner maps are kept.
		damage.values().forEach(hits -> hits.entrySet().removeIf(entry -> System.currentTimeMillis() - entry.getValue() > 15_000));
	}

	private UUID scoreIdentity(LivingEntity entity) {
		return bots.team(entity) >= 0 ? bots.scoreId(entity) : entity.m_20148_();
	}

	List<Network.ScoreRow> scoreboardRows(ServerPlayer viewer) {
		long tick = server.m_129921_();
		Map<UUID, ScoreboardCohorts.Member> cohorts = new LinkedHashMap<>();
		for (ServerPlayer player : onlinePlayers()) {
			int team = participating(player) ? assignedTeam(player) : -1;
			// Status is 2 for non-participants, 0 for alive and deployed, and 1 for waiting to
			// respawn or dead.
			cohorts.put(player.m_20148_(), new ScoreboardCohorts.Member(team, team < 0 ? 2 : !respawns.waiting(player) && player.m_6084_() ? 0 : 1));
		}
		int bots = this.bots.rosterSize();
		// Rows are rebuilt only when the tick, the player team or status cohorts, or the bot
		// roster size changes; otherwise the cached list is reused for every viewer in the same
		// tick.
		if (scoreRowsTick != tick || !cachedScoreCohorts.equals(cohorts) || cachedScoreBots != bots) {
			scoreRowsTick = tick;
			cachedScoreCohorts = Map.copyOf(cohorts);
			cachedScoreBots = bots;
			List<Network.ScoreRow> rows = new ArrayList<>();
			for (ServerPlayer player : onlinePlayers()) {
				MatchScores.Stats row = matchScores.get(player.m_20148_());
				ScoreboardCohorts.Member membership = cohorts.get(player.m_20148_());
				rows.add(new Network.ScoreRow(player.m_20148_(), player.m_6302_(), membership.team(),
					db.profile(player.m_20148_()).level(), false, row.kills(), row.deaths(),
					row.assists(), row.captures(), membership.status()));
			}
			// Bot rows are shown only during an active match outside world-cycle work.
			if (active() && !worldCycle.busy()) rows.addAll(this.bots.scoreRows(matchScores));
			cachedScoreRows = List.copyOf(rows);
		}
		return ScoreboardCohorts.select(cachedScoreRows, participating(viewer));
	}

	private void boundsShot(ServerPlayer player) {
		ItemStack stack = player.m_21205_();
		IGun mod = IGun.getIGunOrNull(stack);
		if (mod == null) {
			// Held items that are not guns only play a local sound.
			server.m_129783_().m_5594_(null, player.m_20183_(), SoundEvents.f_11847_, SoundSource.PLAYERS, 1, 1);
			return;
		}
		Network.BattleSound gunshot = new Network.BattleSound(0, mod.getGunId(stack), mod.getGunDisplayId(stack),
			SoundManager.SHOOT_3P_SOUND, 1, 1, 48, player.m_20185_(), player.m_20188_(), player.m_20189_());
		// The shot sound reaches only participants within 48 blocks, matching the range given to
		// the BattleSound; 48 * 48 is compared against squared distance.
		for (ServerPlayer other : onlinePlayers()) if (participating(other) && other.m_20280_(player) < 48.0 * 48.0)
			Network.battleSound(other, gunshot);
	}

	private Gear.Organized playerKit(ServerPlayer player, Database.Loadout saved) {
		return MilitaryRadio.include(Gear.organizedPlayer(saved, db.progression(player.m_20148_())),
			squadRegistry != null && squadRegistry.of(player.m_20148_()) != null);
	}

}
