package dev.warfare;

import net.minecraft.util.Mth;

/**
 * A bot's aim at its current target: the target's ground velocity from visible samples, the lead
 * to aim ahead of it, and the view turning toward the wanted angles at a limited speed.
 */
final class BotAimTracking {
    /** Blocks a bullet covers per tick, used to turn range into flight time. */
    private static final double BULLET_SPEED = 12.0;
    /** Lead never exceeds this many blocks. */
    private static final double MAX_LEAD = 4.0;
    /** A new lead error is drawn this often. */
    private static final long SAMPLE_TICKS = 20;

    /**
     * An error of 1.0 means the lead is judged exactly.
     */
    private double lastX, lastZ, velocityX, velocityZ, error = 1.0, speed;
    /**
     * Long.MIN_VALUE means no sample yet, so the first observe() always draws an error and starts
     * with zero velocity.
     */
    private long lastTick = Long.MIN_VALUE, nextSample = Long.MIN_VALUE;
    private float yaw, pitch;

    boolean needsLeadSample(long tick) {
        return tick >= nextSample;
    }

    /**
     * Records where the target stands. {@code random} (0 to 1) sets how badly the bot judges the
     * lead until the next sample; it is only read when a sample is due.
     */
    void observe(double x, double z, long tick, int level, double random) {
        if (needsLeadSample(tick)) {
            double skill = BotTactics.skill(level);
            // Up to ±60 % misjudged at level 1, ±10 % at level 99.
            error = 1.0 + (random * 2.0 - 1.0) * (0.6 - 0.5 * skill);
            nextSample = tick + SAMPLE_TICKS;
        }
        // A second call in the same tick may still draw an error above, but it leaves velocity
        // alone.
        if (tick == lastTick) return;
        // A gap over 10 ticks, or time running backwards, counts as a fresh sighting.
        boolean tracked = lastTick != Long.MIN_VALUE && tick > lastTick && tick - lastTick <= 10;
        if (tracked) {
            // Smoothed, so one odd sample does not throw the aim.
            long elapsed = tick - lastTick;
            // This averages the old velocity with the latest step per tick. Moving 3 blocks in 2
            // ticks from rest gives 0.75.
            velocityX = velocityX * 0.5 + (x - lastX) / elapsed * 0.5;
            velocityZ = velocityZ * 0.5 + (z - lastZ) / elapsed * 0.5;
        } else {
            // First sight, or seen again after a gap: the old velocity says nothing.
            velocityX = 0.0;
            velocityZ = 0.0;
        }
        lastX = x;
        lastZ = z;
        lastTick = tick;
    }

    double leadX(int level, double range) {
        return lead(velocityX, level, range);
    }

    double leadZ(int level, double range) {
        return lead(velocityZ, level, range);
    }

    /** Low levels lead only part of the way; level 99 leads fully, with its judged error. */
    private double lead(double velocity, int level, double range) {
        // Flight time is range / 12 ticks. At 24 blocks that is 2 ticks, so a target moving 0.5
        // per tick is led 1 block before error and skill scaling.
        double lead = velocity * (range / BULLET_SPEED) * error * (0.4 + 0.6 * BotTactics.skill(level));
        // The lead is capped at ±4 blocks whatever the speed or range.
        return Math.max(-MAX_LEAD, Math.min(MAX_LEAD, lead));
    }

    /** Turns toward the wanted angles by at most one step each; before the reaction delay ends, at half speed. */
    void turn(float wantedYaw, float wantedPitch, float yawStep, float pitchStep, boolean ready) {
        float scale = ready ? 1.0F : 0.5F;
        float yawChange = Mth.m_14036_(Mth.m_14177_(wantedYaw - yaw), -yawStep * scale, yawStep * scale);
        float pitchChange = Mth.m_14036_(wantedPitch - pitch, -pitchStep * scale, pitchStep * scale);
        yaw = Mth.m_14177_(yaw + yawChange);
        pitch = Mth.m_14036_(pitch + pitchChange, -90.0F, 90.0F);
        // This is the length of the combined yaw and pitch step, in degrees.
        speed = Math.sqrt(yawChange * yawChange + pitchChange * pitchChange);
    }

    float yaw() {
        return yaw;
    }

    float pitch() {
        return pitch;
    }

    /** Degrees the aim moved in the last turn. */
    double speed() {
        return speed;
    }

    /** Starts over from the bot's current view for a new target. */
    void reset(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        speed = 0.0;
        velocityX = 0.0;
        velocityZ = 0.0;
        error = 1.0;
        // Clearing both ticks makes the next observe() a fresh sighting with a newly drawn error.
        lastTick = Long.MIN_VALUE;
        nextSample = Long.MIN_VALUE;
    }
}
