// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/** Plain: a straight line of nodes from the mob's block to the nearest target, within the range. */
public class PathFinder {
    private final int maxVisitedNodes;

    /**
     * The evaluator is ignored and the region's blocks are never read; the game's path finder
     * types each node through its evaluator.
     */
    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public Path m_77427_(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy,
            float searchDepthMultiplier) {
        if (targets.isEmpty()) return null;
        BlockPos start = mob.m_20183_();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos target : targets) {
            double d = distance(start, target);
            if (d < bestDistance) { bestDistance = d; best = target; }
        }
        int budget = Math.max(1, (int) (maxVisitedNodes * searchDepthMultiplier));
        double reach = Math.min(maxRange, budget);
        double length = Math.min(bestDistance, reach);
        int steps = Math.max(1, (int) Math.ceil(length));
        List<Node> nodes = new ArrayList<>();
        double dx = best.m_123341_() - start.m_123341_(), dy = best.m_123342_() - start.m_123342_(), dz = best.m_123343_() - start.m_123343_();
        double scale = bestDistance > 0 ? length / bestDistance : 0;
        for (int i = 0; i <= steps; i++) {
            double t = scale * i / steps;
            Node node = new Node((int) Math.round(start.m_123341_() + dx * t), (int) Math.round(start.m_123342_() + dy * t),
                    (int) Math.round(start.m_123343_() + dz * t));
            // Every node is marked walkable whatever block it sits in, unlike the game, where the
            // evaluator decides.
            node.f_77282_ = BlockPathTypes.WALKABLE;
            if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(node)) nodes.add(node);
        }
        Node end = nodes.get(nodes.size() - 1);
        boolean reached = end.distanceTo(best) <= Math.max(accuracy, 0) + 0.5;
        return new Path(nodes, best, reached);
    }

    private static double distance(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_(), dy = a.m_123342_() - b.m_123342_(), dz = a.m_123343_() - b.m_123343_();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
