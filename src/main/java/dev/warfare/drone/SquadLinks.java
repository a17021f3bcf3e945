/*
 * Holds an immutable list of linked drone ids and the primary one. Every change builds a new
 * record through the canonical constructor. That constructor drops nulls and repeats and keeps the
 * first eight. The primary is always in the list, or null only when the list is empty.
 */
package dev.warfare.drone;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Up to eight distinct linked drones, one of which is the primary selection. */
public record SquadLinks(List<UUID> drones, UUID primary) {
    public static final int MAX_DRONES = 8;
    public static final SquadLinks EMPTY = new SquadLinks(List.of(), null);
    /**
     * A primary that is missing or no longer listed falls back to the first drone.
     */
    public SquadLinks { ArrayList<UUID> copy = new ArrayList<>(); for (UUID id : drones) { if (id != null && !copy.contains(id)) copy.add(id); if (copy.size() == MAX_DRONES) break; } drones = List.copyOf(copy); primary = primary == null || !drones.contains(primary) ? drones.isEmpty() ? null : drones.get(0) : primary; }
    /**
     * The split limit of nine means text after the eighth comma stays in one piece. Malformed
     * entries are skipped, and an unknown primary becomes the first drone.
     */
    public static SquadLinks parse(String drones, String primary) { ArrayList<UUID> found = new ArrayList<>(); for (String value : drones.split(",", MAX_DRONES + 1)) { if (found.size() == MAX_DRONES) break; UUID id = uuid(value); if (id != null) found.add(id); } return new SquadLinks(found, uuid(primary)); }
    private static UUID uuid(String value) { try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) { return null; } }
    /**
     * Only the drone list is packed, so the primary must be stored separately.
     */
    public String packed() { return String.join(",", drones.stream().map(UUID::toString).toList()); }
    /**
     * Adding is ignored when the id is already present or eight drones are linked.
     */
    public SquadLinks add(UUID id) { ArrayList<UUID> next = new ArrayList<>(drones); if (!next.contains(id) && next.size() < MAX_DRONES) next.add(id); return new SquadLinks(next, primary); }
    public SquadLinks select(UUID id) { return id != null && drones.contains(id) ? new SquadLinks(drones, id) : this; }
    /**
     * Removing the primary makes the first remaining drone primary.
     */
    public SquadLinks remove(UUID id) { ArrayList<UUID> next = new ArrayList<>(drones); next.remove(id); return new SquadLinks(next, primary); }
    /**
     * Moves to the next drone and wraps from the last back to the first.
     */
    public SquadLinks cycle() { return drones.isEmpty() ? this : select(drones.get((drones.indexOf(primary) + 1) % drones.size())); }
    /**
     * Gives the primary's 1-based position, or 0 when no drones are linked.
     */
    public int primaryNumber() { return primary == null ? 0 : drones.indexOf(primary) + 1; }
}
