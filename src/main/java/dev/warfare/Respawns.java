/*
 * Tracks which players are waiting to respawn and the tick at which each combatant was last
 * recorded in combat, and turns that state into spawn choices. snapshot builds the menu sent to a
 * waiting player: headquarters first, then every arena zone, then eligible living teammates, each
 * with an availability flag and status text. choose recomputes that snapshot on the server, checks
 * the requested point against it, finds standing room near it and deploys the player. botSpawn
 * applies the same zone and teammate rules to bots, and all searches end in the shared column and
 * feet checks. Both maps only shrink through forget, prune, clear or a successful choose.
 */
package dev.warfare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class Respawns {
    private final Warfare warfare;
    /**
     * Player UUID to the earliest tick at which respawning is allowed, set at death as that tick
     * plus RespawnRules.DELAY_TICKS.
     */
    private final Map<UUID, Long> waiting = new HashMap<>();
    /**
     * UUID to the last tick a combatant was recorded in combat; it feeds cooldown and is dropped
     * by prune once older than RespawnRules.COMBAT_TICKS.
     */
    private final Map<UUID, Long> combat = new HashMap<>();

    Respawns(Warfare warfare) {
        this.warfare = warfare;
    }

    boolean waiting(ServerPlayer player) { return waiting.containsKey(player.m_20148_()); }
    void death(ServerPlayer player) { waiting.put(player.m_20148_(), player.m_284548_().m_46467_() + RespawnRules.DELAY_TICKS); }
    void forget(UUID player) { waiting.remove(player); combat.remove(player); }
    void clear() { waiting.clear(); combat.clear(); }

    /**
     * Only entities that warfare.combatTeam places on a team (zero or more) are recorded; others
     * are ignored.
     */
    void combat(LivingEntity living) {
        if (warfare.combatTeam(living) >= 0) combat.put(living.m_20148_(), living.m_9236_().m_46467_());
    }

    /**
     * Keeps an entry while the elapsed ticks are at most COMBAT_TICKS, so an entry exactly
     * COMBAT_TICKS old survives one more prune.
     */
    void prune(long now) { combat.values().removeIf(time -> now - time > RespawnRules.COMBAT_TICKS); }

    private int cooldown(LivingEntity living) {
        // A combatant with no record passes -1 as its last-combat tick, which
        // RespawnRules.cooldown must treat as not in combat.
        return RespawnRules.cooldown(living.m_9236_().m_46467_(), combat.getOrDefault(living.m_20148_(), -1L));
    }

    private boolean enemyNear(Vec3 position, List<LivingEntity> enemies, double range) {
        // Compares squared distances so no square root is needed; with range 12 an enemy counts
        // only when strictly closer than 144 squared blocks.
        return enemies.stream().anyMatch(enemy -> enemy.m_20182_().m_82557_(position) < range * range);
    }

    Network.SpawnState snapshot(ServerPlayer player) {
        // Players not waiting, or an inactive match, get an empty state with zero delay.
        if (!waiting(player) || !warfare.active()) return new Network.SpawnState(false, 0, List.of());
        int team = warfare.team(player);
        var living = warfare.spawnCombatants();
        // Enemies are combatants on a team other than the player's that pass m_6084_; they drive
        // both zone contesting and teammate safety.
        var enemies = living.stream()
            .filter(entity -> warfare.combatTeam(entity) >= 0 && warfare.combatTeam(entity) != team && entity.m_6084_())
            .toList();
        var points = new ArrayList<Network.SpawnPoint>();
        // Headquarters is kind 0 and always available; indexing arenaSpawns by team assumes
        // warfare.team returns a valid index.
        points.add(point(0, "base", "HEADQUARTERS", warfare.arenaSpawns()[team], true,
            "Always available", false, 0));
        for (Warfare.Zone zone : warfare.arenaZones()) {
            boolean held = zone.owner == team;
            boolean contested = enemyNear(zone.pos, enemies, 12.0);
            // Contest is passed to RespawnRules.zoneAvailable as 1 or 0, with enemies within 12
            // blocks of the zone centre counting as contest.
            boolean available = RespawnRules.zoneAvailable(zone.owner, team, contested ? 1 : 0);
            String status = held ? contested ? "Contested by enemies" : "Friendly control / secure"
                : zone.owner < 0 ? "Neutral objective" : "Enemy controlled";
            points.add(point(1, zone.name, zone.name, zone.pos, available, status, false, 0));
        }
        for (LivingEntity entity : living) {
            // Skips the player, members of other teams and entities failing m_6084_.
            if (entity == player || warfare.combatTeam(entity) != team || !entity.m_6084_()) continue;
            int cooldown = cooldown(entity);
            // A teammate is unsafe when any enemy is within 24 blocks, twice the zone contest
            // radius.
            boolean safe = !enemyNear(entity.m_20182_(), enemies, 24.0);
            boolean available = RespawnRules.teammateAvailable(team, warfare.combatTeam(entity), entity.m_6084_(), true,
                entity.m_9236_() == player.f_8924_.m_129783_(), cooldown, !safe);
            // Ticks are shown as whole seconds rounded up: a cooldown of 1 tick shows 1s and 40
            // ticks shows 2s.
            String status = cooldown > 0 ? "In combat / " + ((cooldown + 19) / 20) + "s"
                : safe ? "Out of combat / safe" : "Enemy nearby";
            points.add(point(2, entity.m_20148_().toString(), entity.m_7755_().getString(),
                entity.m_20182_(), available, status, entity instanceof SoldierEntity, (cooldown + 19) / 20));
            // Teammate rows stop once the list holds 512 entries, which bounds the packet.
            if (points.size() >= 512) break;
        }
        // Remaining ticks are rounded up to seconds and floored at 0: 21 ticks left gives (21 +
        // 19) / 20 = 2, and a deadline already passed gives 0.
        int delay = (int) Math.max(0L, (waiting.get(player.m_20148_()) - player.f_8924_.m_129783_().m_46467_() + 19L) / 20L);
        return new Network.SpawnState(true, delay, points);
    }

    private Network.SpawnPoint point(int kind, String id, String name, Vec3 position, boolean available, String status, boolean ally, int cooldown) {
        return new Network.SpawnPoint(kind, id, name, position.f_82479_, position.f_82480_, position.f_82481_, available, status, ally, cooldown);
    }

    /**
     * Validates against a freshly built snapshot rather than the client's copy, so delay,
     * ownership and safety are re-checked at the moment of choosing.
     */
    void choose(ServerPlayer player, Network.SpawnChoice choice) {
        if (!waiting(player) || !warfare.active() || player.m_21224_()) return;
        Network.SpawnState available = snapshot(player);
        if (available.delay() > 0) {
            Network.sync(player, false, "Respawn available in " + available.delay() + "s.");
            return;
        }
        Network.SpawnPoint chosen = available.points().stream()
            .filter(point -> point.kind() == choice.kind() && point.id().equals(choice.id()))
            .findFirst().orElse(null);
        // A point is matched by both kind and id; a missing match or one no longer available is
        // refused with a message and the player keeps waiting.
        if (chosen == null || !chosen.available()) {
            Network.sync(player, false, "That spawn is no longer available. Choose another location.");
            return;
        }
        Vec3 position = new Vec3(chosen.x(), chosen.y(), chosen.z());
        // Objectives (kind 1) use randomized columns; teammates (kind 2) need line of sight to the anchor
        Vec3 spawn = chosen.kind() == 1
            ? objectivePosition(player, position, warfare.spawnCombatants().stream()
                .filter(entity -> entity.m_6084_()
                    && warfare.combatTeam(entity) >= 0
                    && warfare.combatTeam(entity) != warfare.team(player))
                .toList())
            : safePosition(player, position, chosen.kind() == 2);
        // Neither search found room, so the player stays waiting and is asked to pick again.
        if (spawn == null) {
            Network.sync(player, false, "No safe space at that location. Choose another spawn.");
            return;
        }
        try {
            // deploy can throw IllegalStateException, whose message is shown; the waiting and
            // combat entries are kept so the player can retry.
            warfare.deploy(player, spawn);
        } catch (IllegalStateException overloaded) {
            Network.sync(player, false, overloaded.getMessage());
            return;
        }
        // State is cleared only after deploy succeeded, which ends the wait and resets the
        // player's combat record.
        waiting.remove(player.m_20148_());
        combat.remove(player.m_20148_());
        Network.sync(player, false);
    }

    /**
     * Collects available zones first, then eligible teammates, and tries them in a rotated order
     * starting at seed modulo the anchor count: with 5 anchors and seed 7 the order is 2, 3, 4, 0,
     * 1. A found spot is rejected when an enemy is within 12 blocks of it. May return null if the
     * fallback also finds nothing.
     */
    Vec3 botSpawn(LivingEntity bot, int team, int seed) {
        var living = warfare.spawnCombatants();
        var enemies = living.stream()
            .filter(entity -> entity.m_6084_() && warfare.combatTeam(entity) >= 0 && warfare.combatTeam(entity) != team)
            .toList();
        var anchors = new ArrayList<SpawnAnchor>();
        for (Warfare.Zone zone : warfare.arenaZones()) {
            if (RespawnRules.zoneAvailable(zone.owner, team, enemyNear(zone.pos, enemies, 12.0) ? 1 : 0))
                anchors.add(new SpawnAnchor(zone.pos, true));
        }
        for (LivingEntity entity : living) {
            if (entity != bot && RespawnRules.teammateAvailable(team, warfare.combatTeam(entity), entity.m_6084_(), true,
                entity.m_9236_() == bot.m_9236_(), cooldown(entity), enemyNear(entity.m_20182_(), enemies, 24.0))) {
                anchors.add(new SpawnAnchor(entity.m_20182_(), false));
            }
        }
        for (int i = 0; i < anchors.size(); i++) {
            SpawnAnchor anchor = anchors.get((i + seed) % anchors.size());
            Vec3 spawn = anchor.objective()
                ? objectiveBotPosition(bot, anchor.position(), enemies)
                : safePosition(bot, anchor.position(), true);
            if (spawn != null && !enemyNear(spawn, enemies, 12.0)) return spawn;
        }
        // Fall back to an 8-wide grid around the team's headquarters
        return safePosition(bot, warfare.arenaSpawns()[team].m_82520_((seed % 8 - 3.5) * 2.0, 0, (seed / 8 - 3.5) * 2.0), false);
    }

    /**
     * objective selects the randomized-column search instead of the ring search with line of
     * sight.
     */
    private record SpawnAnchor(Vec3 position, boolean objective) {}

    /**
     * Returns the first candidate from ObjectiveSpawns whose feet position passes safeBotFeet and
     * has no enemy within 12 blocks, or null.
     */
    private Vec3 objectiveBotPosition(LivingEntity bot, Vec3 core, List<LivingEntity> enemies) {
        for (var column : ObjectiveSpawns.candidates(core.f_82479_, core.f_82481_, ThreadLocalRandom.current())) {
            Vec3 safe = ObjectiveSpawns.feet(column, core.f_82480_);
            if (safeBotFeet(bot, safe) && !enemyNear(safe, enemies, 12.0)) return safe;
        }
        return null;
    }

    /**
     * Stricter standing test used for bots: height limits, the m_6857_ box test, no block
     * collision, no other entity matching the predicate inside the box, ground under the feet,
     * then a scan of every cell the box touches.
     */
    boolean safeBotFeet(LivingEntity bot, Vec3 position) {
        var level = (ServerLevel) bot.m_9236_();
        BlockPos feet = BlockPos.m_274446_(position);
        AABB box = bot.m_6972_(Pose.STANDING).m_20393_(position);
        // The box shifted slightly down must touch ground collision
        if (!level.m_46805_(feet) || position.f_82480_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()
                || !level.m_6857_().m_61935_(box)
                || !level.m_45756_(bot, box)
                || !level.m_6249_(bot, box, entity -> entity.m_6084_() && !entity.m_5833_()).isEmpty()
                || !level.m_186434_(bot, box.m_82386_(0.0, -0.05, 0.0)).iterator().hasNext()) return false;
        // Starting 0.05 below the feet puts the floor block in the scan, so fluid or a listed
        // block under the feet also rejects the spot.
        for (BlockPos cell : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_, position.f_82480_ - 0.05, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            BlockState state = level.m_8055_(cell);
            if ((!level.m_6425_(cell).m_76178_()
                    || state.m_204336_(BlockTags.f_13076_)
                    || state.m_60713_(Blocks.f_50450_)
                    || state.m_60713_(Blocks.f_50683_)))
                return false;
        }
        return true;
    }

    /**
     * Tries randomized columns around the objective, each searched upward and downward from
     * floor(core y) without a line-of-sight requirement, and keeps the first whose result has no
     * enemy within 12 blocks.
     */
    private Vec3 objectivePosition(LivingEntity entity, Vec3 core, List<LivingEntity> enemies) {
        var level = (ServerLevel) entity.m_9236_();
        level.m_46865_(BlockPos.m_274446_(core));
        for (var column : ObjectiveSpawns.candidates(core.f_82479_, core.f_82481_, ThreadLocalRandom.current())) {
            Vec3 safe = safeColumn(
                entity,
                core,
                new BlockPos(column.x(), (int) Math.floor(core.f_82480_), column.z()),
                false
            );
            if (safe != null && !enemyNear(safe, enemies, 12.0)) return safe;
        }
        return null;
    }

    /**
     * Scans square rings 0 to 8 around the origin, a 17 by 17 area of 289 columns at most, and
     * returns the first column that safeColumn accepts.
     */
    private Vec3 safePosition(LivingEntity entity, Vec3 origin, boolean requireSightToOrigin) {
        var level = (ServerLevel) entity.m_9236_();
        BlockPos center = BlockPos.m_274446_(origin);
        level.m_46865_(center);
        // Search square rings outward from the center
        for (int ring = 0; ring <= 8; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only the ring's border cells, since inner cells were tried on earlier
                    // rings: ring 2 visits 16 of its 25 cells.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    Vec3 safe = safeColumn(entity, origin, center.m_7918_(dx, 0, dz), requireSightToOrigin);
                    if (safe != null) return safe;
                }
            }
        }
        return null;
    }

    private Vec3 safeColumn(LivingEntity entity, Vec3 origin, BlockPos column, boolean requireSightToOrigin) {
        var level = (ServerLevel) entity.m_9236_();
        // Alternate up and down from the column's start height
        for (int step = 0; step <= 32; step++) {
            // The offset goes 0, -1, +1, -2, +2 as step runs 0, 1, 2, 3, 4, up to +16 at step 32,
            // so heights from -16 to +16 are covered nearest first.
            BlockPos feet = column.m_7918_(0, step % 2 == 0 ? step / 2 : -(step + 1) / 2, 0);
            if (!level.m_46805_(feet) || !level.m_6857_().m_61937_(feet)) continue;
            BlockPos floor = feet.m_7495_();
            // The floor is rejected when its collision shape passes m_83281_, when the feet or
            // floor cell has fluid, or when it is in BlockTags.f_13076_ or is one of the two
            // listed Blocks.
            if (level.m_8055_(floor).m_60812_(level, floor).m_83281_()
                    || !level.m_6425_(feet).m_76178_()
                    || !level.m_6425_(floor).m_76178_()
                    || level.m_8055_(floor).m_204336_(BlockTags.f_13076_)
                    || level.m_8055_(floor).m_60713_(Blocks.f_50683_)
                    || level.m_8055_(floor).m_60713_(Blocks.f_50450_)) continue;
            Vec3 position = Vec3.m_82539_(feet);
            var box = entity.m_6972_(Pose.STANDING).m_20393_(position);
            // SoldierEntity spawns must also pass safeBotFeet, adding the ground and full-box cell
            // checks.
            if (entity instanceof SoldierEntity && !safeBotFeet(entity, position)) continue;
            if (!level.m_45756_(entity, box)
                    || !level.m_6249_(entity, box, other -> other.m_6084_() && !other.m_5833_()).isEmpty()) continue;
            // The ray runs one block above both points, stops only at block colliders and ignores
            // fluids; the spot is taken only when nothing is hit.
            if (!requireSightToOrigin || level.m_45547_(new ClipContext(origin.m_82520_(0, 1, 0), position.m_82520_(0, 1, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).m_6662_() == HitResult.Type.MISS) {
                return position;
            }
        }
        return null;
    }
}
