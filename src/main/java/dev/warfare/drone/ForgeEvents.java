/*
 * Sends server events to the drone systems. Drone blasts get team filtering and boosted player
 * damage. Commands and saved data go to racing when the server starts. Logout, ticks and shutdown
 * advance or clear racing and sessions. Ticks run only in the END phase, with sessions handled
 * before racing.
 */
package dev.warfare.drone;

import dev.warfare.DroneCombat;
import dev.warfare.DroneVehicleCollisions;
import dev.warfare.Warfare;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ForgeEvents {

    private ForgeEvents() {}

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        DamageSource source = event.getExplosion().m_46077_();
        Entity exploder = source.m_7640_();
        boolean payload = exploder != null && exploder.getPersistentData().m_128471_("WarfareDronePayload");
        // Protection covers payload blasts and blasts from drones that DroneCombat marks
        // protected. The handler acts at all only when the exploder carries a blast flag or a
        // payload flag.
        boolean protectedOwner = exploder instanceof DroneEntity drone && DroneCombat.protectedDrone(drone) || payload;
        boolean blast = exploder instanceof DroneEntity drone && drone.getPersistentData().m_128471_("WarfareDroneBlast")
                || exploder != null && exploder.getPersistentData().m_128471_("WarfareDroneBlast")
                || payload;
        if (!blast) {
            return;
        }

        if (protectedOwner) {
            // Protected blasts break no blocks. With a living owner, only enemy vehicles and
            // living entities on another team stay affected; non-living entities, teamless ones
            // (team below 0) and teammates are dropped.
            event.getAffectedBlocks().clear();
            if (source.m_7639_() instanceof LivingEntity owner) {
                int team = Warfare.INSTANCE.combatTeam(owner);
                event.getAffectedEntities().removeIf(entity -> !DroneVehicleCollisions.enemyVehicle(entity, team)
                        && (!(entity instanceof LivingEntity living)
                        || Warfare.INSTANCE.combatTeam(living) < 0 || Warfare.INSTANCE.combatTeam(living) == team));
            }
        }

        Vec3 center = event.getExplosion().getPosition();
        float radius = 4.0f;
        // Loops over a copy because the loop removes players from the list.
        for (Entity affected : new ArrayList<>(event.getAffectedEntities())) {
            if (!(affected instanceof ServerPlayer player) || !player.m_6084_()) {
                continue;
            }
            // A player whose box overlaps the exploder's is killed outright and taken off the
            // affected list, so the explosion's own damage does not hit them again.
            if (exploder != null && exploder.m_20191_().m_82381_(player.m_20191_())) {
                player.m_6469_(source, Float.MAX_VALUE);
                event.getAffectedEntities().remove(player);
                continue;
            }
            // Distance is divided by the blast diameter of 8, so players past 8 blocks are
            // skipped. At 4 blocks with full exposure: (0.25 + 0.5) × 0.5 × 7 × 8 + 1 = 22, dealt
            // as 176.
            double distance = Math.sqrt(player.m_20238_(center)) / (radius * 2.0d);
            if (distance > 1.0d) {
                continue;
            }
            double exposure = (1.0d - distance) * Explosion.m_46064_(center, player);
            float damage = (float) ((exposure * exposure + exposure) * 0.5d * 7.0d * (radius * 2.0f) + 1.0d);
            if (damage > 0.0f) {
                player.m_6469_(source, damage * 8.0f);
            }
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        DroneRacing.registerCommands(event.getDispatcher());
    }
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        DroneRacing.load(event.getServer());
    }
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Chunk tickets are released while the server is stopping; racing and session state are
        // dropped only after it has stopped.
        RaceChunkTickets.clear();
    }
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        DroneRacing.clear();
        DroneSessions.clear();
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Leaves any race before ending the player's drone session.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            DroneRacing.leave(player);
            DroneSessions.end(player);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            DroneSessions.tick(event.getServer());
            DroneRacing.tick(event.getServer());
        }
    }
}
