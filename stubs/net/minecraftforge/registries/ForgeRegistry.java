// Stand-in for Forge 47: only the members this mod calls, plus plain map-backed lookups.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A plain name-to-value map with a reverse identity map and aliases, unlike Forge's registry,
 * which also keeps numeric ids and freezes; here a repeated name quietly replaces the earlier
 * entry.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> names = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();
    private Supplier<Map<String, ? extends V>> builtIns;
    private final Supplier<V> defaultValue;

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this(key, null, () -> null);
    }

    /** builtIns: the vanilla entries by id, added on first use; defaultValue: what unknown names give. */
    public ForgeRegistry(ResourceKey<Registry<V>> key, Supplier<Map<String, ? extends V>> builtIns, Supplier<V> defaultValue) {
        this.key = key;
        this.builtIns = builtIns;
        this.defaultValue = defaultValue;
    }

    private void loadBuiltIns() {
        if (builtIns == null) return;
        Map<String, ? extends V> vanilla = builtIns.get();
        builtIns = null;
        vanilla.forEach((name, value) -> {
            ResourceLocation id = new ResourceLocation(name);
            if (!values.containsKey(id)) register(id, value);
        });
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public synchronized void register(ResourceLocation name, V value) {
        V previous = values.put(name, value);
        if (previous != null) names.remove(previous);
        names.put(value, name);
    }

    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    private ResourceLocation resolve(ResourceLocation name) {
        for (int i = 0; i < 16 && !values.containsKey(name) && aliases.containsKey(name); i++) name = aliases.get(name);
        return name;
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation name) {
        loadBuiltIns();
        return values.containsKey(resolve(name));
    }

    @Override
    public synchronized V getValue(ResourceLocation name) {
        loadBuiltIns();
        V value = name == null ? null : values.get(resolve(name));
        return value != null ? value : defaultValue.get();
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        loadBuiltIns();
        return names.get(value);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        loadBuiltIns();
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(values.keySet()));
    }

    @Override
    public synchronized Collection<V> getValues() {
        loadBuiltIns();
        return List.copyOf(values.values());
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }
}
