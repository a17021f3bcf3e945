// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public Class<T> m_61709_() {return type;}

    public abstract Collection<T> m_6908_();

    /** The value a fresh state holds: the first possible value. */
    public T first() {return List.copyOf(m_6908_()).get(0);}

    @Override public String toString() {return name;}
}
