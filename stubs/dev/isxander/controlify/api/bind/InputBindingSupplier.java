// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api.bind;

public class InputBindingSupplier {
}
