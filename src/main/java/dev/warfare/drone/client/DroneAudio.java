package dev.warfare.drone.client;

import dev.warfare.drone.DroneEntity;
import dev.warfare.drone.DroneSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

final class DroneAudio {
    private record Voices(DroneEntity drone, DroneLoopSound rotor, DroneLoopSound wind, int started) {}

    private static final Map<Integer, Voices> SOUNDS = new HashMap<>();
    /**
     * Once more drones are in range, only the nearest 16 by camera distance get voices.
     */
    private static final int MAX_VOICES = 16;
    /** Drones farther than 40 blocks from the camera get no voices. */
    private static final double VOICE_RANGE_SQUARED = 40.0 * 40.0;
    /** Ticks a new voice may report inactive before it is restarted. */
    private static final int STARTUP_GRACE_TICKS = 20;
    private static int tick;
    /** Ticks until the range warning may sound again. */
    private static int warningCooldown;

    private DroneAudio() {
    }

    static void cue(SoundEvent sound) {
        // These are pilot/UI cues, never world events; a constant gain and no attenuation are intentional.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, 1.0F, 0.45F));
    }

    static void clear(Minecraft client) {
        SOUNDS.values().forEach(voice -> {
            client.m_91106_().m_120399_(voice.rotor());
            client.m_91106_().m_120399_(voice.wind());
        });
        SOUNDS.clear();
        warningCooldown = 0;
    }

    static void tick(Minecraft client) {
        tick++;
        if (client.f_91073_ == null || client.f_91074_ == null) {
            clear(client);
            return;
        }
        if (warningCooldown > 0) warningCooldown--;
        if (client.f_91080_ instanceof DroneScreen && client.m_91288_() instanceof DroneEntity piloted
                && client.f_91074_.m_20270_(piloted) > 224.0 && warningCooldown == 0) {
            cue(DroneSounds.WARNING);
            // 40 ticks, about two seconds, between repeated warnings while the pilot is beyond
            // range.
            warningCooldown = 40;
        }
        Entity camera = client.m_91288_();
        if (camera == null) return;
        Set<Integer> active = new HashSet<>();
        // Collect nearby drones that are present on the client.
        List<DroneEntity> local = new ArrayList<>();
        for (Entity entity : client.f_91073_.m_104735_()) {
            if (entity instanceof DroneEntity drone && !drone.m_213877_() && camera.m_20280_(drone) <= VOICE_RANGE_SQUARED) local.add(drone);
        }
        // The piloted drone always keeps its own voices, even when it is outside the range above.
        if (camera instanceof DroneEntity selected && !selected.m_213877_() && !local.contains(selected)) local.add(selected);
        local.sort(Comparator.comparingDouble(camera::m_20280_));
        // The gain uses the number of drones that will actually be voiced, not every drone in
        // range.
        float crowdGain = AudioDynamics.crowdGain(Math.min(MAX_VOICES, local.size()));
        for (DroneEntity drone : local.subList(0, Math.min(MAX_VOICES, local.size()))) {
            active.add(drone.m_19879_());
            boolean pilotVoice = camera == drone;
            Voices existing = SOUNDS.get(drone.m_19879_());
            // A just-started stream may report not playing for a few ticks, so only recycle
            // after that startup window or on an identity change.
            if (existing != null && (existing.drone() != drone || existing.rotor().isPilot() != pilotVoice
                    || tick - existing.started() >= STARTUP_GRACE_TICKS && (!client.m_91106_().m_120403_(existing.rotor())
                    || !client.m_91106_().m_120403_(existing.wind())))) {
                client.m_91106_().m_120399_(existing.rotor());
                client.m_91106_().m_120399_(existing.wind());
                SOUNDS.remove(drone.m_19879_());
            }
            if (!SOUNDS.containsKey(drone.m_19879_())) {
                Voices voices = new Voices(drone, new DroneLoopSound(drone, false, pilotVoice), new DroneLoopSound(drone, true, pilotVoice), tick);
                SOUNDS.put(drone.m_19879_(), voices);
                client.m_91106_().m_120367_(voices.rotor());
                client.m_91106_().m_120367_(voices.wind());
            }
            Voices voices = SOUNDS.get(drone.m_19879_());
            voices.rotor().crowdGain(crowdGain);
            voices.wind().crowdGain(crowdGain);
        }
        // Voices whose drone dropped out of the top set, changed level or was removed are stopped,
        // so no loop keeps playing without a tracked owner.
        SOUNDS.entrySet().removeIf(entry -> {
            Voices voices = entry.getValue();
            if (!active.contains(entry.getKey()) || voices.drone().m_9236_() != client.f_91073_ || voices.drone().m_213877_()) {
                client.m_91106_().m_120399_(voices.rotor());
                client.m_91106_().m_120399_(voices.wind());
                return true;
            }
            return false;
        });
    }
}
