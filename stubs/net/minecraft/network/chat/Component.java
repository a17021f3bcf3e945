// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;

/** Text: a literal or a translation key (with args), a style and appended siblings. getString() is the plain text. */
public interface Component extends Message {
    static MutableComponent m_237113_(String text) { return MutableComponent.literal(text); }
    static MutableComponent m_237115_(String key) { return MutableComponent.translatable(key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.translatable(key, args); }
    static MutableComponent m_237119_() { return MutableComponent.literal(""); }

    /** The plain text of this component and its siblings. */
    @Override String getString();
    Style m_7383_();
    List<Component> m_7360_();
    MutableComponent m_6881_();
    default String m_130668_(int maxLength) { String s = getString(); return s.length() > maxLength ? s.substring(0, maxLength) : s; }
}
