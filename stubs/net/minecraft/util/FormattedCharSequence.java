// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.util;

/** A line of text ready to draw; here only its plain text. */
@FunctionalInterface
public interface FormattedCharSequence {
    String plainText();
}
