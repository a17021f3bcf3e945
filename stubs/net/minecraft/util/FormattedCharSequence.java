// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.util;

/** A line of text ready to draw; here only its plain text. */
@FunctionalInterface
public interface FormattedCharSequence {
    String plainText();

    static FormattedCharSequence m_13714_(String text, net.minecraft.network.chat.Style style) { return () -> text; }
    static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) { return m_13714_(text, style); }
}
