/*
 * Takes over how chat and death messages reach each ServerPlayer. sendChatMessage is intercepted
 * per receiver: a player message whose sender is online is rebuilt in gray with the name Warfare
 * gives and delivered only if Warfare allows this receiver to see it. Vanilla delivery still runs
 * when Warfare is absent or the message is not a player message. Every death broadcast inside die
 * is redirected to an empty method in both name forms, with require = 0 so that a form missing
 * from die is tolerated.
 */
package dev.warfare.mixin;

import dev.warfare.Warfare;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerPlayer.class, remap = false)
public abstract class PlayerChatMixin {
    @Inject(method = {"sendChatMessage", "m_245069_"}, at = @At("HEAD"), cancellable = true, remap = false)
    /** Replaces delivery of online players' chat with a gray copy under the name and visibility rules of Warfare. */
    private void warfare$chat(OutgoingChatMessage message, boolean filtered, ChatType.Bound binding, CallbackInfo callback) {
        Warfare warfare = Warfare.INSTANCE;
        ServerPlayer receiver = (ServerPlayer) (Object) this;
        // Leaves vanilla delivery in place when Warfare is not running, the receiver has no
        // server, or the message has no player sender.
        if (warfare == null || receiver.m_20194_() == null || !(message instanceof OutgoingChatMessage.Player player)) return;
        // Resolves the sender to an online player through the server's player list; null means no
        // matching player is online.
        ServerPlayer speaker = receiver.m_20194_().m_6846_().m_11259_(player.f_243697_().m_245167_());
        if (speaker == null) {
            // With no online speaker, the message reaches vanilla delivery only when m_245339_
            // holds for its sender; otherwise it is dropped.
            if (!player.f_243697_().m_245339_()) callback.cancel();
            return;
        }
        // Past this point vanilla delivery is always cancelled, and the message is either dropped
        // or resent below.
        callback.cancel();
        // Messages are dropped unless chat visibility is FULL and Warfare allows this receiver to
        // see the speaker.
        if (receiver.m_9241_() != ChatVisiblity.FULL || !warfare.chatVisible(speaker, receiver)) return;
        // Rebuilds the binding with the name from Warfare for this speaker, keeping the chat
        // type and target.
        ChatType.Bound speakerBinding = new ChatType.Bound(binding.f_240859_(), warfare.chatName(speaker, binding.f_240886_()), binding.f_240896_());
        // Takes the message content and applies gray formatting, so every delivered player message
        // is recolored.
        Component colorSource = message.m_245730_().m_6881_().m_130940_(ChatFormatting.GRAY);
        // Wraps the gray content into a new outgoing player message and sends it to this receiver
        // alone, passing on the original filtered flag.
        OutgoingChatMessage.m_247282_(player.f_243697_().m_241956_(colorSource)).m_246195_(receiver, filtered, speakerBinding);
    }

    /**
     * die uses several broadcast calls; each one has a redirect for its named form and its m_
     * form, so whichever form is present is silenced.
     */
    @Redirect(method = {"die", "m_6667_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"), require = 0, remap = false)
    private void warfare$deathMessage(PlayerList list, Component message, boolean overlay) {
        warfare$death(list, message, overlay);
    }

    @Redirect(method = {"die", "m_6667_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;m_240416_(Lnet/minecraft/network/chat/Component;Z)V"), require = 0, remap = false)
    private void warfare$productionDeathMessage(PlayerList list, Component message, boolean overlay) {
        warfare$death(list, message, overlay);
    }

    /**
     * Shared no-op for both system-message redirects, so changing it affects both name forms at
     * once.
     */
    private void warfare$death(PlayerList list, Component message, boolean overlay) {
        // Death messages are not broadcast.
    }

    /**
     * Team-scoped death notices are dropped as well: these four empty redirects cover the to-team
     * and all-except-team broadcasts in both name forms.
     */
    @Redirect(method = {"die", "m_6667_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemToTeam(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/network/chat/Component;)V"), require = 0, remap = false)
    private void warfare$noDeath0(PlayerList list, Player player, Component message) {
    }

    @Redirect(method = {"die", "m_6667_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;m_215621_(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/network/chat/Component;)V"), require = 0, remap = false)
    private void warfare$noDeath1(PlayerList list, Player player, Component message) {
    }

    @Redirect(method = {"die", "m_6667_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemToAllExceptTeam(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/network/chat/Component;)V"), require = 0, remap = false)
    private void warfare$noDeath2(PlayerList list, Player player, Component message) {
    }

    @Redirect(method = {"die", "m_6667_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;m_215649_(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/network/chat/Component;)V"), require = 0, remap = false)
    private void warfare$noDeath3(PlayerList list, Player player, Component message) {
    }
}
