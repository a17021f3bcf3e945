/*
 * Finds a standing spot near a requested position, or builds a pad to land on. find searches
 * square rings out to 8 blocks and, in each column, alternates up and down to 32 blocks. It
 * returns the first block-centred candidate that passes the position checks. landingPad clamps the
 * request inside the border, rewrites a 9 by 9 area and returns its centre.
 */
package dev.warfare;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

final class WorldReturnPosition {
    static Vec3 find(ServerLevel level, ServerPlayer player, Vec3 requested, boolean water) {
        // Non-finite coordinates, or x or z beyond 29,999,984 in magnitude, return null before any
        // block is read.
        if (!Double.isFinite(requested.f_82479_) || !Double.isFinite(requested.f_82480_) || !Double.isFinite(requested.f_82481_)
                || Math.abs(requested.f_82479_) > 29_999_984 || Math.abs(requested.f_82481_) > 29_999_984) return null;
        BlockPos center = BlockPos.m_274446_(requested);
        level.m_46865_(center);
        for (int r = 0; r <= 8; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // Only cells on the ring's edge pass, so each column is visited once, the nearest
            // rings first; r = 0 is the centre alone.
            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
            for (int step = 0; step <= 64; step++) {
                // Steps 0, 1, 2, 3, 4 give offsets 0, -1, 1, -2, 2, so nearer heights are tried
                // first, ending at 32 and -32.
                int y = step % 2 == 0 ? step / 2 : -(step + 1) / 2;
                BlockPos feet = center.m_7918_(dx, y, dz);
                if (feet.m_123342_() < level.m_141937_() + 1 || feet.m_123342_() >= level.m_151558_() - 2
                        || !level.m_46805_(feet) || !level.m_6857_().m_61937_(feet)) continue;
                Vec3 candidate = Vec3.m_82539_(feet);
                if (!level.m_45756_(player, player.m_6972_(Pose.STANDING).m_20393_(candidate))) continue;
                if (!level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7494_()).m_76178_()) continue;
                BlockPos support = feet.m_7495_();
                BlockState state = level.m_8055_(support);
                // With water set, the support block is not examined, so the first candidate
                // passing the earlier checks is returned.
                if (water || (!state.m_60812_(level, support).m_83281_()
                        && level.m_6425_(support).m_76178_()
                        && !state.m_204336_(BlockTags.f_13076_)
                        && !state.m_60713_(Blocks.f_50450_)
                        && !state.m_60713_(Blocks.f_50683_))) return candidate;
            }
        }
        return null;
    }

    static Vec3 landingPad(ServerLevel level, Vec3 requested) {
        WorldBorder border = level.m_6857_();
        // The centre is kept 8 blocks inside each border edge, so the pad's ±4 reach stays inside
        // the border.
        int x = (int) Math.floor(Math.max(border.m_61955_() + 8.0, Math.min(border.m_61957_() - 8.0, requested.f_82479_)));
        int z = (int) Math.floor(Math.max(border.m_61956_() + 8.0, Math.min(border.m_61958_() - 8.0, requested.f_82481_)));
        // The pad height is 4 above the heightmap value at the centre column, kept 4 within the
        // level bounds; the ground layer goes one below it.
        int groundY = Math.max(level.m_141937_() + 4,
                Math.min(level.m_151558_() - 4,
                        level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 4));
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            BlockPos ground = new BlockPos(x + dx, groundY - 1, z + dz);
            // Flag 3 both updates neighbours and sends the change to clients. The two layers above
            // each ground block are set to a second block state.
            level.m_7731_(ground, Blocks.f_50470_.m_49966_(), 3);
            level.m_7731_(ground.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(ground.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
        }
        return new Vec3(x + 0.5, groundY, z + 0.5);
    }

    private WorldReturnPosition() {}
}
