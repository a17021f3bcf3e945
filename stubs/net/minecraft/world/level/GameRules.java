// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Named rules with boolean or int values; unset rules hold their defaults. */
public class GameRules {
    /** doDaylightCycle */
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", () -> new BooleanValue(true));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    public boolean m_46207_(Key<BooleanValue> key) {return m_46170_(key).m_46223_();}
    public boolean getBoolean(Key<BooleanValue> key) {return m_46207_(key);}
    public int m_46215_(Key<IntegerValue> key) {return m_46170_(key).m_46288_();}
    public int getInt(Key<IntegerValue> key) {return m_46215_(key);}

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<Value<?>> factory;

        Key(String id, Supplier<Value<?>> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() {return id;}
        @Override public String toString() {return id;}
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {this.value = value;}

        public boolean m_46223_() {return value;}
        public boolean get() {return value;}
        public void set(boolean value, net.minecraft.server.MinecraftServer server) {this.value = value;}
        @Override public String toString() {return Boolean.toString(value);}
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) {this.value = value;}

        public int m_46288_() {return value;}
        public int get() {return value;}
        public void set(int value, net.minecraft.server.MinecraftServer server) {this.value = value;}
        @Override public String toString() {return Integer.toString(value);}
    }
}
