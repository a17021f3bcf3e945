/*
 * One looping rotor or wind sound per drone, chosen by the wind flag. Each tick it follows the
 * drone or, for the pilot, stays at zero offset with no attenuation. It asks AudioDynamics for
 * target volume and pitch from the drone's kind, motor load and speed, then damps toward them. The
 * sound stops as soon as the drone is removed or leaves the client's level. crowdGain can be
 * changed from outside at any time and is read on the next tick.
 */
package dev.warfare.drone.client;

import dev.warfare.drone.DroneEntity;
import dev.warfare.drone.DroneSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class DroneLoopSound extends AbstractTickableSoundInstance {
	private final DroneEntity drone;
	private final boolean wind;
	private int age;
	private final float variation;
	private final boolean pilot;
	void crowdGain(float gain) {
		crowdGain = gain;
	}
	boolean isPilot() {
		return pilot;
	}
	DroneLoopSound(DroneEntity drone, boolean wind, boolean pilot) {
		super(wind ? DroneSounds.WIND : DroneSounds.ROTOR, SoundSource.NEUTRAL, RandomSource.m_216327_());
		this.drone = drone;
		this.wind = wind;
		this.pilot = pilot;
		// Gives each drone a fixed pitch/volume offset from its id hash: the low 10 bits map to
		// 0..1, then to -0.5..0.5, times 0.03, so the range is -0.015..0.015 (bits 1023 give
		// +0.015).
		variation = ((drone.m_20148_().hashCode() & 1023) / 1023.0f - 0.5f) * 0.03f;
		this.f_119582_ = pilot;
		this.f_119580_ = pilot ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
		this.f_119578_ = true;
		f_119579_ = 0;
		// The damped volume starts at 0, so together with the fade-in the loop never starts at
		// full loudness.
		f_119573_ = 0;
		f_119574_ = 1.0f;
		if (!pilot) {
			f_119575_ = drone.m_20185_();
			f_119576_ = drone.m_20186_();
			f_119577_ = drone.m_20189_();
		}
	}
	@Override
	public boolean m_7784_() {
		return true;
	}
	@Override
	public boolean m_7767_() {
		return !drone.m_213877_();
	}
	private float crowdGain = 1.0f;
	@Override
	public void m_7788_() {
		Minecraft client = Minecraft.m_91087_();
		if (drone.m_213877_() || client.f_91073_ != drone.m_9236_()) {
			m_119609_();
			return;
		}
		if (pilot) {
			f_119577_ = 0.0;
			f_119576_ = 0.0;
			f_119575_ = 0.0;
		} else {
			// Moves 45% of the remaining gap each tick, so a 10-block jump leaves 5.5 after one
			// tick.
			f_119575_ += (drone.m_20185_() - f_119575_) * 0.45;
			f_119576_ += (drone.m_20186_() - f_119576_) * 0.45;
			f_119577_ += (drone.m_20189_() - f_119577_) * 0.45;
		}
		// A speed of 0.4 gives a ratio of 0.5.
		float speedRatio = drone.speed() / 0.8f;
		AudioDynamics.Targets targets = AudioDynamics.targets(
			drone.variant().kind(),
			drone.motorLoad(),
			speedRatio,
			wind,
			pilot,
			crowdGain,
			variation);
		// smoothstep fade-in over the first 16 ticks
		float fade = Math.min(1.0f, ++age / 16.0f);
		f_119573_ = AudioDynamics.damp(f_119573_, targets.volume() * (fade * fade * (3.0f - 2.0f * fade)), 0.05, 0.22);
		// Rising pitch uses a different last damping argument (0.24) from falling pitch (0.34).
		f_119574_ = AudioDynamics.damp(f_119574_, targets.pitch(), 0.05, targets.pitch() > f_119574_ ? 0.24 : 0.34);
	}
}
