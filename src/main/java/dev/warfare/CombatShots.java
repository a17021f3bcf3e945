/*
 * Holds pre-damage shot snapshots keyed by bullet and victim until a Post event, a lethal claim,
 * prune or clear removes them. A later put for the same pair replaces the earlier entry.
 */
package dev.warfare;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class CombatShots
{
    record Shot(UUID attacker, String weapon, boolean head, float health, long tick)
    {
    }

    private record Key(UUID bullet, UUID victim)
    {
    }

    /**
     * Record keys compare by value, so a freshly built Key finds the stored entry.
     */
    private final Map<Key, Shot> pending = new HashMap<>();

    void put(UUID bullet, UUID victim, Shot shot)
    {
        this.pending.put(new Key(bullet, victim), shot);
    }

    Shot remove(UUID bullet, UUID victim)
    {
        return this.pending.remove(new Key(bullet, victim));
    }

    // Only a shot by the same attacker recorded in the same tick counts as the lethal one
    Shot lethal(UUID bullet, UUID victim, UUID attacker, long tick)
    {
        if (bullet == null || attacker == null)
        {
            return null;
        }
        var shot = this.pending.get(new Key(bullet, victim));
        return shot != null && shot.attacker().equals(attacker) && shot.tick() == tick ? shot : null;
    }

    Shot takeLethal(UUID bullet, UUID victim, UUID attacker, long tick)
    {
        var shot = this.lethal(bullet, victim, attacker, tick);
        if (shot != null)
        {
            // A non-matching entry stays in place, for after or prune to remove later.
            this.pending.remove(new Key(bullet, victim));
        }
        return shot;
    }

    void prune(long tick)
    {
        // Keeps two ticks of slack: prune(100) drops ticks below 98 and keeps 98 and 99.
        this.pending.values().removeIf(shot -> shot.tick() < tick - 2L);
    }

    void clear()
    {
        this.pending.clear();
    }
}
