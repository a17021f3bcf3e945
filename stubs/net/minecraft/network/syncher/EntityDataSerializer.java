// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T m_7020_(T value) { return value; }
    default T copy(T value) { return m_7020_(value); }
    default EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); }
}
