// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.controller;

/** A connected game controller. */
public class ControllerEntity {
}
