/*
 * Turns a drone's rotor state into target volume and pitch, and eases a playing value toward its
 * target. crowdGain lowers loudness as more drones are heard at once, targets combines variant
 * tone, pilot or world voice and that crowd gain into one Targets pair, and damp closes part of
 * the gap between a current value and a target according to elapsed time.
 */
package dev.warfare.drone.client;

import dev.warfare.drone.CompatMath;
import dev.warfare.drone.DroneVariant;

/**
 * All hearing-specific compensation in one testable place.
 */
public final class AudioDynamics {
    private static final double MINIMUM_CROWD_GAIN = 0.28;

    public record Targets(float volume, float pitch) {}

    private AudioDynamics() {
    }

    public static float crowdGain(int localDroneCount) {
        // Counts below one are treated as one, so the result runs from 1.0 down to the floor: 4
        // drones give 1/sqrt(4) = 0.5, while 16 give 0.25, which is raised to 0.28.
        return (float)Math.max(MINIMUM_CROWD_GAIN, 1.0 / Math.sqrt(Math.max(1, localDroneCount)));
    }

    public static Targets targets(DroneVariant.Kind kind, float rotorSpeed, float rotorDeflection,
                                  boolean localPilotVoice, boolean own, float crowdGain, float ambientPitch) {
        // Non-finite inputs fall back to silence at neutral pitch.
        if (!Float.isFinite(rotorSpeed) || !Float.isFinite(rotorDeflection)) {
            return new Targets(0.0F, 1.0F);
        }
        rotorSpeed = CompatMath.clamp(rotorSpeed, 0.0F, 1.0F);
        rotorDeflection = CompatMath.clamp(rotorDeflection, 0.0F, 1.5F);
        // Per-variant pitch tone.
        float variantTone = switch (kind) {
            case CAMERA -> 1.00F;
            case THERMAL -> 0.94F;
            case BOMBER -> 0.80F;
            case ATTACK -> 1.12F;
        };
        // The drone flagged as own is never quieted by the crowd.
        float crowd = own ? 1.0F : CompatMath.clamp(crowdGain, (float)MINIMUM_CROWD_GAIN, 1.0F);
        // Pilot voice grows with deflection to the power 1.5, e.g. own at deflection 1.0 gives
        // 0.34; the world voice for own runs from 0.28 idle to 0.50 at full speed.
        float volume = localPilotVoice
                ? (float)Math.pow(rotorDeflection, 1.5) * (own ? 0.34F : 0.10F)
                : (own ? 0.28F : 0.20F) + rotorSpeed * 0.22F;
        // For example a CAMERA drone at full speed gets 0.87 + 0.48 = 1.35, shifted by at most 1.5
        // percent of ambient pitch.
        float pitch = localPilotVoice
                ? 0.88F + Math.min(rotorDeflection, 1.3F) * 0.23F
                : (0.87F + rotorSpeed * 0.48F) * variantTone
                  * (1.0F + CompatMath.clamp(ambientPitch, -0.015F, 0.015F));
        return new Targets(volume * crowd, pitch);
    }

    public static float damp(float current, float target, double elapsedSeconds, double timeConstantSeconds) {
        // Moves the fraction 1 - e^(-t/tau) of the gap: when elapsed equals the time constant
        // about 63 percent is covered, and negative elapsed time changes nothing.
        return current + (target - current) * (float)-Math.expm1(-Math.max(0.0, elapsedSeconds) / timeConstantSeconds);
    }
}
