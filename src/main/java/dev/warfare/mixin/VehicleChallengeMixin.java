/*
 * Pairs a snapshot taken before each vehicle hurt call with its outcome after. HEAD pushes the
 * result of VehicleChallenge.before onto a per-vehicle stack. RETURN pops it and hands it to
 * VehicleChallenge.after together with the damage source. Because the snapshots are matched last
 * in, first out, nested hurt calls on one vehicle each get their own snapshot.
 */
package dev.warfare.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import dev.warfare.VehicleChallenge;

import java.util.ArrayDeque;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VehicleEntity.class, remap = false)
public abstract class VehicleChallengeMixin {
    /**
     * A per-instance deque used as a stack, with push and pop both working at its head.
     */
    @Unique
    private final ArrayDeque<VehicleChallenge.Before> warfare$snapshots =
        new ArrayDeque<>();

    @Inject(method = {"hurt", "m_6469_"}, at = @At("HEAD"), remap = false)
    private void warfare$before(
        DamageSource source,
        float amount,
        CallbackInfoReturnable<Boolean> info
    ) {
        // Drop stale snapshots left by calls that never reached RETURN
        if (warfare$snapshots.size() >= 8) warfare$snapshots.clear();
        // The snapshot is taken before the original body runs, so it reflects the vehicle's state
        // before the damage.
        warfare$snapshots.push(VehicleChallenge.before((VehicleEntity) (Object) this));
    }

    @Inject(method = {"hurt", "m_6469_"}, at = @At("RETURN"), remap = false)
    private void warfare$after(
        DamageSource source,
        float amount,
        CallbackInfoReturnable<Boolean> info
    ) {
        // The stack can be empty after the clear above. In that case this return has no snapshot,
        // and after is skipped.
        if (!warfare$snapshots.isEmpty()) VehicleChallenge.after(
            (VehicleEntity) (Object) this,
            source,
            warfare$snapshots.pop()
        );
    }
}
