// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api;

import dev.isxander.controlify.InputMode;

/** Controlify's state; without a controller the input mode stays keyboard and mouse. */
public final class ControlifyApi {
    private static final ControlifyApi INSTANCE = new ControlifyApi();

    private ControlifyApi() {}

    public static ControlifyApi get() {
        return INSTANCE;
    }

    public InputMode currentInputMode() {
        return InputMode.KEYBOARD_MOUSE;
    }
}
