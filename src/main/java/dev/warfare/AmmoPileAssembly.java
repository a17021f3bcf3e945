package dev.warfare;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.Vec3;

/**
 * The ammunition pile as a multi-block: an anchor block that keeps the pile's state (facing,
 * health, uses, team) and part blocks filling a footprint 3 wide, 2 deep and 2 high. The anchor
 * sits front and centre at the bottom; the pile faces FACING and reaches back from it.
 */
public final class AmmoPileAssembly {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /** Set once the part blocks stand; a lone anchor is a pile still being built. */
    public static final BooleanProperty EXPANDED = BooleanProperty.m_61465_("expanded");

    private AmmoPileAssembly() {
    }

    /** Piles can only be destroyed through their health, never mined or blown apart. */
    private static BlockBehaviour.Properties properties() {
        // A destroy time of -1 together with this very high resistance is what keeps pile blocks
        // from being mined or blown apart.
        return BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3_600_000.0F).m_60955_();
    }

    public static final class AnchorBlock extends Block {
        public AnchorBlock() {
            super(properties());
            // A fresh anchor starts unexpanded, facing north, at health 100, with full uses and
            // team 0.
            m_49959_(m_49965_().m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(EXPANDED, false)
                    .m_61124_(ClassEquipment.HEALTH, 100).m_61124_(ClassEquipment.USES, ClassRules.PILE_USES).m_61124_(ClassEquipment.TEAM, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            // Every property given a value in the default state must be registered here.
            builder.m_61104_(FACING, EXPANDED, ClassEquipment.HEALTH, ClassEquipment.USES, ClassEquipment.TEAM);
        }
    }

    public static final class PartBlock extends Block {
        public PartBlock() {
            super(properties());
        }
    }

    public static boolean isPile(BlockState state) {
        return state.m_60734_() instanceof AnchorBlock || state.m_60734_() instanceof PartBlock;
    }

    /** The footprint of a pile anchored at origin, anchor first. */
    private static List<BlockPos> cells(BlockPos origin, Direction facing) {
        Direction side = facing.m_122427_(), back = facing.m_122424_();
        List<BlockPos> cells = new ArrayList<>(12);
        // 2 deep × 2 high × 3 across gives 12 cells. The first pass is depth 0, height 0, offset
        // 0, so the origin always comes first.
        for (int depth = 0; depth <= 1; depth++) for (int height = 0; height <= 1; height++) for (int across = 0; across <= 2; across++) {
            // Across steps 0, 1 and 2 map to offsets 0, -1 and +1, so the centre column comes
            // before its two sides.
            int offset = across == 0 ? 0 : across == 1 ? -1 : 1;
            cells.add(origin.m_5484_(side, offset).m_5484_(back, depth).m_6630_(height));
        }
        return cells;
    }

    /**
     * Whether the whole footprint is loaded, inside the border and empty (the origin may already
     * hold the anchor when {@code anchorPlaced}), with a sturdy block under every bottom cell.
     */
    public static boolean clear(Level level, BlockPos origin, Direction facing, boolean anchorPlaced) {
        for (BlockPos cell : cells(origin, facing)) {
            // An unloaded cell or one outside the border fails the whole footprint rather than
            // being skipped.
            if (!level.m_46805_(cell) || !level.m_6857_().m_61937_(cell)) return false;
            BlockState state = level.m_8055_(cell);
            // Only the origin may be occupied, and only by an anchor, and only when the caller
            // says the anchor is already placed.
            boolean ownAnchor = anchorPlaced && cell.equals(origin) && state.m_60734_() instanceof AnchorBlock;
            if (!ownAnchor && !state.m_60795_()) return false;
            // Bottom cells are those at the origin's height. Each needs a sturdy upward face
            // beneath it.
            if (cell.m_123342_() == origin.m_123342_()) {
                BlockPos below = cell.m_7495_();
                if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) return false;
            }
        }
        return true;
    }

    /** Builds the parts around an anchor just placed by hand; false (and nothing built) when there is no room. */
    public static boolean expand(Level level, BlockPos origin) {
        BlockState anchor = level.m_8055_(origin);
        if (!(anchor.m_60734_() instanceof AnchorBlock)) return false;
        Direction facing = anchor.m_61143_(FACING);
        // An anchor already marked expanded skips the room check, so a later call only fills in
        // missing parts.
        if (!anchor.m_61143_(EXPANDED) && !clear(level, origin, facing, true)) return false;
        return expand(level, origin, facing);
    }

    /**
     * Turns an anchor to the facing and fills its empty footprint cells with parts; blocks in the
     * way are left alone. Cheap when the pile already stands as asked, so it may run every second.
     */
    public static boolean expand(Level level, BlockPos origin, Direction facing) {
        BlockState anchor = level.m_8055_(origin);
        if (!(anchor.m_60734_() instanceof AnchorBlock)) return false;
        // A turned anchor first loses the parts of its old footprint. It then stays unexpanded
        // until the new footprint is filled.
        if (anchor.m_61143_(FACING) != facing) {
            removeParts(level, origin, anchor.m_61143_(FACING));
            anchor = anchor.m_61124_(FACING, facing).m_61124_(EXPANDED, false);
            level.m_7731_(origin, anchor, 3);
        }
        boolean complete = true;
        for (BlockPos cell : cells(origin, facing)) {
            if (cell.equals(origin)) continue;
            BlockState state = level.m_8055_(cell);
            if (state.m_60734_() instanceof PartBlock) continue;
            // An empty, loaded cell gets a part. Anything else leaves the pile incomplete, but
            // nothing already built is torn down here.
            if (state.m_60795_() && level.m_46805_(cell)) level.m_7731_(cell, ClassEquipment.PILE_PART.get().m_49966_(), 3);
            else complete = false;
        }
        // The anchor is only rewritten when the flag changes, so repeated calls on a standing pile
        // set no blocks.
        if (complete && !anchor.m_61143_(EXPANDED)) level.m_7731_(origin, anchor.m_61124_(EXPANDED, true), 3);
        return complete;
    }

    /** Places a whole pile with the given anchor state (turned to the facing); false when there is no room. */
    public static boolean place(Level level, BlockPos origin, Direction facing, BlockState state) {
        if (!(state.m_60734_() instanceof AnchorBlock) || !clear(level, origin, facing, false)) return false;
        // The anchor goes in unexpanded so that expand() treats it as a pile still being built.
        level.m_7731_(origin, state.m_61124_(FACING, facing).m_61124_(EXPANDED, false), 3);
        if (expand(level, origin, facing)) return true;
        // If any part could not be placed, the whole pile is rolled back.
        remove(level, origin);
        return false;
    }

    /** Removes the pile that position belongs to: its parts, then its anchor. */
    public static void remove(Level level, BlockPos position) {
        BlockPos origin = anchor(level, position);
        if (origin == null) return;
        // Parts are found through the anchor's facing, so they must go before the anchor.
        removeParts(level, origin, level.m_8055_(origin).m_61143_(FACING));
        level.m_7731_(origin, Blocks.f_50016_.m_49966_(), 3);
    }

    private static void removeParts(Level level, BlockPos origin, Direction facing) {
        for (BlockPos cell : cells(origin, facing)) {
            // Only part blocks are removed; any other block inside the footprint stays.
            if (!cell.equals(origin) && level.m_8055_(cell).m_60734_() instanceof PartBlock)
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** The anchor of the pile a block belongs to, or null when it is no pile block (works on the client too). */
    public static BlockPos anchor(Level level, BlockPos position) {
        BlockState state = level.m_8055_(position);
        if (state.m_60734_() instanceof AnchorBlock) return position;
        if (!(state.m_60734_() instanceof PartBlock)) return null;
        // The anchor is within one block sideways, forward and down of any of its parts.
        for (int dy = -1; dy <= 0; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos candidate = position.m_7918_(dx, dy, dz);
            BlockState found = level.m_8055_(candidate);
            // A nearby anchor only counts if its own footprint holds this position, so two
            // neighbouring piles are not mixed up.
            if (found.m_60734_() instanceof AnchorBlock && cells(candidate, found.m_61143_(FACING)).contains(position))
                return candidate;
        }
        // A part with no matching anchor within reach yields null.
        return null;
    }

    /** Squared distance from a point to the nearest face of the pile at position (or of that one block). */
    public static double distanceToSqr(Level level, BlockPos position, Vec3 point) {
        BlockPos origin = anchor(level, position);
        // A block that belongs to no pile is measured as a single cell.
        List<BlockPos> cells = origin == null ? List.of(position) : cells(origin, level.m_8055_(origin).m_61143_(FACING));
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos cell : cells) {
            // Max edges are the cell plus 1, so the box covers whole blocks. For example, cells at
            // x 4 to 6 give a box from 4 to 7.
            minX = Math.min(minX, cell.m_123341_()); maxX = Math.max(maxX, cell.m_123341_() + 1);
            minY = Math.min(minY, cell.m_123342_()); maxY = Math.max(maxY, cell.m_123342_() + 1);
            minZ = Math.min(minZ, cell.m_123343_()); maxZ = Math.max(maxZ, cell.m_123343_() + 1);
        }
        // An axis where the point lies between the faces adds 0, so a point inside the box gives
        // 0.
        double dx = Math.max(0.0, Math.max(minX - point.f_82479_, point.f_82479_ - maxX));
        double dy = Math.max(0.0, Math.max(minY - point.f_82480_, point.f_82480_ - maxY));
        double dz = Math.max(0.0, Math.max(minZ - point.f_82481_, point.f_82481_ - maxZ));
        return dx * dx + dy * dy + dz * dz;
    }
}
