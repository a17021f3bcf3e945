package dev.warfare;

/** Side-effect-free respawn rules. */
public final class RespawnRules {
	/**
	 * Twenty seconds at twenty ticks per second, 400 ticks.
	 */
	public static final int COMBAT_TICKS = 20 * 20;
	public static final int DELAY_TICKS = 100;

	/** Requires a matching team, all three flags set, no enemies and no blocking flag. */
	public static boolean teammateAvailable(int team, int zoneTeam, boolean sameZone, boolean alive, boolean canSpawn, int enemies, boolean blocked) {
		// A negative team never matches.
		return team >= 0 && team == zoneTeam && sameZone && alive && canSpawn && enemies == 0 && !blocked;
	}

	/** Combat tags decay by absolute deadlines. */
	public static int cooldown(long now, long lastCombat) {
		// A negative lastCombat means no combat tag.
		if(lastCombat < 0) return 0;
		// Remaining ticks clamped to 0..400; for example lastCombat 1000 and now 1300 gives 100.
		return (int)Math.max(0, Math.min(COMBAT_TICKS, lastCombat + COMBAT_TICKS - now));
	}

	/** The zone must belong to the team and hold no enemies. */
	public static boolean zoneAvailable(int zoneTeam, int team, int enemies) {
		return team >= 0 && zoneTeam == team && enemies == 0;
	}

	private RespawnRules() {}
}
