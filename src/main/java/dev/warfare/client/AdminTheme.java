/*
 * Palette and scaling rules for the admin screens: ARGB colour constants, a button style chosen
 * from kind and interaction state, and a fixed 960 by 600 virtual canvas fitted and centred in the
 * window.
 */
package dev.warfare.client;

import java.util.Locale;

public final class AdminTheme {
    public static final int BACKGROUND = 0xFF111410, PANEL = 0xFF1B2016, EDGE = 0xFF31372B, GOLD = 0xFFD7AE66, IVORY = 0xFFEEEEDE, MUTED = 0xFF9DA395;
    public enum Kind { SECONDARY, PRIMARY, DANGER }
    public record Style(int background, int border, int text) {}
    /**
     * Precedence: disabled wins over everything, then DANGER, then PRIMARY or an active secondary,
     * then the plain look; within each case, pressed wins over hovered or focused.
     */
    public static Style style(Kind k, boolean enabled, boolean active, boolean hovered, boolean focused, boolean pressed) {
        if (!enabled) return new Style(0xFF151911, EDGE, 0xFF76816B);
        if (k == Kind.DANGER) return new Style(pressed ? 0xFF593328 : hovered || focused ? 0xFF493024 : 0xFF32241D, hovered || focused ? 0xFFD89583 : 0xFF895044, 0xFFF1ADA0);
        if (k == Kind.PRIMARY || active) return new Style(pressed ? 0xFFB28C4B : hovered || focused ? 0xFFEFD099 : GOLD, GOLD, BACKGROUND);
        return new Style(pressed ? 0xFF463B26 : hovered || focused ? 0xFF303A29 : 0xFF222A1D, hovered || focused ? GOLD : EDGE, IVORY);
    }
    /**
     * Matches the label's first word without regard to case, so "Reset map" gives DANGER, "Create"
     * gives PRIMARY, and anything else gives SECONDARY.
     */
    public static Kind kind(String label) { String value = label.toLowerCase(Locale.ROOT); return value.startsWith("delete") || value.startsWith("kick") || value.startsWith("reset") || value.startsWith("restart") ? Kind.DANGER : value.startsWith("save") || value.startsWith("create") ? Kind.PRIMARY : Kind.SECONDARY; }
    /**
     * Maps screen coordinates back to canvas units as (mouse - offset) / scale.
     */
    public record Layout(float scale, float x, float y) { public double localX(double mouse) { return (mouse - x) / scale; } public double localY(double mouse) { return (mouse - y) / scale; } }
    /**
     * A uniform scale keeps the aspect ratio; 1920x1080 gives scale min(2, 1.8) = 1.8, x offset
     * (1920 - 1728) / 2 = 96 and y offset 0.
     */
    public static Layout layout(int width, int height) { float scale = Math.min(width / 960f, height / 600f); return new Layout(scale, (width - 960f * scale) / 2, (height - 600f * scale) / 2); }
    private AdminTheme() {}
}
