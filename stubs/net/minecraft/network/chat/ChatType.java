// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.core.Holder;

/** A chat type; its bound form decorates a message as "<name> text". */
public record ChatType(String name) {
    public record Bound(Holder<ChatType> f_240859_, Component f_240886_, Component f_240896_) {
        public Component m_240977_(Component content) {
            // A literal here; Minecraft builds the type's translated decoration.
            return Component.m_237113_("<").m_7220_(f_240886_).m_130946_("> ").m_7220_(content);
        }
    }
}
