package dev.warfare.drone.client;

/**
 * Places the return-home cue on the FPV HUD. A found point is scaled onto the screen
 * from its local position; a point outside the comfortable screen area, or one that
 * was not found, is pinned to the nearest edge, so the cue never leaves the FPV view.
 */
public final class HomeIndicator {
	/**
	 * x and y are screen pixels; directionX/Y is a unit vector from the screen centre toward the
	 * cue.
	 */
	public record Placement(int x, int y, boolean edge, double directionX, double directionY) {}
	public static Placement place(double localX, double localZ, boolean found,
			double fallbackX, double fallbackY, int width, int height) {
		double halfWidth = Math.max(1.0, width / 2.0);
		double halfHeight = Math.max(1.0, height / 2.0);
		double directionX = found ? localX * halfWidth : fallbackX;
		double directionY = found ? -localZ * halfHeight : -fallbackY;
		// Non-finite input falls back to a cue pinned straight down.
		if (!Double.isFinite(directionX) || !Double.isFinite(directionY)) {
			directionX = 0.0;
			directionY = 1.0;
			found = false;
		}
		// Inset from each edge by 40% of the half size, capped at 44 pixels and never below 1.
		double reachableX = Math.max(1.0, halfWidth - Math.min(44.0, halfWidth * 0.40));
		double reachableY = Math.max(1.0, halfHeight - Math.min(44.0, halfHeight * 0.40));
		boolean edge = !found || Math.abs(directionX) > reachableX || Math.abs(directionY) > reachableY;
		if (edge) {
			// A zero vector cannot be scaled to the edge, so it points down instead.
			if (Math.hypot(directionX, directionY) < 1.0e-6) {
				directionX = 0.0;
				directionY = 1.0;
			}
			// Dividing by the larger axis ratio puts the point on the inset rectangle's border.
			double scale = Math.max(Math.abs(directionX) / reachableX,
					Math.abs(directionY) / reachableY);
			directionX /= scale;
			directionY /= scale;
		}
		double length = Math.max(1.0e-6, Math.hypot(directionX, directionY));
		return new Placement((int) Math.round(halfWidth + directionX),
				(int) Math.round(halfHeight + directionY), edge,
				directionX / length, directionY / length);
	}
	private HomeIndicator() {}
}
