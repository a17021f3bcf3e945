// Stand-in for Minecraft 1.20.1 (blaze3d): only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Key codes, and which keys are held (the client's key lines press and release them; there is no window). */
public class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();

    public static boolean m_84830_(long window, int key) { return HELD.contains(key); }

    /** A key goes down or up. */
    public static void press(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public static void m_84833_(long window, int cursorMode, double x, double y) {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key m_84895_(int value) { return keys.computeIfAbsent(value, code -> new Key(this, code)); }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        @Override public String toString() { return type + ":" + value; }
    }
}
