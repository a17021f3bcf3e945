/*
 * Decides whether an entity counts as a round fired by a match combatant: gun bullets qualify by
 * their owner's combat team, and other projectiles only when their type is registered under the
 * superbwarfare namespace and a living owner has a team.
 */
package dev.warfare;

/** Identifies server-side projectiles fired by match combatants. */
public final class BattleProjectiles {
	private BattleProjectiles() {}

	public static boolean isMatchRound(net.minecraft.world.entity.Entity entity) {
		if (entity.m_9236_().f_46443_ || Warfare.INSTANCE == null)
			return false;
		if (entity instanceof com.tacz.guns.entity.EntityKineticBullet bullet)
			return bullet.m_19749_() instanceof net.minecraft.world.entity.LivingEntity shooter
				&& Warfare.INSTANCE.combatTeam(shooter) >= 0;
		if (!(entity instanceof net.minecraft.world.entity.projectile.Projectile))
			return false;
		var id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		// A null registry key means the type is not registered, so the entity does not count.
		return id != null && id.m_135827_().equals("superbwarfare")
			&& entity instanceof net.minecraft.world.entity.projectile.Projectile projectile
			&& projectile.m_19749_() instanceof net.minecraft.world.entity.LivingEntity shooter
			&& Warfare.INSTANCE.combatTeam(shooter) >= 0;
	}
}
