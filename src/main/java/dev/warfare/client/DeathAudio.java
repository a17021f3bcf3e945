/*
 * Mutes game audio during the death effect through a static front. DeathAudioState records the one
 * ringing sound allowed through, and the bound Engine applies silence and restore. begin and end
 * call the engine only when the state actually changes, and bind silences at once if an effect is
 * already running.
 */
package dev.warfare.client;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public final class DeathAudio {
    private static final DeathAudioState<SoundInstance> state = new DeathAudioState<>();
    private static Engine engine;

    public interface Engine {
        void warfare$silence();
        void warfare$restore(boolean playingGroup);
    }

    public static void bind(Engine audio) {
        engine = audio;
        if (state.active()) engine.warfare$silence();
    }

    /**
     * A second begin while a sound is ringing is ignored, so silence is applied only once.
     */
    static void begin(SoundInstance ringing) {
        if (state.begin(ringing) && engine != null) engine.warfare$silence();
    }

    static void end(boolean playingGroup) {
        // Restores only if something was ringing; with no engine bound, the state still clears.
        if (state.end() && engine != null) engine.warfare$restore(playingGroup);
    }

    public static boolean muted() {
        return state.active();
    }

    public static boolean allows(SoundInstance instance) {
        return state.allows(instance);
    }

    /**
     * Looping sounds are retained unless their source is MUSIC.
     */
    public static boolean retain(SoundInstance instance) {
        return DeathAudioState.retain(instance.m_7775_(),
                instance.m_8070_() == SoundSource.MUSIC);
    }

    private DeathAudio() {
    }
}
