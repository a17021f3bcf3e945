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
	 * @param approved whether a direct drop is allowed
	 * @param static_ whether the bomb run finished
	 * @return whether release is permitted
	 */
	public static boolean canDrop(DroneVariant.Kind kind, int cooldown, boolean approved, boolean static_) {
		// Only bombers with no cooldown left may drop. Either an approved direct drop or a
		// finished bomb run is enough.
		return kind == DroneVariant.Kind.BOMBER && cooldown == 0 && (approved || static_);
	}
}
