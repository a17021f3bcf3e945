// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private static final List<MobEffect> ALL = new ArrayList<>();

    private final String fallbackName;

    public MobEffect(MobEffectCategory category, int color) {
        this(category, color, null);
    }

    MobEffect(MobEffectCategory category, int color, String fallbackName) {
        this.fallbackName = fallbackName;
        // Unlike Minecraft, every effect made is kept in this list, so "#index" names resolve back
        // to it.
        synchronized (ALL) { ALL.add(this); }
    }

    /** The saved name: the Forge registry key, else the vanilla name, else the creation index. */
    String saveName() {
        ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(this);
        if (key != null) return key.toString();
        if (fallbackName != null) return "minecraft:" + fallbackName;
        synchronized (ALL) { return "#" + ALL.indexOf(this); }
    }

    static MobEffect byName(String name) {
        if (name.startsWith("#")) {
            synchronized (ALL) {
                int index = Integer.parseInt(name.substring(1));
                return index >= 0 && index < ALL.size() ? ALL.get(index) : null;
            }
        }
        synchronized (ALL) {
            for (MobEffect effect : ALL) if (effect.fallbackName != null && name.equals("minecraft:" + effect.fallbackName)) return effect;
        }
        return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(name));
    }

    @Override
    public String toString() { return saveName(); }
}
