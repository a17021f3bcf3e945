/*
 * Awards a challenge to the player who destroys a crewed vehicle during a live battle. before()
 * must run before damage is applied: it snapshots health, the vehicle's side and whether a
 * same-side crew member is aboard. after() compares that snapshot with the health after the hit.
 * It credits at most once per vehicle, guarded by a persistent flag.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

public final class VehicleChallenge {
    public record Before(float health, int team, boolean occupied) {
    }

    public static Before before(VehicleEntity vehicle) {
        var warfare = Warfare.INSTANCE;
        // Outside a live battlefield, on the client or without a Warfare instance, the snapshot
        // has health 0, which transition always rejects.
        if (warfare == null || vehicle.m_9236_().f_46443_ || !warfare.liveBattlefield(vehicle.m_9236_())) {
            return new Before(0, -1, false);
        }
        var team = BotVehicleCrew.side(vehicle);
        var occupied = false;
        for (var passenger : vehicle.m_20197_()) {
            // Only a living passenger with a valid team, 0 or more, that equals the vehicle's side
            // counts as crew.
            if (passenger instanceof LivingEntity living
                    && warfare.combatTeam(living) >= 0
                    && warfare.combatTeam(living) == team) {
                occupied = true;
                break;
            }
        }
        return new Before(vehicle.getHealth(), team, occupied);
    }
    public static void after(VehicleEntity vehicle, DamageSource source, Before before) {
        var warfare = Warfare.INSTANCE;
        if (warfare == null || before == null || vehicle.m_9236_().f_46443_
                || !transition(before.health, vehicle.getHealth(), before.occupied,
                        vehicle.getPersistentData().m_128471_("WarfareChallengeDestroyed"))) {
            return;
        }
        // The flag is set before any credit, so further hits on the wreck never credit again.
        vehicle.getPersistentData().m_128379_("WarfareChallengeDestroyed", true);
        var killer = source.m_7639_();
        if (!(killer instanceof ServerPlayer) && source.m_7640_() instanceof Projectile projectile) {
            // Credit the owner of the projectile that made the hit.
            killer = projectile.m_19749_();
        }
        // The snapshot's side is used, so the vehicle's side at impact decides eligibility.
        if (killer instanceof ServerPlayer player && player.m_9236_() == vehicle.m_9236_()
                && GunKillCredit.eligible(warfare.active(), warfare.paused(),
                warfare.combatTeam(player), before.team, false)) {
            warfare.db.challenge(player.m_20148_(), false, false, true, 0);
        }
    }

    /**
     * Example: 12 then -3, occupied and unflagged, gives true. A second hit from -3 gives false
     * because the health before is not above 0.
     */
    static boolean transition(float before, float after, boolean occupiedAtImpact,
            boolean alreadyTransitioned) {
        return before > 0 && after <= 0 && occupiedAtImpact && !alreadyTransitioned;
    }

    private VehicleChallenge() {
    }
}
