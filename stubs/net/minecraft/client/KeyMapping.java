// Stand-in for Minecraft 1.20.1 (with Forge's additions): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Map;
import java.util.TreeMap;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

/** Keeps its key, counts clicks and the held state; every mapping made is looked up by name. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new TreeMap<>();
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM.m_84895_(key), category);
    }

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type.m_84895_(key), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, String category) {
        this(name, context, type.m_84895_(key), category);
    }

    /**
     * The context and category are dropped here, unlike Forge's KeyMapping, which keeps both.
     */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this.key = key;
        ALL.put(name, this);
    }

    /** Every mapping by name. */
    public static Map<String, KeyMapping> all() { return ALL; }

    /** A press: one more click. */
    public void click() { clickCount++; }

    public InputConstants.Key getKey() { return key; }

    public boolean m_90857_() { return down; }
    public void m_7249_(boolean down) { this.down = down; }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
