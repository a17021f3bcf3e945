/*
 * Gives BattleAudio first say over the gun mod's nearby-sound broadcast. Every argument is
 * forwarded unchanged. A true result cancels sendSoundToNearby; a false result lets the original
 * send the sound as well.
 */
package dev.warfare.mixin;

import com.tacz.guns.sound.SoundManager;

import dev.warfare.BattleAudio;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SoundManager.class, remap = false)
public abstract class TacZSoundMixin {
    @Inject(method = "sendSoundToNearby", at = @At("HEAD"), cancellable = true,
        remap = false)
    private static void warfare$shot(
        LivingEntity shooter,
        int distance,
        ResourceLocation soldierSound,
        ResourceLocation playerSound,
        String sound,
        float volume,
        float pitch,
        CallbackInfo info
    ) {
        // Whatever BattleAudio.shot does happens in both cases. Only its return value decides
        // whether the original body also runs.
        if (BattleAudio.shot(
            shooter,
            distance,
            soldierSound,
            playerSound,
            sound,
            volume,
            pitch
        )) info.cancel();
    }
}
