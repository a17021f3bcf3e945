/*
 * Creates the mod's sound events as static fields, records each in an insertion-ordered map keyed
 * by its short id, and plays them at a drone's position. Touching any member, such as the empty
 * initialize method, runs every registration.
 */
package dev.warfare.drone;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class DroneSounds {

    /**
     * Declared before the sound fields so the map already exists when their initializers call
     * register; keys come back in declaration order.
     */
    public static final Map<String, SoundEvent> EVENTS = new LinkedHashMap<>();

    private DroneSounds() {}

    private static SoundEvent register(String id) {
        SoundEvent event = SoundEvent.m_262824_(DroneCraft.id(id));
        EVENTS.put(id, event);
        return event;
    }

    public static final SoundEvent ROTOR = register("rotor");
    
    public static final SoundEvent WIND = register("wind");
    public static final SoundEvent DEPLOY = register("deploy");
    public static final SoundEvent PAIR = register("pair");
    public static final SoundEvent CONNECT = register("connect");
    public static final SoundEvent DISCONNECT = register("disconnect");
    public static final SoundEvent WARNING = register("warning");
    public static final SoundEvent IMPACT = register("impact");
    public static final SoundEvent RECOVER = register("recover");

    /** Forces the static initialization of the sound events above. */
    public static void initialize() {}

    /** Broadcast a one-shot sound at the drone — everyone nearby hears it, pilot included. */
    public static void play(DroneEntity drone, SoundEvent event, float volume, float pitch) {
        // Returns on the client, so the sound is sent once from the server to every nearby
        // listener.
        if (drone.m_9236_().m_5776_()) {
            return;
        }
        drone.m_9236_().m_6263_(null, drone.m_20185_(), drone.m_20186_(), drone.m_20189_(),
                event, SoundSource.NEUTRAL, volume, pitch);
    }
}
