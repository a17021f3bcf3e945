/*
 * Overrides the gun mod's fixed bounding box for non-player living entities that have a combat
 * team. These entities get their own m_20191_() box instead. TacZAnatomyMixin obtains its box
 * through this method, so team bots are traced against that box while players keep the mod's box.
 */
package dev.warfare.mixin;

import com.tacz.guns.util.HitboxHelper;

import dev.warfare.Warfare;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HitboxHelper.class, remap = false)
public abstract class TacZHitboxMixin {
    @Inject(method = "getFixedBoundingBox", at = @At("HEAD"), cancellable = true,
        remap = false)
    private static void warfare$botBody(
        Entity target,
        Entity shooter,
        CallbackInfoReturnable<AABB> cir
    ) {
        // Every condition must hold; otherwise the callback is left alone and the mod computes its
        // box. Excluding players keeps the size check and top trim in TacZAnatomyMixin working on
        // the mod's player box.
        if (
            !target.m_9236_().f_46443_ &&
            !(target instanceof Player) &&
            target instanceof LivingEntity living &&
            Warfare.INSTANCE != null &&
            Warfare.INSTANCE.combatTeam(living) >= 0
        ) cir.setReturnValue(target.m_20191_());
    }
}
