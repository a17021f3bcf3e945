package dev.warfare;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

/**
 * Players in the lobby cannot be shot, struck, hurt or killed. Guns still work there, so kits can
 * be tried on practice targets; only the generic kill (/kill) still reaches a lobby player.
 */
final class LobbyProtection {
    static void gun(EntityHurtByGunEvent.Pre event) {
        // Cancelling the Pre event stops the gun hit before any damage is applied.
        if (inLobby(event.getHurtEntity())) event.setCanceled(true);
    }

    static void attack(AttackEntityEvent event) {
        // This covers melee hits on lobby players; the attacker's location does not matter.
        if (inLobby(event.getTarget())) event.setCanceled(true);
    }

    static void damage(LivingHurtEvent event) {
        // This is the general damage path for anything the gun and attack checks did not catch.
        if (protectedDamage(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    /** A death that slipped past the damage checks is undone with full health. */
    static void death(LivingDeathEvent event) {
        if (!protectedDamage(event.getEntity(), event.getSource())) return;
        event.setCanceled(true);
        // The event is cancelled first so the death does not go through; the entity is then
        // restored as the method comment says.
        event.getEntity().m_21153_(event.getEntity().m_21233_());
    }

    static boolean protectedDamage(LivingEntity entity, DamageSource source) {
        // A null source counts as protected. Only the one exempted damage type gets through.
        return inLobby(entity) && !(source != null && source.m_276093_(DamageTypes.f_286979_));
    }

    private static boolean inLobby(Entity entity) {
        // Only server players are protected, so practice targets and mobs in the lobby still take
        // damage.
        return entity instanceof ServerPlayer player && player.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY);
    }

    private LobbyProtection() {
    }
}
