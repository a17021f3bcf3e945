// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.bindings;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** When a binding is active: a named test on the client. */
public class BindContext {
    public BindContext(ResourceLocation id, Function<Minecraft, Boolean> active) {
    }
}
