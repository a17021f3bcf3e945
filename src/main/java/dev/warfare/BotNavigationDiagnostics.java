/*
 * Runs two pathfinding checks on a spawned soldier inside test arenas built 18 blocks below a
 * level height value, throwing IllegalStateException on the first failure. Before it overwrites
 * any block, it records that block's previous state. The finally block stops navigation, discards
 * the probe and writes every recorded state back, so the world is restored whether a check passes
 * or throws. The first arena needs a complete path that crosses the slab bridge and goes around
 * the end of the wall. The second needs a long crossing over the railed, waterlogged slab strip,
 * checked once from the start and once from the middle of the strip.
 */
package dev.warfare;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

final class BotNavigationDiagnostics {
  static void validate(final ServerLevel level) {
    final BlockPos origin = new BlockPos(0, level.m_151558_() - 18, 0);
    // Insertion order keeps restoration in the order the blocks were changed; the two arenas span
    // disjoint z ranges, so no key is recorded twice.
    final Map<BlockPos, BlockState> original = new LinkedHashMap<>();
    final SoldierEntity entity = SoldierEntity.TYPE.get().m_20615_(level);
    if (entity == null) {
      throw new IllegalStateException("Cannot create navigation probe");
    }
    try {
      entity.m_21051_(Attributes.f_22277_).m_22100_(96.0);
      entity.m_21573_().m_26529_(1.5F);
      // Gives the WATER path type a negative malus, so the route has to use the slab bridge
      // instead of the water trench.
      entity.m_21441_(BlockPathTypes.WATER, -1.0F);
      entity.m_274367_(1.0F);
      for (int x = -2; x <= 34; x++) {
        for (int z = -14; z <= 14; z++) {
          for (int y = -2; y <= 3; y++) {
            final BlockPos position = origin.m_7918_(x, y, z);
            original.put(position, level.m_8055_(position));
            BlockState state = y < 0 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
            // Columns x 12 to 19 form a trench below floor level that only the slab strip at z 8
            // to 11 spans.
            if (x >= 12 && x <= 19 && y < 0) {
              state = Blocks.f_49990_.m_49966_();
            }
            if (x >= 12 && x <= 19 && z >= 8 && z <= 11 && y == -1) {
              state = Blocks.f_50411_.m_49966_();
            }
            // A wall at x 8 covers z −7 to 5, so the path has to swing out past z 5 to get around
            // it.
            if (x == 8 && z >= -7 && z <= 5 && y >= 0) {
              state = Blocks.f_50069_.m_49966_();
            }
            level.m_7731_(position, state, 18);
          }
        }
      }
      entity.m_7678_(2.5, origin.m_123342_(), 0.5, 0.0F, 0.0F);
      entity.m_6853_(true);
      // Targets x 30 with an accuracy argument of 1, and the check requires the path to be
      // complete and accepted by Bots.safeNavigationPath.
      final Path path = entity.m_21573_().m_7864_(origin.m_7918_(30, 0, 0), 1);
      if (path == null || !path.m_77403_() || !Bots.safeNavigationPath(path)) {
        throw new IllegalStateException("Soldier failed combined corner and slab-bridge path test");
      }
      boolean crossedBridge = false;
      boolean crossedDetour = false;
      // Scans every node: a node inside the bridge rectangle proves the trench was crossed, and a
      // node at x 8 with z above 5 proves the path went around the wall's open end.
      for (int node = 0; node < path.m_77398_(); node++) {
        final Node point = path.m_77375_(node);
        if (point.f_77271_ >= 12 && point.f_77271_ <= 19
            && point.f_77273_ >= 8 && point.f_77273_ <= 11) {
          crossedBridge = true;
        }
        if (point.f_77271_ == 8 && point.f_77273_ > 5) {
          crossedDetour = true;
        }
      }
      if (!crossedBridge || !crossedDetour) {
        throw new IllegalStateException("Soldier route did not use the bridge and go around the corner");
      }
      // Placed 48 blocks along z, clear of the first arena's z range of −14 to 14.
      final BlockPos crossing = origin.m_7918_(0, 0, 48);
      for (int x = -2; x <= 110; x++) {
        for (int z = -3; z <= 5; z++) {
          for (int y = -2; y <= 3; y++) {
            final BlockPos position = crossing.m_7918_(x, y, z);
            original.put(position, level.m_8055_(position));
            BlockState state =
                y < 0 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
            // From x 12 to 90 the layer below the walkway is replaced, with a three-wide
            // waterlogged slab strip at z 0 to 2 as the only footing.
            if (x >= 12 && x <= 90 && y == -1) {
              state = Blocks.f_49990_.m_49966_();
              if (z >= 0 && z <= 2) {
                state =
                    Blocks.f_50411_.m_49966_().m_61124_(BlockStateProperties.f_61362_, true);
              }
            }
            // Edge blocks at z −1 and 3 line both sides of the strip along its whole length.
            if (x >= 12 && x <= 90 && (z == -1 || z == 3) && y == 0) {
              state = Blocks.f_50609_.m_49966_();
            }
            // Blocks at x 44 to 46 sit on top of the strip, providing the raised start for the
            // resume check.
            if (x >= 44 && x <= 46 && z >= 0 && z <= 2 && y == 0) {
              state = Blocks.f_50222_.m_49966_();
            }
            level.m_7731_(position, state, 18);
          }
        }
      }
      entity.m_7678_(2.5, crossing.m_123342_(), crossing.m_123343_() + 1.5, 0.0F, 0.0F);
      entity.m_6853_(true);
      // Accuracy 0 toward x 106; a partial path is accepted as long as its end reaches at least x
      // 30, which is 18 blocks onto the strip.
      final Path railBridge = entity.m_21573_().m_7864_(crossing.m_7918_(106, 0, 1), 0);
      if (!Bots.safeNavigationPath(railBridge) || railBridge.m_77395_().f_77271_ < 30) {
        throw new IllegalStateException("Soldier failed long railed/waterlogged slab crossing");
      }
      // Starts one block higher, on the blocks at x 45.5, and this time the path must be complete.
      entity.m_7678_(45.5, crossing.m_123342_() + 1, crossing.m_123343_() + 1.5, 0.0F, 0.0F);
      entity.m_6853_(true);
      final Path resumed = entity.m_21573_().m_7864_(crossing.m_7918_(106, 0, 1), 0);
      if (!Bots.safeNavigationPath(resumed) || !resumed.m_77403_()) {
        throw new IllegalStateException("Soldier could not resume from bridge midpoint: "
            + (resumed == null ? "no path" : "nodes=" + resumed.m_77398_()
            + ", end=" + resumed.m_77395_() + ", reachable=" + resumed.m_77403_()));
      }
    } finally {
      entity.m_21573_().m_26573_();
      entity.m_146870_();
      original.forEach((position, state) -> level.m_7731_(position, state, 18));
    }
  }

  private BotNavigationDiagnostics() {}
}
