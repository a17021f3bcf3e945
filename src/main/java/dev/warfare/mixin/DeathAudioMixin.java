/*
 * Lets DeathAudio mute client sound and resume it later through the sound engine. On construction
 * the engine registers itself with DeathAudio.bind. warfare$silence records up to 1024 active
 * sounds that DeathAudio.retain picks, then calls the engine's m_120311_, and warfare$restore
 * replays qualifying retained sounds through play. Meanwhile play, playDelayed and
 * queueTickingSound are cancelled whenever DeathAudio.allows refuses the sound, and tick triggers
 * a restore once the game is unpaused and DeathAudio no longer reports muted.
 */
package dev.warfare.mixin;

import dev.warfare.client.DeathAudio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SoundEngine.class, remap = false)
public abstract class DeathAudioMixin implements DeathAudio.Engine {
    /**
     * Shadowed map of active sound instances to their channels; silence reads only its keys.
     */
    @Shadow(aliases = "f_120226_", remap = false) @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;
    /**
     * Sounds to replay later; capped at 1024 and emptied by silence, restore and destroy.
     */
    @Unique private final List<SoundInstance> warfare$retained = new ArrayList<>();

    @Inject(method = "<init>", at = @At("RETURN"))
    private void warfare$bind(CallbackInfo callback) {
        DeathAudio.bind(this);
    }

    public void warfare$silence() {
        warfare$retained.clear();
        // Walks the map before m_120311_ runs, so the list reflects what was active at the moment
        // of silencing.
        for (SoundInstance instance : instanceToChannel.keySet()) {
            if (DeathAudio.retain(instance) && warfare$retained.size() < 1024) warfare$retained.add(instance);
        }
        ((SoundEngine) (Object) this).m_120311_();
    }

    public void warfare$restore(boolean includeLooping) {
        // Returns while m_91104_ holds without clearing the list, so the tick hook can try again
        // on a later tick.
        if (includeLooping && Minecraft.m_91087_().m_91104_()) return;
        // Replays an instance only if m_7767_ is true and, for tickable sounds, m_7801_ is false;
        // replay goes through play, so warfare$play and DeathAudio.allows still filter it.
        if (includeLooping) for (SoundInstance instance : warfare$retained) if (instance.m_7767_() && (!(instance instanceof TickableSoundInstance tickable) || !tickable.m_7801_())) ((SoundEngine) (Object) this).m_120312_(instance);
        // Cleared even when includeLooping is false, which drops the retained sounds without
        // replaying any.
        warfare$retained.clear();
    }

    @Inject(method = {"play", "m_120312_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$play(SoundInstance instance, CallbackInfo callback) {
        if (!DeathAudio.allows(instance)) callback.cancel();
    }

    @Inject(method = {"playDelayed", "m_120276_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$delayed(SoundInstance instance, int delay, CallbackInfo callback) {
        if (!DeathAudio.allows(instance)) callback.cancel();
    }

    @Inject(method = {"queueTickingSound", "m_120282_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$ticking(TickableSoundInstance instance, CallbackInfo callback) {
        if (!DeathAudio.allows(instance)) callback.cancel();
    }

    @Inject(method = {"tick", "m_120302_"}, at = @At("HEAD"), remap = false)
    private void warfare$restoreAfterPause(boolean paused, CallbackInfo callback) {
        // Fires each unpaused tick while sounds are retained and the mute is over, so they return
        // on the first such tick.
        if (!paused && !DeathAudio.muted() && !warfare$retained.isEmpty()) warfare$restore(true);
    }

    @Inject(method = {"destroy", "m_120304_"}, at = @At("HEAD"), remap = false)
    private void warfare$release(CallbackInfo callback) {
        warfare$retained.clear();
    }
}
