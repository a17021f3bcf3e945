// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor m_131266_(int rgb) { return new TextColor(rgb); }
    public static TextColor m_131270_(ChatFormatting format) { return format.m_126665_() == null ? null : new TextColor(format.m_126665_()); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    /**
     * Always prints hex here, while the game prints a legacy colour's name instead.
     */
    @Override public String toString() { return String.format("#%06X", value); }
}
