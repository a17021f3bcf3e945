// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.controller.input;

public class GamepadInputs {
}
