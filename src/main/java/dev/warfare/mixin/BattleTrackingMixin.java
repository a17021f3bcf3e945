/*
 * Widens server-side tracking of players and soldiers so clients receive them from at least 512
 * blocks away. The constructor hook records once whether the tracked entity is one of these types;
 * getEffectiveRange and the Math.min clamp in updatePlayer then both raise their value to at least
 * 512 for such entities, while all others keep vanilla values.
 */
package dev.warfare.mixin;

import dev.warfare.SoldierEntity;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity", remap = false)
public abstract class BattleTrackingMixin {
    @Unique private boolean warfare$humanoid;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void warfare$type(ChunkMap chunkMap, Entity entity, int range, int interval, boolean velocity, CallbackInfo callback) {
        // Cached at construction so the two range hooks need no type test on every update.
        warfare$humanoid = entity instanceof Player || entity instanceof SoldierEntity;
    }

    @Inject(method = {"getEffectiveRange", "m_140496_"}, at = @At("RETURN"), cancellable = true, remap = false)
    private void warfare$range(CallbackInfoReturnable<Integer> callback) {
        // Applied at RETURN; e.g. a vanilla range of 80 becomes 512, and anything above 512 is
        // kept.
        if (warfare$humanoid) callback.setReturnValue(Math.max(callback.getReturnValue(), 512));
    }

    @ModifyArg(method = {"updatePlayer", "m_140497_"}, at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(II)I"), index = 1, remap = false)
    private int warfare$terrainCap(int maximumDistance) {
        // Raises the second Math.min argument; with a range of 512 and a second argument of 160,
        // min now yields 512 instead of 160.
        return warfare$humanoid ? Math.max(maximumDistance, 512) : maximumDistance;
    }
}
