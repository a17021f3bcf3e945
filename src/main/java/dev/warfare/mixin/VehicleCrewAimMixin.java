/*
 * Adds extra scatter to shots fired by soldiers sitting in a vehicle seat with an index above
 * zero. The shoot parameters are intercepted at method head. The distance to the target and two
 * horizontal speeds feed VehicleAim.cone, and VehicleAim.scatter turns that cone and two random
 * doubles into a new direction.
 */
package dev.warfare.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import dev.warfare.SoldierEntity;
import dev.warfare.VehicleAim;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = GunData.class, remap = false)
public abstract class VehicleCrewAimMixin {
    @ModifyVariable(method = "shoot(Lcom/atsuishio/superbwarfare/data/gun/ShootParameters;)V",
        at = @At("HEAD"), argsOnly = true, remap = false)
    private ShootParameters warfare$crewSpread(ShootParameters parameters) {
        // Only soldiers in non-driver seats get the extra spread
        if (!(parameters.shooter() instanceof SoldierEntity soldier) ||
            !(soldier.m_20202_() instanceof VehicleEntity vehicle) ||
            vehicle.getSeatIndex(soldier) <= 0) return parameters;

        LivingEntity target = soldier.m_5448_();
        // Without a target, the distance defaults to 40.0 and the target speed to 0.0. With a
        // target, distance is measured from the shoot position to m_82399_() of the target's box.
        double distance = target == null ? 40.0
            : parameters.shootPosition().m_82554_(target.m_20191_().m_82399_());
        double cone = VehicleAim.cone(
            distance,
            vehicle.m_20184_().m_165924_(),
            target == null ? 0.0 : target.m_20184_().m_165924_()
        );
        // Two draws from the soldier's own random source drive the scatter, so each shot lands
        // differently.
        RandomSource random = soldier.m_217043_();
        Vec3 direction = VehicleAim.scatter(
            parameters.shootDirection(),
            cone,
            random.m_188500_(),
            random.m_188500_()
        );
        // Only the direction changes; every other component is passed through in its original
        // order.
        return new ShootParameters(
            parameters.ammoSupplier(),
            parameters.shooter(),
            parameters.level(),
            parameters.shootPosition(),
            direction,
            parameters.data(),
            parameters.spread(),
            parameters.zoom(),
            parameters.targetEntityUUID(),
            parameters.targetPos()
        );
    }
}
