// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * Registries by key: built-in ones come from BuiltInRegistries; the others (dimension, damage_type, ...) are one
 * process-wide registry per key, created empty on first use, so any RegistryAccess sees what was registered
 * through {@link #global}.
 */
public class RegistryAccess {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    public RegistryAccess() {}

    /** The shared registry for a key (register into it with Registry.m_122965_). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E> Registry<E> global(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> builtIn = BuiltInRegistries.byKey(key);
        if (builtIn != null) return (Registry<E>) builtIn;
        return (Registry<E>) REGISTRIES.computeIfAbsent(key, k -> new Registry<>((ResourceKey) k));
    }

    /**
     * Never fails: an unknown key gets a new empty registry, where the game throws.
     */
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return global(key); }
}
