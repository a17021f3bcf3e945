/*
 * Turns gun damage events into friendly-fire blocking, hit markers and a kill feed. On a Pre
 * event, guard may cancel the hit, and before snapshots the victim's health into a CombatShots
 * entry keyed by bullet and victim. On the Post event, after takes that entry back and sends a
 * marker for the health actually lost. death instead claims an entry recorded by the same attacker
 * in the current tick and broadcasts a feed line. The shared shots table is trimmed by prune and
 * emptied by clear.
 */
package dev.warfare;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.entity.EntityKineticBullet;

import ichttt.mods.firstaid.api.CapabilityExtendedHealthSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.LogicalSide;

final class CombatFeedback
{
    private final CombatShots shots = new CombatShots();
    private final Warfare warfare;

    CombatFeedback(Warfare warfare)
    {
        this.warfare = warfare;
    }

    /**
     * With a First Aid health capability, sums current health plus absorption over every body
     * part; otherwise adds m_21223_ and m_6103_. Example: parts at 4+0, 4+2 and 3+0 give 13. The
     * same sum is used before and after a hit, so the difference is comparable.
     */
    private static float health(LivingEntity entity)
    {
        if (entity instanceof Player player)
        {
            var model = player.getCapability(CapabilityExtendedHealthSystem.INSTANCE).orElse(null);
            if (model != null)
            {
                float total = 0.0F;
                for (var part : model)
                {
                    total += part.currentHealth + part.getAbsorption();
                }
                return total;
            }
        }
        return entity.m_21223_() + entity.m_6103_();
    }

    /**
     * A negative team means no combat team. Both negative lets damage through, and two different
     * teams let it through; every other pairing is cancelled. Example: attacker 1 on victim 1 is
     * cancelled, and so are attacker -1 on victim 0 and attacker 2 on victim -1. While paused, any
     * victim on a team is protected before teams are compared.
     */
    void guard(EntityHurtByGunEvent.Pre event)
    {
        if (event.getLogicalSide() != LogicalSide.SERVER || event.getAttacker() == null
                || !(event.getHurtEntity() instanceof LivingEntity victim))
        {
            return;
        }
        if (warfare.paused() && warfare.combatTeam(victim) >= 0)
        {
            event.setCanceled(true);
            return;
        }
        int attacker = warfare.combatTeam(event.getAttacker());
        int target = warfare.combatTeam(victim);
        if (attacker < 0 && target < 0)
        {
            return;
        }
        if (attacker >= 0 && target >= 0 && attacker != target)
        {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Runs before damage is applied. It stores the attacker, weapon display name, headshot flag,
     * pre-hit health and the level's m_46467_ value so that after and death can measure the loss.
     * Victims without a team are skipped and so never get markers.
     */
    void before(EntityHurtByGunEvent.Pre event)
    {
        if (event.getLogicalSide() != LogicalSide.SERVER || event.getAttacker() == null
                || !(event.getHurtEntity() instanceof LivingEntity victim) || warfare.combatTeam(victim) < 0)
        {
            return;
        }
        this.shots.put(event.getBullet().m_20148_(), victim.m_20148_(),
                new CombatShots.Shot(event.getAttacker().m_20148_(), this.weapon(event.getGunId().toString()),
                        event.isHeadShot(), health(victim), victim.m_9236_().m_46467_()));
    }

    void after(EntityHurtByGunEvent.Post event)
    {
        if (event.getLogicalSide() != LogicalSide.SERVER || !(event.getHurtEntity() instanceof LivingEntity victim))
        {
            return;
        }
        // Removing here means each bullet and victim pair reports at most once. If death already
        // took the entry, remove returns null and nothing more is sent. A different attacker on
        // the same key is ignored.
        var shot = this.shots.remove(event.getBullet().m_20148_(), victim.m_20148_());
        if (shot == null || event.getAttacker() == null || !shot.attacker().equals(event.getAttacker().m_20148_()))
        {
            return;
        }
        // Example: 20 before and 14 now gives 6. Healing or an absorption gain makes it zero or
        // negative, and then no marker is sent.
        float damage = shot.health() - health(victim);
        // Only a victim for which m_6084_ is true gets this non-lethal marker; the lethal marker
        // comes from death.
        if (damage > 0.0F && victim.m_6084_())
        {
            this.warfare.confirmDamage(victim, event.getAttacker());
            this.sendHit(victim, event.getAttacker(), shot, damage, false);
        }
    }

    /**
     * Returns the GunKillCredit.weapon code for the bullet's gun when the source is a kinetic
     * bullet whose m_19749_ is this attacker. It returns -1 for any other source or owner.
     */
    int lethalGun(LivingEntity victim, ServerPlayer attacker, Entity source)
    {
        return source instanceof EntityKineticBullet bullet && bullet.m_19749_() == attacker
                ? GunKillCredit.weapon(true, bullet.getGunId().toString()) : -1;
    }

    boolean death(LivingEntity victim, LivingEntity attacker, Entity bullet, String fallbackWeapon)
    {
        // A missing bullet or attacker makes takeLethal return null, so the feed uses
        // fallbackWeapon and the headshot flag is false. A non-null shot implies a non-null
        // attacker, which sendHit relies on.
        var shot = this.shots.takeLethal(bullet == null ? null : bullet.m_20148_(), victim.m_20148_(),
                attacker == null ? null : attacker.m_20148_(), victim.m_9236_().m_46467_());
        boolean head = shot != null && shot.head();
        if (shot != null)
        {
            // The loss is clamped at zero so the lethal marker never shows a negative amount.
            this.sendHit(victim, attacker, shot, Math.max(0.0F, shot.health() - health(victim)), true);
        }
        // Kind 1 is the feed entry; sendHit uses kind 0. A missing attacker is shown as
        // Environment with id and team -1, and the damage field is fixed at 0.
        var feed = new Network.Combat(1, attacker == null ? -1 : attacker.m_19879_(), victim.m_19879_(),
                attacker == null ? "Environment" : attacker.m_7755_().getString(), victim.m_7755_().getString(),
                shot != null ? shot.weapon() : fallbackWeapon, attacker == null ? -1 : this.warfare.combatTeam(attacker),
                this.warfare.combatTeam(victim), head, 0.0F,
                victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), false);
        // Unlike hit markers, the feed goes to every deployed player on the server, with no level
        // or distance limit.
        for (var player : ((ServerLevel) victim.m_9236_()).m_7654_().m_6846_().m_11314_())
        {
            if (this.warfare.deployed(player))
            {
                Network.combat(player, feed);
            }
        }
        return head;
    }

    private void sendHit(LivingEntity victim, LivingEntity attacker, CombatShots.Shot shot, float damage, boolean lethal)
    {
        // The marker is raised above m_20186_ by m_20192_ for a headshot, or by 55 percent of
        // m_20206_ otherwise.
        var feed = new Network.Combat(0, attacker.m_19879_(), victim.m_19879_(), "", "", shot.weapon(),
                this.warfare.combatTeam(attacker), this.warfare.combatTeam(victim), shot.head(), damage,
                victim.m_20185_(), victim.m_20186_() + (shot.head() ? victim.m_20192_() : victim.m_20206_() * 0.55),
                victim.m_20189_(), lethal);
        for (var player : ((ServerLevel) victim.m_9236_()).m_7654_().m_6846_().m_11314_())
        {
            // Shooter and victim always see the marker; others only within 48 blocks in the same level
            if (this.warfare.deployed(player) && player.m_9236_() == victim.m_9236_()
                    && (player == attacker || player == victim || player.m_20280_(victim) < 2_304))
            {
                Network.combat(player, feed);
            }
        }
    }

    /**
     * Maps a gun id to its catalog display name. Unknown ids are sent raw but cut to 64
     * characters; for example, a 70-character id keeps its first 64.
     */
    private static String weapon(String id)
    {
        for (var weapon : LoadoutCatalog.WEAPONS)
        {
            if (weapon.id().equals(id))
            {
                return weapon.name();
            }
        }
        return id.length() > 64 ? id.substring(0, 64) : id;
    }

    void prune(long tick)
    {
        this.shots.prune(tick);
    }

    void clear()
    {
        this.shots.clear();
    }
}
