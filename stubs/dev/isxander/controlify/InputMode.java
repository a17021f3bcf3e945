// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify;

public enum InputMode {
    KEYBOARD_MOUSE, CONTROLLER;

    public boolean isController() {
        return this == CONTROLLER;
    }
}
