/*
 * Timing and colour maths behind UiMotion, with no game state. settle tracks one owner and
 * section, reveal staggers the eased value by vertical position, and mix and approach blend
 * colours and hover amounts.
 */
package dev.warfare.client;

import java.lang.ref.WeakReference;

/** Deterministic, retained presentation state; no Minecraft classes are referenced. */
public final class UiMotionState {
    private final WeakReference<Object> empty = new WeakReference<>(null);
    private WeakReference<Object> owner = empty;
    private int section;
    private long started;
    private boolean initialized;

    /** Cubic ease-out measured from when the owner or section last changed. */
    public float settle(Object current, int section, long nowNanos, boolean reduced) {
        if (current != owner.get() || section != this.section || !initialized) {
            owner = new WeakReference<>(current);
            this.section = section;
            started = nowNanos;
            initialized = true;
        }
        if (reduced) return 1.0F;
        // The duration is 160 ms, so at 80 ms the linear 0.5 eases to 0.875.
        double value = Math.max(0.0D, Math.min(1.0D, (nowNanos - started) / 160_000_000.0D));
        return (float) (1.0D - Math.pow(1.0D - value, 3.0D));
    }

    public static float reveal(float value, int y) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        // Rows fall into 24 px bands that cycle through four delays of 0.035 each. For example, y
        // 50 gets a 0.07 delay, so t 0.5 reveals (0.5 - 0.07) / 0.93 ≈ 0.46.
        float downward = Math.floorMod(y / 24, 4) * 0.035F;
        return Math.max(0.0F, Math.min(1.0F, (t - downward) / (1.0F - downward)));
    }

    public void clear() {
        // After clear, the next settle call restarts the timer even for the same owner.
        owner.clear();
        owner = empty;
        initialized = false;
    }

    public static int mix(int start, int end, float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        int result = 0;
        // Each byte, alpha included, is interpolated and rounded separately, so halfway from
        // 0xFF000000 to 0xFFFFFFFF gives 0xFF808080.
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = start >>> shift & 255;
            int b = end >>> shift & 255;
            result |= Math.round(a * (1.0F - t) + b * t) << shift;
        }
        return result;
    }

    /** Exponential smoothing with a 45 ms time constant; elapsed time is capped at 250 ms. */
    public static float approach(float current, float target, long elapsedNanos) {
        long bounded = Math.max(0L, Math.min(250_000_000L, elapsedNanos));
        // A 45 ms step closes about 63% of the gap, and the 250 ms cap closes over 99%.
        return (float) (current + (target - current) * (1.0D - Math.exp(-bounded / 45_000_000.0D)));
    }
}
