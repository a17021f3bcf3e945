// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    public static class Mapping<T> {
        private final ResourceLocation key;

        public Mapping(ResourceLocation key) {
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        /**
         * Empty in this stub, unlike Forge, where ignore marks the missing entry to be dropped.
         */
        public void ignore() {
        }

        /**
         * Empty in this stub, unlike Forge, where remap records the target for the missing name.
         */
        public void remap(T target) {
        }
    }

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> registryKey, List<Mapping<?>> mappings) {
        this.registryKey = registryKey;
        this.mappings = List.copyOf(mappings);
    }

    /** The missing entries of that registry whose namespace is the given one. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> key, String namespace) {
        List<Mapping<T>> found = new ArrayList<>();
        if (!registryKey.equals(key)) return found;
        for (Mapping<?> mapping : mappings)
            if (mapping.getKey().m_135827_().equals(namespace)) found.add((Mapping<T>) mapping);
        return found;
    }
}
