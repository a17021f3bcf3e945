/*
 * Finds the nearest living vehicle that a drone's box would touch along one motion step, and
 * decides whether a drone hitting a vehicle damages it and by how much. sweep queries nearby
 * vehicles and asks fraction for each one; fraction samples positions along the motion and narrows
 * the first touching position by bisection, and contact decides whether a box touches. impact
 * applies damage only after damageable has compared the owner's team with the vehicle's side.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.OBB;

import dev.warfare.drone.DroneEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DroneVehicleCollisions {
    public record Hit(VehicleEntity vehicle, double fraction) {

    }

    public static Hit sweep(DroneEntity drone, Vec3 motion) {
        AABB start = drone.m_20191_();
        Hit nearest = null;
        // Candidates come from an entity query around the start box combined with the motion and
        // grown by 24; the filter keeps vehicles that fail the m_213877_ check and have health
        // above zero.
        for (VehicleEntity vehicle : drone.m_9236_().m_6443_(VehicleEntity.class, start.m_82369_(motion).m_82400_(24), candidate -> !candidate.m_213877_() && candidate.getHealth() > 0)) {
            double value = fraction(start, motion, vehicle.getOBBs(), vehicle.m_20191_());
            // A negative fraction means no contact. The smallest fraction wins, and on a tie the
            // vehicle found first is kept.
            if (value >= 0 && (nearest == null || value < nearest.fraction)) {
                nearest = new Hit(vehicle, value);
            }
        }
        return nearest;
    }

    static double fraction(AABB start, Vec3 motion, List<OBB> obbs, AABB hull) {
        // Samples are spaced about 0.08 apart. For example, if m_82553_ gives 0.2, then steps is
        // ceil(2.5) = 3, and the fractions 0, 1/3, 2/3 and 1 are tested.
        int steps = Math.max(1, (int) Math.ceil(motion.m_82553_() / 0.08));
        for (int i = 0; i <= steps; i++) {
            double value = i / (double) steps;
            AABB box = start.m_82383_(motion.m_82490_(value));
            if (contact(box, obbs, hull)) {
                double low = Math.max(0, (i - 1) / (double) steps);
                double high = value;
                // Eight halvings shrink the bracket between the last free sample and the first
                // touching one by a factor of 256. low stays at a position without contact, unless
                // the boxes already touch at fraction 0.
                for (int j = 0; j < 8; j++) {
                    double middle = (low + high) / 2;
                    if (contact(start.m_82383_(motion.m_82490_(middle)), obbs, hull)) {
                        high = middle;
                    } else {
                        low = middle;
                    }
                }
                // Backing off by 0.001 keeps the result just short of contact, and it is never
                // below 0. A result of -1 means no sample touched.
                return Math.max(0, low - 0.001);
            }
        }
        return -1;
    }

    private static boolean contact(AABB box, List<OBB> obbs, AABB hull) {
        // Vehicles with no oriented boxes fall back to their plain hull box.
        return obbs.isEmpty() ? hull.m_82381_(box) : obbs.stream().anyMatch(obb -> OBB.isColliding(obb, box));
    }

    public static boolean damageable(DroneEntity drone, VehicleEntity vehicle) {
        if (!DroneCombat.protectedDrone(drone)) return true;
        ServerPlayer owner = drone.ownerId() == null ? null : drone.m_9236_().m_7654_().m_6846_().m_11259_(drone.ownerId());
        int team = owner == null ? -1 : Warfare.INSTANCE.combatTeam(owner);
        int vehicleTeam = BotVehicleCrew.side(vehicle);
        // When the owner cannot be found, team is -1 and the result is false, so a protected drone
        // only damages vehicles of another side.
        return team >= 0 && vehicleTeam != team;
    }

    public static boolean enemyVehicle(Entity entity, int team) {
        return entity instanceof VehicleEntity vehicle && vehicle.getHealth() > 0 && BotVehicleCrew.side(vehicle) != team;
    }


    public static void impact(DroneEntity drone, VehicleEntity vehicle, double speed, boolean wall) {
        // Hits that are not wall hits do nothing at speed 0.12 or below. Wall hits deal 120; other
        // hits deal speed² × 35 capped at 40, so a speed of 0.5 gives 8.75 and a speed of 1.2
        // gives 50.4, which is capped to 40.
        if (!damageable(drone, vehicle) || !wall && speed <= 0.12) return;
        ServerPlayer owner = drone.ownerId() == null ? null : drone.m_9236_().m_7654_().m_6846_().m_11259_(drone.ownerId());
        // The owner is credited as the attacker when found; otherwise the drone stands in itself.
        vehicle.m_6469_(ModDamageTypes.causeVehicleStrikeDamage(drone.m_9236_().m_9598_(), drone, owner == null ? drone : owner), wall ? 120 : (float) Math.min(40, speed * speed * 35));
    }

    private DroneVehicleCollisions() {

    }
}
