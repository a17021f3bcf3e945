/*
 * Lets LiveWorldCycle substitute a lobby level for the server's overworld: whenever fallback
 * returns a level, every overworld lookup receives it, and a null result leaves the vanilla
 * overworld.
 */
package dev.warfare.mixin;

import dev.warfare.LiveWorldCycle;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MinecraftServer.class, remap = false)
public abstract class LobbyOverworldMixin {
    @Inject(method = {"overworld", "m_129783_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$lobbyFallback(CallbackInfoReturnable<ServerLevel> callback) {
        // Asked on every call, so the substitution follows LiveWorldCycle's state without any
        // caching here.
        ServerLevel lobby = LiveWorldCycle.fallback((MinecraftServer) (Object) this);
        if (lobby != null) callback.setReturnValue(lobby);
    }
}
