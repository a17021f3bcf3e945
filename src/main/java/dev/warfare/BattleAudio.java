/*
 * Relays two kinds of battle sound from the server to players. shot turns a combatant's gun event
 * into one packet, sent to every other player within BattleAudioRules.range. passing sends a
 * single crack to each listener whose eye a round's path passes near. The static nextSnap map is
 * shared by every passing call as a per-listener cooldown and lives until clear runs.
 */
package dev.warfare;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Server authority for bounded battlefield audio. */
public final class BattleAudio {
	private static final String SHOT = com.tacz.guns.sound.SoundManager.SHOOT_3P_SOUND,
		SUPPRESSED = com.tacz.guns.sound.SoundManager.SILENCE_3P_SOUND;
	/**
	 * Listener UUID mapped to the game time before which that listener gets no new crack.
	 */
	private static final java.util.Map<java.util.UUID, Long> nextSnap = new java.util.HashMap<>();

	private BattleAudio() {}

	/**
	 * Returns false when the shot is not handled here: no Warfare instance, a non-ServerLevel
	 * world, a shooter with no combat team, or an event other than the four accepted names.
	 */
	public static boolean shot(net.minecraft.world.entity.LivingEntity shooter, int level, ResourceLocation pack,
			ResourceLocation gun, String event, float volume, float pitch) {
		var warfare = Warfare.INSTANCE;
		if (warfare == null || !(shooter.m_9236_() instanceof ServerLevel world)
				|| warfare.combatTeam(shooter) < 0)
			return false;
		boolean suppressed = event.equals("silence") || event.equals("silence_3p");
		if (!suppressed && !event.equals("shoot") && !event.equals("shoot_3p"))
			return false;
		warfare.markCombat(shooter);
		// Example: level 100 unsuppressed gives 800 blocks; suppressed it clamps down to 192, and
		// level 10 suppressed clamps up to 128.
		int radius = BattleAudioRules.range(level, suppressed);
		var packet = new Network.BattleSound(0, pack, gun, suppressed ? SUPPRESSED : SHOT,
			volume, pitch, radius, shooter.m_20185_(), shooter.m_20188_(), shooter.m_20189_());
		// The shooter is skipped, and each other player is compared against the radius squared.
		for (var player : world.m_6907_())
			if (player != shooter && player.m_20280_(shooter) <= (double) radius * radius)
				Network.battleSound(player, packet);
		return true;
	}

	/** Sends a bullet crack to each living, non-spectating player at least eight
	 * blocks from the shooter that the round passes within 48 blocks with a clear
	 * line of sight, once per listener per round and cooldown-limited per listener;
	 * enemy listeners are marked as in combat. */
	public static void passing(com.tacz.guns.entity.EntityKineticBullet bullet,
			java.util.Set<java.util.UUID> notified, net.minecraft.world.phys.Vec3 from,
			net.minecraft.world.phys.Vec3 to, net.minecraft.world.phys.BlockHitResult blocked) {
		var warfare = Warfare.INSTANCE;
		if (warfare == null || !(bullet.m_9236_() instanceof ServerLevel world)
				|| !(bullet.m_19749_() instanceof net.minecraft.world.entity.LivingEntity shooter)
				|| warfare.combatTeam(shooter) < 0 || bullet.m_213877_() || bullet.m_20184_().m_82556_() < 1.0)
			return;
		// A block hit ends the segment at the hit point, so listeners beyond the obstacle fall
		// outside it.
		if (blocked.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS)
			to = blocked.m_82450_();
		long time = world.m_46467_();
		for (var listener : world.m_6907_()) {
			if (listener == shooter || !listener.m_6084_() || listener.m_5833_()
					|| notified.contains(listener.m_20148_()) || listener.m_20280_(shooter) < 64.0)
				continue;
			var eye = listener.m_146892_();
			double along = BattleAudioRules.fraction(eye.f_82479_, eye.f_82480_, eye.f_82481_,
				from.f_82479_, from.f_82480_, from.f_82481_,
				to.f_82479_, to.f_82480_, to.f_82481_);
			// fraction clamps to 0..1, so these strict tests drop listeners nearest an end of the
			// path, and a zero-length path (which yields 0). Example: from (0,0,0) to (10,0,0)
			// with the eye at (4,3,0) gives 0.4, point (4,0,0), squared gap 9.
			if (along <= 0.0 || along >= 1.0)
				continue;
			var point = from.m_165921_(to, along);
			if (eye.m_82557_(point) > 48.0 * 48.0)
				continue;
			if (world.m_45547_(new net.minecraft.world.level.ClipContext(point, eye,
					net.minecraft.world.level.ClipContext.Block.COLLIDER,
					net.minecraft.world.level.ClipContext.Fluid.NONE, listener)).m_6662_()
					!= net.minecraft.world.phys.HitResult.Type.MISS)
				continue;
			if (warfare.combatTeam(listener) >= 0 && warfare.combatTeam(listener) != warfare.combatTeam(shooter))
				warfare.markCombat(listener);
			// Recorded before the cooldown test, so a listener skipped for cooldown is not offered
			// this round again.
			notified.add(listener.m_20148_());
			if (nextSnap.getOrDefault(listener.m_20148_(), 0L) > time)
				continue;
			// At most one crack every four ticks per listener, played at the closest point.
			nextSnap.put(listener.m_20148_(), time + 4L);
			Network.battleSound(listener, new Network.BattleSound(1, new ResourceLocation("warfare", "bullet_snap"),
				new ResourceLocation("warfare", "bullet_snap"), "", 1.0F,
				0.92F + world.f_46441_.m_188501_() * 0.16F,
				BattleAudioRules.SNAP_RANGE, point.f_82479_, point.f_82480_, point.f_82481_));
		}
	}

	/** Clears the per-listener snap cooldowns. */
	public static void clear() {
		nextSnap.clear();
	}

}
