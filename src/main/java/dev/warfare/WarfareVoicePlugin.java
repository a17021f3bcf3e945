/*
 * Registers a voice chat plugin with the id "warfare". It routes microphone packets to
 * WarfareVoice and cancels every group creation and join, so players cannot form voice groups.
 * Once the voice server starts, it adds two volume categories. Client-side events go through
 * DistExecutor so VoiceControls and DeathAudio are only touched on the client distribution:
 * controls reset on disconnect, outgoing sound is captured, and incoming or played audio is
 * cancelled while DeathAudio reports muted.
 */
package dev.warfare;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

import dev.warfare.client.DeathAudio;
import dev.warfare.client.VoiceControls;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

@ForgeVoicechatPlugin
public final class WarfareVoicePlugin implements VoicechatPlugin {
    @Override public String getPluginId() { return "warfare"; }

    @Override public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, WarfareVoice::microphone);
        registration.registerEvent(CreateGroupEvent.class, event -> event.cancel());
        registration.registerEvent(JoinGroupEvent.class, event -> event.cancel());
        registration.registerEvent(VoicechatServerStartedEvent.class, event -> {
            VoicechatServerApi api = event.getVoicechat();
            // The category ids set here are the strings audio must carry to fall under these two
            // volume sliders.
            api.registerVolumeCategory(api.volumeCategoryBuilder().setId("wf_proximity").setName("Warfare proximity")
                    .setDescription("Nearby player voices").build());
            api.registerVolumeCategory(api.volumeCategoryBuilder().setId("warfare_squad").setName("Squad radio")
                    .setDescription("Unlimited-range squad transmissions").build());
        });
        registration.registerEvent(ClientVoicechatConnectionEvent.class, event -> {
            // Only a disconnect triggers the reset; a connect event does nothing. DistExecutor
            // takes a supplier of a Runnable, so the client class is resolved only when that
            // supplier runs on the client.
            if (!event.isConnected()) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> VoiceControls::reset);
        });
        registration.registerEvent(ClientSoundEvent.class, event -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VoiceControls.capture(event)));
        registration.registerEvent(OpenALSoundEvent.Pre.class, event -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> { if (DeathAudio.muted()) event.cancel(); }));
        registration.registerEvent(ClientReceiveSoundEvent.class, event -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> { if (DeathAudio.muted()) event.cancel(); }));
    }
}
