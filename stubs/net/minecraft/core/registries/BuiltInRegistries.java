// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/** Plain registries, filled by whoever registers into them (Registry.register). */
public class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_);
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(Registries.f_256939_);
    public static final Registry<SoundEvent> f_256894_ = new Registry<>(Registries.f_256840_);
    public static final Registry<Fluid> f_257020_ = new Registry<>(Registries.f_256808_);

    /** The built-in registry for a key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) {
        for (Registry<?> r : new Registry<?>[]{f_256975_, f_257033_, f_256780_, f_256894_, f_257020_}) if (r.m_123023_() == key) return r;
        return null;
    }
}
