/*
 * Computes pixel rectangles for the title screen from the window size. buttons lays out a centred
 * stack of four buttons, logo sizes a square above that stack, and discord places a small square
 * in the top-right corner. Every value is clamped so tiny windows still give non-negative
 * positions.
 */
package dev.warfare.client;

final class TitleMenuLayout {
    private TitleMenuLayout() {}

    record Bounds(int x, int y, int width, int height, int gap) {}

    static Bounds discord(int width, int height) {
        int side = Math.min(24, Math.max(16, height / 6));
        return new Bounds(Math.max(0, width - side - 8), 8, side, side, 0);
    }

    static Bounds buttons(int width, int height) {
        int buttonWidth = Math.max(1, Math.min(260, width - 32));
        int gap = height < 160 ? 4 : 8;
        int buttonHeight = Math.max(1, Math.min(38, (height - 70) / 6));
        int stackHeight = buttonHeight * 4 + gap * 3;
        int logoSize = Math.max(1, Math.min(220, Math.min(width - 32, height / 3)));
        // The top is the higher of two positions: centred and pushed down by half the logo plus
        // 12, or leaving 18 px free below the stack.
        int top = Math.min(height - 18 - stackHeight, (height - stackHeight + logoSize + 12) / 2);
        top = Math.max(0, top);
        return new Bounds((width - buttonWidth) / 2, top, buttonWidth, buttonHeight, gap);
    }

    static Bounds logo(int width, int height) {
        Bounds buttons = buttons(width, height);
        int side = Math.max(1, Math.min(220, Math.min(width - 32, buttons.y() - 12)));
        return new Bounds((width - side) / 2, Math.max(0, buttons.y() - 12 - side), side, side, 0);
    }
}
