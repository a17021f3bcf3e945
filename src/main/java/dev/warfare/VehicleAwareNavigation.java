/*
 * Ground navigation for soldier mobs that routes around nearby vehicle hulls, picks a land-only or
 * a water-capable search, and steers water crossings toward a fixed exit. Each tick feeds the
 * mob's position and goal to the WaterCrossing tracker, opens doors on the next nodes, and while
 * in water may search for a bank. crossingGoal and crossingPath expose the committed exit to other
 * code. Every search is capped by BotWorkBudget. The waterAllowed flag is shared by the
 * evaluators, the tick and findBank, and decides whether water cells are passable.
 */
package dev.warfare;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.pathfinder.AmphibiousNodeEvaluator;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

final class VehicleAwareNavigation extends GroundPathNavigation {
    /**
     * Fed only through observeCrossing; crossingPath and findBank ask it whether a point is a
     * forward exit.
     */
    private final WaterCrossing crossing = new WaterCrossing();

    /**
     * strategicGoal is the last goal given to crossingGoal; committedGoal is the exit fixed when a
     * crossing starts, and it is null while no crossing is active.
     */
    private Vec3 strategicGoal, committedGoal;

    /**
     * The goal is only recorded here. Because committedGoal is set once, on activation, a later
     * change of goal does not move the exit until the crossing ends.
     */
    Vec3 crossingGoal(Vec3 goal) {
        strategicGoal = goal;
        observeCrossing();
        return crossing.active() ? committedGoal : goal;
    }

    private void observeCrossing() {
        var goal = strategicGoal;
        // Falls back to the centre of the navigation target's block, then to the mob's own
        // position. A mob in water with neither goal nor target leaves the tracker untouched for
        // this tick.
        if (goal == null && m_26567_() != null) goal = Vec3.m_82539_(m_26567_());
        if (goal == null && f_26494_.m_20069_()) return;
        if (goal == null) goal = f_26494_.m_20182_();

        // The previous state lets the block below run only on the tick a crossing becomes active.
        var was = crossing.active();
        crossing.observe(f_26495_.m_46467_(), f_26494_.m_20069_(), f_26494_.m_20185_(), f_26494_.m_20189_(),
                goal.f_82479_, goal.f_82481_);
        if (!was && crossing.active()) {
            // The exit keeps the goal's height and takes its horizontal position from the tracker.
            committedGoal = new Vec3(crossing.goalX(), goal.f_82480_, crossing.goalZ());
            // Drop the current route when its target is not a forward exit of the crossing.
            var target = m_26567_();
            if (target != null && !crossing.forwardExit(
                    target.m_123341_() + 0.5, target.m_123343_() + 0.5)) m_26573_();
        }
        if (!crossing.active()) committedGoal = null;
    }

    /**
     * Every path passes when no crossing is active. During a crossing, a null path or one without
     * an end node is rejected.
     */
    boolean crossingPath(Path path) {
        if (!crossing.active()) return true;
        var node = path == null ? null : path.m_77395_();
        return node != null && crossing.forwardExit(node.f_77271_ + 0.5, node.f_77273_ + 0.5);
    }

    /**
     * One-shot node limit for the next search. The finder resets it to PATH_LIMIT as soon as it
     * reads it, so recoverySearch(true) widens just one search to 1024.
     */
    private int nextSearchNodes = PATH_LIMIT;

    void recoverySearch(boolean unstuck) {
        nextSearchNodes = unstuck ? UNSTUCK_PATH_LIMIT : PATH_LIMIT;
    }
    private static final int PATH_LIMIT = 512;
    private static final int UNSTUCK_PATH_LIMIT = 1024;
    private static final int BLOCKED_WATER_TICKS = 10;
    private static final int LOW_AIR = 100;
    /**
     * The wait between bank searches is EXIT_INTERVAL plus the mob id modulo EXIT_ROTATION,
     * spreading mobs over 40 to 59 ticks.
     */
    private static final int EXIT_INTERVAL = 40;
    private static final int EXIT_ROTATION = 20;
    private boolean waterAllowed;
    private int blockedWaterTicks;
    private long nextExitSearch;

    VehicleAwareNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    boolean waterAllowed() { return waterAllowed; }

    /**
     * Toggling while a path exists stops that path, because it was planned under the other water
     * rule. A malus of -1 forbids water cells and 1 makes them passable.
     */
    void waterAllowed(boolean allowed) {
        if (waterAllowed != allowed && f_26496_ != null) m_26573_();
        waterAllowed = allowed;
        f_26494_.m_21441_(BlockPathTypes.WATER, allowed ? 1 : -1);
        m_7008_(true);
    }

    private final VehicleObstacles obstacles = new VehicleObstacles(12.0, true);

    /**
     * The navigation's evaluator field points at the walker, so flag changes made through the
     * navigation land on it. Each search copies those flags to the swimmer. Every finder is built
     * with 1024 nodes, and the real node count comes from the per-search depth multiplier.
     */
    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        // Both evaluators treat cells inside nearby vehicle hulls as blocked.
        var blockedVehicles = new VehicleObstacles(96.0, true);
        // Cells clear of vehicles go through supportedType, which can turn submerged floors
        // walkable and blocks water that is not allowed.
        var walker = new WalkNodeEvaluator() {
            @Override
            public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
                if (blockedVehicles.blocked(mob, x + 0.5, y, z + 0.5)) {
                    return BlockPathTypes.BLOCKED;
                }
                return supportedType(level, x, y, z, super.m_7209_(level, x, y, z, mob));
            }
        };
        var swimmer = new AmphibiousNodeEvaluator(true) {
            @Override
            public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
                if (blockedVehicles.blocked(mob, x + 0.5, y, z + 0.5)) {
                    return BlockPathTypes.BLOCKED;
                }
                return supportedType(level, x, y, z, super.m_7209_(level, x, y, z, mob));
            }
        };
        f_26508_ = walker;
        f_26508_.m_77351_(true);
        return new PathFinder(walker, 1024) {
            private final PathFinder landFinder = new PathFinder(walker, 1024);
            private final PathFinder waterFinder = new PathFinder(swimmer, 1024);

            @Override
            public Path m_77427_(PathNavigationRegion region,
                    Mob mob, Set<BlockPos> positions, float followRange, int accuracy,
                    float searchDepthMultiplier) {
                // Reading the limit consumes it, so it applies to this search only.
                var limit = nextSearchNodes;
                nextSearchNodes = PATH_LIMIT;
                // A grant of 0 skips the search. Example: a multiplier of 1 with 512 nodes granted
                // gives 1 * 512 / 1024 = 0.5, so the 1024-node finder visits at most 512 nodes.
                // Capping the multiplier at 1 means it can only shrink the grant.
                var granted = BotWorkBudget.search(f_26495_, mob.m_20148_(), limit);
                if (granted == 0) return null;
                // Copies the door-passing, door-opening, floating and fence flags so both finders
                // obey the same settings.
                swimmer.m_77351_(walker.m_77357_());
                swimmer.m_77355_(walker.m_77360_());
                swimmer.m_77358_(walker.m_77361_());
                swimmer.m_254850_(walker.m_255100_());
                // The amphibious finder also runs for a mob already in water, so it can route out
                // even when water is forbidden.
                var swimming = waterAllowed || mob.m_20069_();
                return (swimming ? waterFinder : landFinder).m_77427_(region, mob, positions,
                        followRange, accuracy,
                        Math.min(searchDepthMultiplier, 1F) * granted / 1024F);
            }
        };
    }

    private BlockPathTypes supportedType(BlockGetter level, int x, int y, int z, BlockPathTypes type) {
        if (type == BlockPathTypes.OPEN || type == BlockPathTypes.WATER || type == BlockPathTypes.WATER_BORDER) {
            var at = new BlockPos(x, y, z);
            var below = at.m_7495_();
            // Example: a water cell over a full block, with no collision in it or above it, has a
            // support top of 1 and becomes WALKABLE even while water is forbidden.
            if (!level.m_6425_(at).m_76178_()) {
                // Solid support under fluid with free space for the body counts as walkable.
                var support = level.m_8055_(below).m_60812_(level, below);
                if (!support.m_83281_() && support.m_83297_(Direction.Axis.Y) <= 1
                        && level.m_8055_(at).m_60812_(level, at).m_83281_()
                        && level.m_8055_(at.m_7494_()).m_60812_(level, at.m_7494_()).m_83281_()) {
                    return BlockPathTypes.WALKABLE;
                }
            }
        }
        // Any other water cell is blocked while water is forbidden. All other types pass through
        // unchanged.
        return type == BlockPathTypes.WATER && !waterAllowed ? BlockPathTypes.BLOCKED : type;
    }

    @Override
    protected Vec3 m_7475_() {
        // In water the exact position is used as the path start.
        return f_26494_.m_20069_() ? f_26494_.m_20182_() : super.m_7475_();
    }

    @Override
    protected void m_7636_() {
        super.m_7636_();
        if (!f_26494_.m_20069_() || f_26496_ == null) return;

        // Skips leading water nodes whose centre is within 0.7 blocks horizontally, since 0.49 is
        // 0.7 squared. Example: offsets 0.2 and 0.3 give 0.13, so that node is skipped. The loop
        // stops at the first non-water node or the first node farther away.
        while (!f_26496_.m_77392_()) {
            var node = f_26496_.m_77401_();
            if (node.f_77282_ != BlockPathTypes.WATER && node.f_77282_ != BlockPathTypes.WATER_BORDER) return;
            var dx = f_26494_.m_20185_() - (node.f_77271_ + 0.5);
            var dz = f_26494_.m_20189_() - (node.f_77273_ + 0.5);
            if (dx * dx + dz * dz > 0.49) return;
            f_26496_.m_77374_();
        }
    }

    @Override
    public void m_7638_() {
        // Runs first so a bank search this tick sees the current crossing and committed exit.
        observeCrossing();
        openRouteDoors();
        if (f_26494_.m_20069_()) {
            waterAllowed(true);
            // Counts consecutive ticks of horizontal collision in water; any free tick resets it.
            blockedWaterTicks = f_26494_.f_19862_ ? blockedWaterTicks + 1 : 0;
            // The budget claim is tested last, so budget is spent only when a search will run.
            // Example: mob id 37 searching at time 1000 cannot search again before 1000 + 40 + 17
            // = 1057.
            if ((m_26571_() || blockedWaterTicks >= BLOCKED_WATER_TICKS || f_26494_.m_20146_() < LOW_AIR)
                    && f_26495_.m_46467_() >= nextExitSearch
                    && BotWorkBudget.claim(f_26495_, f_26494_.m_20148_())) {
                nextExitSearch = f_26495_.m_46467_() + EXIT_INTERVAL + f_26494_.m_19879_() % EXIT_ROTATION;
                findBank();
            }
        } else {
            blockedWaterTicks = 0;
        }
        // Recompute the route when a vehicle now blocks one of the next nodes.
        if (f_26496_ != null && !f_26496_.m_77392_() && f_26495_.m_46467_() % 10 == 0) {
            // Checks at most the next 8 nodes; the first blocked node triggers a single recompute.
            for (int index = f_26496_.m_77399_(); index < Math.min(
                    f_26496_.m_77398_(), f_26496_.m_77399_() + 8); index++) {
                var node = f_26496_.m_77375_(index);
                if (obstacles.blocked(f_26494_, node.f_77271_ + 0.5, node.f_77272_, node.f_77273_ + 0.5)) {
                    m_26569_();
                    break;
                }
            }
        }
        // Set before the base tick moves the mob.
        f_26494_.m_20282_(f_26494_.m_20069_() && waterAllowed);
        super.m_7638_();
    }

    private void openRouteDoors() {
        // Server only, every 5 game ticks, with an unfinished path.
        if (f_26495_.f_46443_ || f_26496_ == null || f_26496_.m_77392_() || f_26495_.m_46467_() % 5 != 0) return;
        // Covers at most the next 4 nodes, checking each node's block and the one above it, so
        // both halves of a door are seen.
        for (int index = f_26496_.m_77399_(); index < Math.min(
                f_26496_.m_77398_(), f_26496_.m_77399_() + 4); index++) {
            var node = f_26496_.m_77375_(index);
            for (int dy = 0; dy <= 1; dy++) {
                var pos = new BlockPos(node.f_77271_, node.f_77272_ + dy, node.f_77273_);
                // Skip unloaded or distant waypoints.
                if (!f_26495_.m_46805_(pos)
                        || f_26494_.m_20182_().m_82557_(Vec3.m_82539_(pos)) > 6.25) continue;
                var state = f_26495_.m_8055_(pos);
                // Distant means beyond 2.5 blocks, since 6.25 is 2.5 squared. Only closed doors
                // that open by hand are opened, with the mob as the cause.
                if (state.m_60734_() instanceof DoorBlock door
                        && door.m_278711_().f_278463_()
                        && !state.m_61143_(DoorBlock.f_52727_)) {
                    door.m_153165_(f_26494_, f_26495_, state, pos, true);
                }
            }
        }
    }

    private void findBank() {
        var candidates = new ArrayList<BlockPos>();
        var start = f_26494_.m_20183_();
        // Four radii times 16 directions, 22.5 degrees apart, give 64 columns. Example: radius 4
        // at step 2 is 45 degrees, and 4 * cos 45° = 2.83 rounds to 3, so the column is 3 east and
        // 3 south of the start.
        for (var radius : new int[]{4, 8, 12, 16}) {
            for (int step = 0; step < 16; step++) {
                var angle = step * Math.PI / 8;
                var x = start.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
                var z = start.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
                // Scans from 5 above down to 2 below, and the break keeps only the highest
                // qualifying spot in each column.
                for (int dy = 5; dy >= -2; dy--) {
                    var pos = new BlockPos(x, start.m_123342_() + dy, z);
                    if (!f_26495_.m_46805_(pos) || !f_26495_.m_6857_().m_61937_(pos)) continue;
                    var below = pos.m_7495_();
                    if (f_26495_.m_6425_(pos).m_76178_() && f_26495_.m_6425_(below).m_76178_()
                            && f_26495_.m_8055_(below).m_60783_(f_26495_, below, Direction.UP)) {
                        // The mob's box is moved by the offset from the mob to the spot's block
                        // centre, then tested for collisions.
                        var shifted = f_26494_.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(f_26494_.m_20182_()));
                        if (crossing.forwardExit(x + 0.5, z + 0.5)
                                && f_26495_.m_45756_(f_26494_, shifted)) {
                            candidates.add(pos);
                            break;
                        }
                    }
                }
            }
        }
        var goal = crossing.active() ? BlockPos.m_274446_(committedGoal) : m_26567_();
        // Example: a spot 16 blocks away and 40 from the goal scores 256 + 1600 * 0.25 = 656. It
        // beats a spot 4 away but 80 from the goal, which scores 16 + 1600 = 1616. With no goal,
        // only the distance from the start counts.
        candidates.sort(Comparator.comparingDouble(pos -> pos.m_123331_(start)
                + (goal == null ? 0.0 : pos.m_123331_(goal) * 0.25)));
        for (int index = 0; index < Math.min(2, candidates.size()); index++) {
            // Only the two best spots are tried, and a path counts only if it reaches its spot.
            var landPath = m_7864_(candidates.get(index), 0);
            if (landPath != null && landPath.m_77403_()) {
                m_26536_(landPath, 1);
                blockedWaterTicks = 0;
                return;
            }
        }
    }
}
