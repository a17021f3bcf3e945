// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api;

import dev.isxander.controlify.InputMode;

/** Controlify's state: keyboard and mouse until the controller is used. */
public final class ControlifyApi {
    private static final ControlifyApi INSTANCE = new ControlifyApi();
    private InputMode mode = InputMode.KEYBOARD_MOUSE;

    private ControlifyApi() {}

    public static ControlifyApi get() {
        return INSTANCE;
    }

    public InputMode currentInputMode() {
        return mode;
    }

    /** Switches the input mode; true when it changed. */
    public boolean setInputMode(InputMode mode) {
        boolean changed = this.mode != mode;
        this.mode = mode;
        return changed;
    }
}
