package dev.warfare.drone;

import java.util.List;
import java.util.UUID;

/**
 * Picks which linked drone carries out a payload order.
 */
public final class PayloadDispatch {

    public record Candidate(UUID id, DroneVariant.Kind kind, boolean busy, int cooldown) {}

    private PayloadDispatch() {}

    /** Default priority: attack drones before bombers. */
    public static UUID choose(List<Candidate> candidates, boolean hasBombs) {
        return choose(candidates, hasBombs, false);
    }

    /** Picks the first idle drone of the preferred kind in list order, then of the other kind;
     *  bombers must also be allowed to drop. Returns null if none qualifies. */
    public static UUID choose(List<Candidate> candidates, boolean hasBombs, boolean bomberFirst) {
        List<DroneVariant.Kind> order = bomberFirst
                ? List.<DroneVariant.Kind>of(DroneVariant.Kind.BOMBER, DroneVariant.Kind.ATTACK)
                : List.<DroneVariant.Kind>of(DroneVariant.Kind.ATTACK, DroneVariant.Kind.BOMBER);
        for (DroneVariant.Kind kind : order) {
            for (Candidate candidate : candidates) {
                // Busy drones and kinds other than ATTACK and BOMBER are never chosen.
                if (candidate.busy || candidate.kind != kind) {
                    continue;
                }
                // Attack drones skip the drop check; bombers must pass BombRules for their
                // cooldown.
                if (kind != DroneVariant.Kind.ATTACK
                        && !BombRules.canDrop(kind, candidate.cooldown, false, hasBombs)) {
                    continue;
                }
                return candidate.id;
            }
        }
        return null;
    }
}
