// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A plain map of id to value. */
public class Registry<T> implements Iterable<T>, HolderGetter<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new java.util.IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Writes are never refused here, whereas Minecraft throws once a registry is frozen.
     */
    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) { registry.byId.put(id, value); registry.ids.put(value, id); return value; }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    /**
     * An unknown id gives null, whereas Minecraft's block, item and fluid registries give their
     * default entry.
     */
    public T m_7745_(ResourceLocation id) { return id == null ? null : byId.get(id); }
    public T m_6246_(ResourceKey<T> key) { return key == null ? null : byId.get(key.m_135782_()); }
    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }
    public Set<ResourceLocation> m_6566_() { return byId.keySet(); }
    public Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        T value = m_6246_(key);
        if (value == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return new Holder.Reference<>(key, value);
    }
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) { T v = m_6246_(key); return v == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, v)); }
    @Override public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key) { return m_203636_(key); }
    public HolderGetter<T> m_255303_() { return this; }
    @Override public java.util.Iterator<T> iterator() { return byId.values().iterator(); }
}
