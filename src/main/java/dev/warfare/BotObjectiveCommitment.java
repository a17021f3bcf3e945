/*
 * Remembers failed targets by object identity and blocks each one for 600 ticks after its
 * rejection. blocked purges expired entries before checking, and shift moves every expiry later by
 * a positive delta.
 */
package dev.warfare;

import java.util.IdentityHashMap;

final class BotObjectiveCommitment<T> {
  static final long RETRY_TICKS = 600L;
  private final IdentityHashMap<T, Long> failed = new IdentityHashMap<>();

  void reject(final T target, final long tick) {
    if (target != null) {
      failed.put(target, tick + RETRY_TICKS);
    }
  }

  boolean blocked(final T target, final long tick) {
    failed.entrySet().removeIf(entry -> tick >= entry.getValue());
    return failed.containsKey(target);
  }

  void shift(final long delta) {
    if (delta > 0) {
      failed.replaceAll((target, tick) -> tick + delta);
    }
  }
}
