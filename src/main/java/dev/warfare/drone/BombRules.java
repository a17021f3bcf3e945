package dev.warfare.drone;

/** Bomb release conditions. */
public final class BombRules {
	public static final int COOLDOWN_TICKS = 40;
	public static final int FUSE_TICKS = 60;

	private BombRules() {
	}

	/**
	 * @param kind selected drone kind
	 * @param cooldown remaining cooldown ticks
	 * @param creative whether the pilot is in creative mode
	 * @param hasTnt whether the pilot carries TNT
	 * @return whether release is permitted
	 */
	public static boolean canDrop(DroneVariant.Kind kind, int cooldown, boolean creative, boolean hasTnt) {
		// Only bombers with no cooldown left may drop. Either creative mode or carried TNT
		// is enough.
		return kind == DroneVariant.Kind.BOMBER && cooldown == 0 && (creative || hasTnt);
	}
}
