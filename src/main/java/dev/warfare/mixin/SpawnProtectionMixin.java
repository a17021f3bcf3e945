/*
 * Turns off spawn protection on a dedicated server. The head injection answers
 * isUnderSpawnProtection with false for every level, position and player, so anyone may build near
 * spawn.
 */
package dev.warfare.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DedicatedServer.class, remap = false)
public abstract class SpawnProtectionMixin {
    @Inject(method = {"isUnderSpawnProtection", "m_7762_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void warfare$allowSpawnBuilding(ServerLevel level, BlockPos position, Player player, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on a cancellable callback cancels the method, so the original
        // body never runs.
        cir.setReturnValue(false);
    }
}
