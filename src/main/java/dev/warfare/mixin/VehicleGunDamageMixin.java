/*
 * Adjusts the damage vehicles take by redirecting the DamageModifier.compute call inside hurt. The
 * original computation always runs first. Its result then goes through VehicleGunDamage.explosive
 * when the source counts as explosive, or through VehicleGunDamage.reduce when it counts as a
 * bullet, and is otherwise returned unchanged.
 */
package dev.warfare.mixin;

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;

import dev.warfare.VehicleGunDamage;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = VehicleEntity.class, remap = false)
public abstract class VehicleGunDamageMixin {
    @Redirect(method = {"hurt", "m_6469_"}, at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/damage/DamageModifier;compute(Lnet/minecraft/world/damagesource/DamageSource;F)F"), remap = false)
    private float warfare$gunDamage(DamageModifier modifier, DamageSource source, float value) {
        // Passes the damage type's namespace, path and the f_268415_ tag result to
        // VehicleGunDamage.isBullet. A type holder without a key yields false.
        boolean bullet = source.m_269150_().m_203543_()
            .map(key -> VehicleGunDamage.isBullet(
                key.m_135782_().m_135827_(),
                key.m_135782_().m_135815_(),
                source.m_269533_(DamageTypeTags.f_268415_)
            ))
            .orElse(false);
        // The vehicle's own modifier still runs in every case, and the extra rules scale its
        // result.
        float computed = modifier.compute(source, value);
        // A source is explosive if any one of four checks holds: a FastThrowableProjectile with
        // positive explosionDamage, a MissileProjectile, the f_268415_ tag, or a type path
        // containing "explosion".
        boolean explosive = source.m_7640_() instanceof FastThrowableProjectile projectile &&
            projectile.explosionDamage > 0.0F ||
            source.m_7640_() instanceof MissileProjectile ||
            source.m_269533_(DamageTypeTags.f_268415_) ||
            source.m_269150_().m_203543_()
                .map(key -> key.m_135782_().m_135815_().contains("explosion"))
                .orElse(false);
        // The explosive check wins over the bullet check. A source that matches both, such as one
        // tagged f_268415_ that isBullet also accepts, gets only the explosive rule.
        return explosive ? VehicleGunDamage.explosive(computed)
            : bullet ? VehicleGunDamage.reduce(computed)
            : computed;
    }
}
