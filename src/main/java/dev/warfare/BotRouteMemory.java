/*
 * Records where a bot has recently been and how its distance to the goal changes, with every
 * distance kept squared. goal resets all history once the goal moves more than 12 blocks. sample
 * adds trail points and notes progress, which stalled and penalty then read. reject and rejected
 * track failed spots for 200 ticks. shift moves all stored ticks forward so that ages stay the
 * same across a tick jump.
 */
package dev.warfare;

import java.util.ArrayDeque;

final class BotRouteMemory {
  private record Visit(double x, double z, long tick) {}

  private final ArrayDeque<Visit> visits = new ArrayDeque<>();
  private final ArrayDeque<Visit> failed = new ArrayDeque<>();
  private double goalX, goalZ, best = Double.POSITIVE_INFINITY;
  private long advance;
  private boolean initialized;

  void shift(final long ticks) {
    if (ticks <= 0) {
      return;
    }
    // advance is only a real tick once goal has run, so it is shifted only then.
    if (initialized) {
      advance += ticks;
    }
    shift(visits, ticks);
    shift(failed, ticks);
  }

  private static void shift(final ArrayDeque<Visit> queue, final long ticks) {
    final ArrayDeque<Visit> copy = new ArrayDeque<>(queue);
    queue.clear();
    for (final Visit visit : copy) {
      queue.addLast(new Visit(visit.x, visit.z, visit.tick + ticks));
    }
  }

  void goal(final double x, final double z, final long now) {
    // The value 144 compares squared distance, so the reset threshold is 12 blocks.
    if (!initialized || distance(x, z, goalX, goalZ) > 144.0) {
      goalX = x;
      goalZ = z;
      best = Double.POSITIVE_INFINITY;
      advance = now;
      visits.clear();
      failed.clear();
      initialized = true;
    }
  }

  void sample(final double x, final double z, final long now) {
    visits.removeIf(v -> now - v.tick > 600);
    final Visit last = visits.peekLast();
    // A new point is added only after moving at least 3 blocks, and only the newest 48 points are
    // kept.
    if (last == null || distance(x, z, last.x, last.z) >= 3.0 * 3.0) {
      visits.addLast(new Visit(x, z, now));
      while (visits.size() > 48) {
        visits.removeFirst();
      }
    }
    final double current = distance(x, z, goalX, goalZ);
    // Progress must improve the squared distance by more than 4, so small jitter never refreshes
    // advance.
    if (current < best - 4.0) {
      best = current;
      advance = now;
    }
  }

  void reject(final double x, final double z, final long now) {
    failed.removeIf(v -> now - v.tick >= 200);
    failed.addLast(new Visit(x, z, now));
    while (failed.size() > 16) {
      failed.removeFirst();
    }
  }

  boolean rejected(final double x, final double z, final long now) {
    return failed.stream().anyMatch(v -> now - v.tick < 200
        && distance(x, z, v.x, v.z) < 16.0);
  }

  boolean stalled(final long now) {
    return initialized && now - advance >= 120;
  }

  double penalty(final double x, final double z, final long now) {
    double value = 0.0;
    for (final Visit visit : visits) {
      final long age = now - visit.tick;
      if (age < 20 || age > 600) {
        continue;
      }
      final double d = distance(x, z, visit.x, visit.z);
      if (d < 36.0) {
        // Visits within 6 blocks and aged 20 to 600 ticks add up to 180 each, scaled down by
        // distance and age; d = 9 at age 300 adds 180 × 0.75 × 0.5 = 67.5, and the total is capped
        // at 900.
        value += 180.0 * (1.0 - d / 36.0) * (1.0 - age / 600.0);
      }
    }
    return Math.min(900.0, value);
  }

  private static double distance(final double ax, final double az, final double bx,
      final double bz) {
    final double dx = ax - bx;
    final double dz = az - bz;
    return dx * dx + dz * dz;
  }
}
