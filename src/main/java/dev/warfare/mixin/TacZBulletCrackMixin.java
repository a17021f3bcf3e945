package dev.warfare.mixin;

import com.tacz.guns.entity.EntityKineticBullet;

import dev.warfare.BattleAudio;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each server-side step of a bullet to BattleAudio for the passing crack: the path from the
 * bullet's position to its position plus its motion, and the block that path hits.
 */
@Mixin(value = EntityKineticBullet.class, remap = false)
public abstract class TacZBulletCrackMixin {
    /** The listeners this round has already been heard by. */
    @Unique
    private final Set<UUID> warfare$told = new HashSet<>();

    /**
     * remap = false because TacZ names are not remapped. The hook runs at the start of every
     * onBulletTick call.
     */
    @Inject(method = "onBulletTick", at = @At("HEAD"), remap = false)
    private void warfare$crack(CallbackInfo info) {
        EntityKineticBullet self = (EntityKineticBullet) (Object) this;
        if (self.m_9236_().f_46443_) return;
        Vec3 from = self.m_20182_();
        Vec3 to = from.m_82549_(self.m_20184_());
        // The clip stops at block colliders and ignores fluids, so water does not end the path.
        BattleAudio.passing(self, warfare$told, from, to, self.m_9236_().m_45547_(
            new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self)));
    }
}
