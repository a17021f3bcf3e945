/*
 * Tracks the single sound allowed to play while the death effect silences the others. The field is
 * volatile, so a change made by begin or end on one thread is visible to readers on other threads.
 */
package dev.warfare.client;

import java.util.Objects;

final class DeathAudioState<T> {
    private volatile T ringing;

    boolean begin(T sound) {
        if (ringing != null) return false;
        // Null is rejected because null marks the inactive state.
        ringing = Objects.requireNonNull(sound);
        return true;
    }

    boolean active() {
        return ringing != null;
    }

    boolean allows(T sound) {
        // The check is by identity, so only that exact instance passes.
        return ringing == null || sound == ringing;
    }

    boolean end() {
        boolean ended = ringing != null;
        ringing = null;
        return ended;
    }

    static boolean retain(boolean looping, boolean music) {
        return looping && !music;
    }
}
