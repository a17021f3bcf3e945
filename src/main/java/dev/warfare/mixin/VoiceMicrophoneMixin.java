package dev.warfare.mixin;

import dev.warfare.client.VoiceControls;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Bridges Warfare's controls into Simple Voice Chat's client microphone processor.
///
/// While [VoiceControls#managed()] is true, each decision below is answered from Warfare's
/// controls instead of the upstream implementation.
@Mixin(targets = "de.maxhenkel.voicechat.voice.client.MicrophoneProcessor", remap = false)
public abstract class VoiceMicrophoneMixin {
    /**
     * Bound to the processor's own mute state, so the Warfare override still respects a player who
     * muted themselves.
     */
    @Shadow(remap = false) public abstract boolean isMuted();

    /// Transmits only while talking and not muted.
    @Inject(method = "shouldTransmitAudio", at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$transmit(CallbackInfoReturnable<Boolean> returnable) {
        // Outside managed mode every hook here returns without setting a value, so Simple Voice
        // Chat's own logic decides.
        if (VoiceControls.managed()) returnable.setReturnValue(VoiceControls.talking() && !isMuted());
    }

    /// Uses the whisper channel while the radio is in use.
    @Inject(method = "isWhispering", at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$channel(CallbackInfoReturnable<Boolean> returnable) {
        // Radio use maps onto the whisper channel, which keeps channel choice and the whisper key
        // report consistent.
        if (VoiceControls.managed()) returnable.setReturnValue(VoiceControls.radio());
    }

    /// Reports the push-to-talk key as held while talking.
    @Inject(method = "isPttButtonDown", at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$ptt(CallbackInfoReturnable<Boolean> returnable) {
        // Push-to-talk is reported from Warfare's talking state rather than a physical key, so
        // both must agree with transmission.
        if (VoiceControls.managed()) returnable.setReturnValue(VoiceControls.talking());
    }

    /// Reports the whisper key as held while the radio is in use.
    @Inject(method = "isWhisperButtonDown", at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$radio(CallbackInfoReturnable<Boolean> returnable) {
        if (VoiceControls.managed()) returnable.setReturnValue(VoiceControls.radio());
    }
}
