// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/**
 * Plain navigation: createPath asks the path finder for a straight path of nodes; tick hands the
 * next node to the mob's move control and advances when the mob is within half a block of it.
 */
public class PathNavigation {
    /** mob, level, path, speedModifier, nodeEvaluator */
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    protected NodeEvaluator f_26508_;
    protected int f_26498_;
    private final PathFinder pathFinder;
    private BlockPos targetPos;
    private int reachRange;
    private float maxVisitedNodesMultiplier = 1.0F;
    private boolean stuck;
    private Vec3 progressPosition = Vec3.f_82478_;
    private int progressTick;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
        int range = (int) Math.floor(mob.m_21133_(Attributes.f_22277_) * 16.0);
        this.pathFinder = m_5532_(range);
    }

    /**
     * In Minecraft this is abstract, and each navigation subclass picks its own node evaluator.
     */
    protected PathFinder m_5532_(int maxVisitedNodes) {
        f_26508_ = new WalkNodeEvaluator();
        f_26508_.m_77351_(true);
        return new PathFinder(f_26508_, maxVisitedNodes);
    }

    public BlockPos m_26567_() { return targetPos; }
    public void m_26517_(double speed) { f_26497_ = speed; }
    public void m_26529_(float multiplier) { maxVisitedNodesMultiplier = multiplier; }
    public void m_7008_(boolean canFloat) { f_26508_.m_77358_(canFloat); }

    /**
     * This stub recomputes at once on every call; Minecraft recomputes at most once per 20 game
     * ticks and otherwise delays it.
     */
    public void m_26569_() {
        if (targetPos != null) {
            f_26496_ = null;
            f_26496_ = m_7864_(targetPos, reachRange);
        }
    }

    public Path m_7864_(BlockPos target, int accuracy) { return m_26548_(Set.of(target), 8, false, accuracy); }

    protected Path m_26548_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        if (targets.isEmpty() || f_26494_.m_20186_() < f_26495_.m_141937_() || !m_7632_()) return null;
        if (f_26496_ != null && !f_26496_.m_77392_() && targets.contains(targetPos)) return f_26496_;
        float range = (float) f_26494_.m_21133_(Attributes.f_22277_);
        Path path = pathFinder.m_77427_(null, f_26494_, targets, range, accuracy, maxVisitedNodesMultiplier);
        if (path != null && path.m_77406_() != null) {
            targetPos = path.m_77406_();
            reachRange = accuracy;
            resetStuck();
        }
        return path;
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null) {
            f_26496_ = null;
            return false;
        }
        if (!path.m_77385_(f_26496_)) f_26496_ = path;
        if (m_26571_()) return false;
        f_26497_ = speed;
        resetStuck();
        return true;
    }

    public Path m_26570_() { return f_26496_; }

    public void m_7638_() {
        ++f_26498_;
        if (m_26571_()) return;
        if (m_7632_()) m_7636_();
        if (m_26571_()) return;
        Vec3 next = f_26496_.m_77380_(f_26494_);
        f_26494_.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, f_26497_);
        checkStuck();
    }

    protected void m_7636_() {
        Vec3 position = m_7475_();
        while (!f_26496_.m_77392_()) {
            Node node = f_26496_.m_77401_();
            double dx = node.f_77271_ + 0.5 - position.f_82479_, dz = node.f_77273_ + 0.5 - position.f_82481_;
            double dy = node.f_77272_ - position.f_82480_;
            // The half-block reach is fixed in this stub; Minecraft derives it from the mob's
            // width (0.75 minus half the width for narrow mobs).
            if (dx * dx + dz * dz < 0.25 && Math.abs(dy) < 1.0) f_26496_.m_77374_();
            else break;
        }
    }

    protected Vec3 m_7475_() { return new Vec3(f_26494_.m_20185_(), f_26494_.m_20186_(), f_26494_.m_20189_()); }
    protected boolean m_7632_() { return true; }

    private void checkStuck() {
        if (f_26498_ - progressTick < 100) return;
        // This stub counts moving under 1.5 blocks in 100 ticks as stuck and keeps the path;
        // Minecraft scales that distance with the mob's speed and stops the path.
        stuck = f_26494_.m_20182_().m_82557_(progressPosition) < 1.5 * 1.5;
        progressTick = f_26498_;
        progressPosition = f_26494_.m_20182_();
    }

    private void resetStuck() {
        stuck = false;
        progressTick = f_26498_;
        progressPosition = f_26494_.m_20182_();
    }

    public boolean m_26577_() { return stuck; }
    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }
    public void m_26573_() { f_26496_ = null; }
    public void stop() { m_26573_(); }
}
