/*
 * Checks mortar range, firing angles and operating conditions and computes spread using only plain
 * numbers and flags, rejecting NaN and infinite inputs.
 */
package dev.warfare;

/** Pure mortar envelope and dispersion rules, independent from Minecraft types. */
public final class MortarMath {
    /** Minimum plotting range. */
    public static final double MIN_RANGE = 32.0;
    /** Maximum plotting range. */
    public static final double MAX_RANGE = 512.0;

    public static boolean inRange(double range) {
        return Double.isFinite(range) && range >= MIN_RANGE && range <= MAX_RANGE;
    }

    /**
     * Every readiness flag must be true and mounted must be false; the vertical offset must be
     * finite and between 0 and 16 inclusive.
     */
    public static boolean canOperate(boolean hudReady, boolean hasMortar, boolean hasShell,
                                     boolean mounted, boolean aboard, boolean grounded,
                                     double verticalOffset) {
        return hudReady && hasMortar && hasShell && !mounted && aboard && grounded
                && Double.isFinite(verticalOffset) && verticalOffset >= 0.0 && verticalOffset <= 16.0;
    }

    /**
     * Spread grows linearly, from 3.8 at the 32 minimum to 15.8 at the 512 maximum; dispersion
     * adds 13, giving 28.8 at 512.
     */
    public static double aimSpread(double range) { return 3.0 + range * 0.025; }

    public static double dispersion(double range) { return aimSpread(range) + 13.0; }

    /**
     * Pitch must be between 20 and 89 and yaw between -180 and 180, both inclusive.
     */
    public static boolean validAngles(double pitch, double yaw) {
        return Double.isFinite(pitch) && Double.isFinite(yaw)
                && pitch >= 20.0 && pitch <= 89.0 && yaw >= -180.0 && yaw <= 180.0;
    }

    private MortarMath() {}
}
