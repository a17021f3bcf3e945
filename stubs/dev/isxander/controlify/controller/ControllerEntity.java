// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.controller;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A connected game controller: the value (0-1) of each input now and at the tick before. */
public class ControllerEntity {
    private final Map<ResourceLocation, Float> now = new HashMap<>();
    private final Map<ResourceLocation, Float> before = new HashMap<>();

    /** An input's value now, or the tick before. */
    public float value(ResourceLocation input, boolean previous) {
        return (previous ? before : now).getOrDefault(input, 0.0F);
    }

    /** The device reports an input's new value. */
    public void set(ResourceLocation input, float value) {
        now.put(input, value);
    }

    /** End of a tick: the values now become the tick before's. */
    public void endTick() {
        before.clear();
        before.putAll(now);
    }
}
