// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final IForgeRegistry<?> registry;
    private volatile T value;

    RegistryObject(ResourceLocation id, IForgeRegistry<?> registry) {
        this.id = id;
        this.registry = registry;
    }

    void bind(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        T current = value;
        return current != null || !registry.containsKey(id) ? current : (T) registry.getValue(id);
    }

    @Override
    public T get() {
        T current = lookup();
        if (current == null) throw new NullPointerException("Registry Object not present: " + id);
        return current;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + id + "]";
    }
}
