/*
 * Ranks capture zones for one of two sides (0 counts russia, 1 counts ukraine) and picks or keeps
 * an objective index. priority gives 0 for defense, 1 for a capture target, 2 for a zone the side
 * owns and 3 for ineligible. select chooses the nearest zone with the best eligible priority.
 * committed keeps the current zone while meaningful still holds, and falls back to select when it
 * does not. Occupancy builds per-side counts and the keeper flag that feed each Zone.
 */
package dev.warfare;

import java.util.List;
import java.util.TreeSet;

final class BotObjectivePolicy {
  static final int MIN_CAPTURERS = 3;
  static final int MAX_CAPTURERS = 6;
  static final double NEARBY_DEFENSE_SQUARED = 64.0 * 64.0;

  static <T> int assignmentIndex(final List<T> points, final T assigned) {
    return assigned == null ? -1 : points.indexOf(assigned);
  }

  record Zone(int owner, int russia, int ukraine, double distanceSquared,
      boolean captureKeeper, boolean playerCovered, int observedEnemies, boolean unreachable) {
    Zone(final int owner, final int russia, final int ukraine, final double distanceSquared) {
      this(owner, russia, ukraine, distanceSquared, false, false, 0, false);
    }
    Zone(final int owner, final int russia, final int ukraine, final double distanceSquared,
        final boolean captureKeeper) {
      this(owner, russia, ukraine, distanceSquared, captureKeeper, false, 0, false);
    }
    Zone(final int owner, final int russia, final int ukraine, final double distanceSquared,
        final boolean captureKeeper, final boolean playerCovered) {
      this(owner, russia, ukraine, distanceSquared, captureKeeper, playerCovered, 0, false);
    }
    Zone(final int owner, final int russia, final int ukraine, final double distanceSquared,
        final boolean captureKeeper, final boolean playerCovered, final int observedEnemies) {
      this(owner, russia, ukraine, distanceSquared, captureKeeper, playerCovered, observedEnemies, false);
    }

    /**
     * Takes the larger of the enemies seen and the enemies counted in the zone, so unseen
     * occupants still count.
     */
    int threats(final int side) {
      return Math.max(observedEnemies, side == 0 ? ukraine : russia);
    }
  }

  /** A zone needs defense when it is contested, or when enemies stand on a zone not owned by them. */
  static boolean needsDefense(final Zone zone, final int side) {
    return priority(zone, side) == 0;
  }

  private static int priority(final Zone zone, final int side) {
    if (zone.unreachable()) {
      return 3;
    }
    final int enemy = side == 0 ? zone.ukraine() : zone.russia();
    final int own = side == 0 ? zone.russia() : zone.ukraine();
    // Example for side 0: owner 0 with ukraine 1 gives priority 0, and so does any zone holding
    // both sides; with owner 1 and ukraine 2 the enemy owns it, so this check fails.
    if ((zone.russia() > 0 && zone.ukraine() > 0)
        || zone.owner() != 1 - side && enemy > 0) {
      return 0;
    }
    if (zone.owner() == side) {
      return 2;
    }
    // A zone not owned by the side is dropped to 3 once a player covers it or at least three of
    // its own bots are there, unless this bot is a keeper; for example, owner 1, russia 0, ukraine
    // 2 gives side 0 a priority of 1.
    return !zone.captureKeeper()
        && (zone.playerCovered() || own >= MIN_CAPTURERS) ? 3 : 1;
  }

  static int select(final List<Zone> zones, final int current, final int side,
      final int spare) {
    // Uses the raw priority, so only a real capture target can cause distant defense zones to be
    // demoted.
    final boolean captureTargetExists =
        zones.stream().anyMatch(zone -> priority(zone, side) == 1);
    final int bestPriority = zones.stream()
        .mapToInt(zone -> eligiblePriority(zone, side, captureTargetExists))
        .min().orElse(3);
    // Returns −1 when every zone is ineligible, including an empty list.
    if (bestPriority == 3) {
      return -1;
    }
    if (bestPriority == 2 && current >= 0 && current < zones.size()) {
      // Stay on the current owned zone rather than flipping between equally ranked ones.
      if (eligiblePriority(zones.get(current), side, captureTargetExists) == bestPriority) {
        return current;
      }
    }
    int bestIndex = -1;
    double bestDistance = Double.POSITIVE_INFINITY;
    for (int k = 0; k < zones.size(); k++) {
      if (eligiblePriority(zones.get(k), side, captureTargetExists) == bestPriority
          && zones.get(k).distanceSquared() < bestDistance) {
        bestIndex = k;
        bestDistance = zones.get(k).distanceSquared();
      }
    }
    // On a distance tie the current zone wins over the first index the scan found.
    if (current >= 0 && current < zones.size()
        && eligiblePriority(zones.get(current), side, captureTargetExists) == bestPriority
        && zones.get(current).distanceSquared() == bestDistance) {
      return current;
    }
    return bestIndex;
  }

  private static int eligiblePriority(final Zone zone, final int side,
      final boolean captureTargetExists) {
    // A defense zone more than 64 blocks away drops to 3 while any capture target exists; for
    // example, a contested zone at 80 blocks loses to a capture target at 200.
    return needsDefense(zone, side) && zone.distanceSquared() > NEARBY_DEFENSE_SQUARED
        && captureTargetExists ? 3 : priority(zone, side);
  }

  /** Whether staying committed to this zone still makes sense. */
  static boolean meaningful(final Zone zone, final int side, final boolean playerObjective,
      final boolean playerThreat) {
    if (zone.unreachable()) {
      return false;
    }
    if (needsDefense(zone, side)) {
      return true;
    }
    if (zone.owner() == side || zone.playerCovered()) {
      return false;
    }
    final int sideCount = side == 0 ? zone.russia() : zone.ukraine();
    // A zone being captured stays meaningful while this bot is a keeper, a player threat is
    // flagged, or fewer than 3 own bots (6 for a player objective) stand on it.
    return zone.captureKeeper()
        || playerThreat
        || sideCount < (playerObjective ? MAX_CAPTURERS : MIN_CAPTURERS);
  }

  static int committed(final List<Zone> zones, final int current, final int side,
      final int spare, final boolean playerObjective, final boolean playerThreat) {
    if (current >= 0 && current < zones.size()
        && meaningful(zones.get(current), side, playerObjective, playerThreat)) {
      if (needsDefense(zones.get(current), side)) {
        return current;
      }
      int bestIndex = -1;
      double bestDistance = Double.POSITIVE_INFINITY;
      for (int k = 0; k < zones.size(); k++) {
        final Zone zone = zones.get(k);
        final int own = side == 0 ? zone.russia() : zone.ukraine();
        final int enemy = side == 0 ? zone.ukraine() : zone.russia();
        // Diverts only to an owned zone that needs defense, where enemies outnumber own bots and
        // which lies within 64 blocks, picking the nearest; otherwise the current zone is kept.
        if (needsDefense(zone, side) && zone.owner() == side && enemy > own
            && zone.distanceSquared() <= NEARBY_DEFENSE_SQUARED
            && zone.distanceSquared() < bestDistance) {
          bestIndex = k;
          bestDistance = zone.distanceSquared();
        }
      }
      return bestIndex >= 0 ? bestIndex : current;
    }
    return select(zones, current, side, spare);
  }

  private BotObjectivePolicy() {
  }

  /** Counts players and bots per side at a single objective. */
  static final class Occupancy {
    private final int[] counts = new int[2];
    private final int[] players = new int[2];
    private final List<TreeSet<Integer>> bots = List.of(new TreeSet<>(), new TreeSet<>());

    /**
     * Negative ids count as players and are never deduplicated; a bot id adds to the count only
     * the first time it is seen for that side, and sides outside 0 and 1 are ignored.
     */
    void include(final int side, final int botId) {
      if (side < 0 || side > 1) {
        return;
      }
      if (botId < 0) {
        counts[side]++;
        players[side]++;
      } else if (bots.get(side).add(botId)) {
        counts[side]++;
      }
    }

    int count(final int side) {
      return counts[side];
    }

    boolean playerCovered(final int side) {
      return players[side] > 0;
    }

    /**
     * headSet size is the number of smaller ids present, so only the six lowest bot ids qualify;
     * with ids {2, 5, 9, 11, 14, 20, 31}, id 31 has six below it and is not a keeper.
     */
    boolean keeper(final int side, final int botId) {
      return !playerCovered(side)
          && bots.get(side).contains(botId)
          && bots.get(side).headSet(botId).size() < MAX_CAPTURERS;
    }
  }
}
