package dev.warfare;

import dev.warfare.drone.DroneEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Team rules for drones taking part in the match. A protected drone breaks no blocks, harms no
 * teammates and is hurt only by enemies; other drones follow the plain game rules.
 */
public final class DroneCombat {
    /** A class drone, or a drone whose online owner is on a combat team. */
    public static boolean protectedDrone(DroneEntity drone) {
        // A class drone stays protected even when it has no owner.
        return drone.classRole() >= 0 || ownerTeam(drone) >= 0;
    }

    public static boolean enemyCanDamage(DroneEntity drone, LivingEntity entity) {
        // A missing entity or no running Warfare counts as team -1, which is never an enemy. Such
        // sources cannot hurt a drone that has an owner team.
        return enemies(ownerTeam(drone), entity == null || Warfare.INSTANCE == null ? -1 : Warfare.INSTANCE.combatTeam(entity));
    }

    /** Both sides on a combat team and not the same one, as in Warfare's hurt handler. */
    static boolean enemies(int team, int other) {
        // -1 on either side means not enemies, so drones without a team never count as enemies.
        return team >= 0 && other >= 0 && team != other;
    }

    /** The owner's combat team, or -1 when no match runs, the drone has no owner or the owner is offline. */
    private static int ownerTeam(DroneEntity drone) {
        MinecraftServer server = drone.m_9236_().m_7654_();
        if (Warfare.INSTANCE == null || server == null || drone.ownerId() == null) {
            return -1;
        }
        // An offline owner gives null and so -1. The drone's protection then rests on its class
        // role alone.
        ServerPlayer owner = server.m_6846_().m_11259_(drone.ownerId());
        return owner == null ? -1 : Warfare.INSTANCE.combatTeam(owner);
    }

    private DroneCombat() {}
}
