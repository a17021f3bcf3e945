// Stand-in for Forge 47: posted on the mod bus once per registry (see ForgeRegistries.all()).
package net.minecraftforge.registries;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);
    }

    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Null for a registry this stand-in does not keep. */
    @SuppressWarnings("unchecked")
    public <T> IForgeRegistry<T> getForgeRegistry() {
        return (IForgeRegistry<T>) ForgeRegistries.byKey(registryKey);
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (!registryKey.equals(key)) return;
        IForgeRegistry<T> registry = getForgeRegistry();
        // This stub throws, unlike Forge, which falls back to the vanilla registry.
        if (registry == null) throw new IllegalStateException("No registry " + key);
        consumer.accept(registry::register);
    }
}
