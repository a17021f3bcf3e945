/*
 * Centres a panel of at most 520×250 with at least 12 px on each side and a top offset of at least
 * 8 px.
 */
package dev.warfare.client;

public final class ClientUpdateLayout {
    private ClientUpdateLayout() {
    }

    public record Frame(int x, int y, int width, int height) {
    }

    public static Frame frame(int screenWidth, int screenHeight) {
        int width = Math.min(520, screenWidth - 24);
        int height = Math.min(250, screenHeight - 16);
        // For a 400×200 screen: width 376, height 184, x 12, y 8.
        return new Frame((screenWidth - width) / 2, Math.max(8, (screenHeight - height) / 2), width, height);
    }
}
