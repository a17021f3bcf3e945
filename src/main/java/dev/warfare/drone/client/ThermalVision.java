package dev.warfare.drone.client;

import dev.warfare.drone.DroneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tells whether the thermal view is on and which entities show up as heat targets.
 */
public final class ThermalVision {
	public static boolean active() {
		// On only while a DroneScreen is open with thermal switched on.
		return Minecraft.m_91087_().f_91080_ instanceof DroneScreen screen && screen.thermalActive();
	}
	/** Living, non-spectator entities within 96 blocks of the viewed drone. */
	public static boolean heatTarget(Entity candidate) {
		Minecraft client = Minecraft.m_91087_();
		return active() && client.m_91288_() instanceof DroneEntity drone && candidate instanceof LivingEntity living
			&& living.m_6084_() && !living.m_5833_() && candidate.m_20280_(drone) <= 9216.0;
	}
	private ThermalVision() {}
}
