/*
 * Replaces the gun mod's projectile hit test for living entities that have a combat team. When the
 * shooter and the target share a team, the shot becomes a miss. Otherwise the target's box,
 * trimmed for standing players, is traced by CombatHitboxes with two of the target's angles. The
 * hit position and head flag from that trace become the EntityResult. Entities outside any team,
 * or calls made with no Warfare instance, fall through to the original method.
 */
package dev.warfare.mixin;

import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.util.EntityUtil;
import com.tacz.guns.util.HitboxHelper;

import dev.warfare.CombatHitboxes;
import dev.warfare.Warfare;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityUtil.class, remap = false)
public abstract class TacZAnatomyMixin {
    @Inject(method = "getHitResult", at = @At("HEAD"), cancellable = true, remap = false)
    private static void warfare$anatomy(
        Projectile projectile,
        Entity entity,
        Vec3 start,
        Vec3 end,
        CallbackInfoReturnable<EntityKineticBullet.EntityResult> cir
    ) {
        // Returns without touching the callback, so the original test runs, when the f_46443_ flag
        // of m_9236_() is set, when the entity is not living, when Warfare.INSTANCE is null, or
        // when combatTeam gives a negative value.
        if (entity.m_9236_().f_46443_ || !(entity instanceof LivingEntity living) || Warfare.INSTANCE == null || Warfare.INSTANCE.combatTeam(living) < 0) return;
        if (
            projectile.m_19749_() instanceof LivingEntity owner &&
            Warfare.INSTANCE.combatTeam(owner) == Warfare.INSTANCE.combatTeam(living)
        ) {
            // Null is the same value the trace path returns for a miss, so a teammate is passed
            // through. Projectiles whose owner is not living skip this check and go on to be
            // traced.
            cir.setReturnValue(null);
            return;
        }

        AABB box = HitboxHelper.getFixedBoundingBox(entity, projectile.m_19749_());
        boolean player = entity instanceof Player;
        // When m_82376_() of a player's box is below 1.0, the original method handles the hit
        // instead.
        if (player && box.m_82376_() < 1.0D) return;

        // Standing players get a slightly lowered top edge
        if (player && !entity.m_6047_()) {
            // The fifth AABB constructor argument is the top Y. Subtracting 9/144 = 0.0625 turns a
            // box topping at 65.8 into one topping at 65.7375.
            box = new AABB(
                box.f_82288_,
                box.f_82289_,
                box.f_82290_,
                box.f_82291_,
                box.f_82292_ - (9.0D / 144.0D),
                box.f_82293_
            );
        }

        // Passes the box, the player flag, two angles read from the living target, and the segment
        // from start to end. A null Hit means the segment missed the box.
        CombatHitboxes.Hit hit = CombatHitboxes.trace(
            box,
            player,
            living.m_6080_(),
            living.m_146909_(),
            start,
            end
        );
        // Always sets a result once reached, so the original test cannot override it.
        cir.setReturnValue(hit == null
            ? null
            : new EntityKineticBullet.EntityResult(entity, hit.position(), hit.head())
        );
    }
}
