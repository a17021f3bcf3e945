// Stand-in for Forge 47: a named capability key; attach makes an owner's value (none by default).
package net.minecraftforge.common.capabilities;

import java.util.function.Function;

public class Capability<T> {
    private final String name;
    private final Function<Object, T> attach;

    public Capability(String name) {
        this(name, null);
    }

    public Capability(String name, Function<Object, T> attach) {
        this.name = name;
        this.attach = attach;
    }

    /** The value this capability gives the owner, or null. Entities call it once and keep the value. */
    public T attach(Object owner) {
        return attach == null ? null : attach.apply(owner);
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
