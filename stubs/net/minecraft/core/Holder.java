// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();
    default T value() { return m_203334_(); }
    Optional<ResourceKey<T>> m_203543_();
    default boolean m_203373_(ResourceLocation id) { return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false); }
    default boolean is(ResourceLocation id) { return m_203373_(id); }
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(k -> k == key).orElse(false); }
    default boolean is(ResourceKey<T> key) { return m_203565_(key); }
    /** Tag membership is not modelled: false unless the holder was given the tag. */
    default boolean m_203656_(TagKey<T> tag) { return false; }
    default boolean is(TagKey<T> tag) { return m_203656_(tag); }

    static <T> Holder<T> m_205709_(T value) { return new Reference<>(null, value); }
    static <T> Holder<T> direct(T value) { return m_205709_(value); }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final java.util.Set<TagKey<T>> tags = new java.util.HashSet<>();

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }
        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }
        public ResourceKey<T> key() { return key; }
        /** Stand-in helper: mark this holder as a member of the tag. */
        public Reference<T> tag(TagKey<T> tag) { tags.add(tag); return this; }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
