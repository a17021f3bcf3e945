/*
 * Reports where Superb Warfare mortar shells land to Warfare's mortar handling. Both the block-hit
 * and entity-hit handlers pass the hit location to impact at their start, before the shell's own
 * handling runs. require = 1 makes loading fail if either target method cannot be found.
 */
package dev.warfare.mixin;

import com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity;

import dev.warfare.Warfare;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MortarShellEntity.class, remap = false)
public abstract class MortarImpactMixin {
    @Inject(method = {"onHitBlock", "m_8060_"}, at = @At("HEAD"), require = 1, remap = false)
    private void warfare$block(BlockHitResult result, CallbackInfo callback) {
        // m_82450_ gives the hit's location vector, used as the impact point.
        impact(result.m_82450_());
    }

    @Inject(method = {"onHitEntity", "m_5790_"}, at = @At("HEAD"), require = 1, remap = false)
    private void warfare$entity(EntityHitResult result, CallbackInfo callback) {
        impact(result.m_82450_());
    }

    private void impact(Vec3 position) {
        MortarShellEntity self = (MortarShellEntity) (Object) this;
        // Skipped when the level's f_46443_ flag is set or Warfare.INSTANCE is null, so
        // mortars.impact is only called when a Warfare instance exists.
        if (!self.m_9236_().f_46443_ && Warfare.INSTANCE != null) Warfare.INSTANCE.mortars.impact(self, position);
    }
}
