// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.virtualmouse;

public enum VirtualMouseBehaviour {
    DISABLED
}
