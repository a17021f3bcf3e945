/*
 * Keeps the join broadcast silent while a player is placed on the server. Each broadcast call
 * inside placeNewPlayer is redirected to an empty method, so the message is never sent. Two
 * redirects name the call differently, and require = 0 lets either one match nothing without
 * failing to load.
 */
package dev.warfare.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PlayerList.class, remap = false)
public abstract class ServerJoinMessageMixin {
    /**
     * Swallows the call by doing nothing, so the list, message and overlay flag are all dropped.
     */
    @Redirect(
        method = {"placeNewPlayer", "m_11261_"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"),
        require = 0,
        remap = false
    )
    private void warfare$noJoin(PlayerList list, Component message, boolean overlay) { }

    /**
     * The same no-op for the call named m_240416_. Because both redirects use require = 0, loading
     * still succeeds when only one of the two targets exists.
     */
    @Redirect(
        method = {"placeNewPlayer", "m_11261_"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;m_240416_(Lnet/minecraft/network/chat/Component;Z)V"),
        require = 0,
        remap = false
    )
    private void warfare$noProductionJoin(PlayerList list, Component message, boolean overlay) { }
}
