/*
 * Computes the pulse used to tint contested zones. The value is 0 when uncontested and a steady
 * 0.65 while pending; otherwise it follows a 1.25 s cosine wave between 0.35 and 1.0. color turns
 * this value into a blend toward Ui.INK, and outline turns it into an alpha.
 */
package dev.warfare.client;

public final class ContestedZoneVisual {
    public static float intensity(boolean contested, boolean pending, long nanos) {
        if (!contested) return 0f;
        if (pending) return .65f;
        double period = 1_250_000_000D;
        // floorMod keeps phase in 0..1 even for negative nanos. Phase 0 gives 0.35 and phase 0.5
        // gives 1.0.
        double phase = Math.floorMod(nanos, (long) period) / period;
        return (float) (.35 + .65 * (.5 - .5 * Math.cos(phase * Math.PI * 2)));
    }

    public static int color(int base, boolean contested, boolean pending, long nanos) {
        float value = intensity(contested, pending, nanos);
        return value == 0f ? base : UiMotionState.mix(base, Ui.INK, .12f + .23f * value);
    }

    public static int outline(boolean contested, boolean pending, long nanos) {
        // Alpha is 100 + 130 × intensity, for example 185 while pending. An uncontested zone
        // returns 0, which means no outline.
        return contested ? (Math.round(100f + 130f * intensity(true, pending, nanos)) << 24) | 0xd7ae66 : 0;
    }

    private ContestedZoneVisual() {
    }
}
