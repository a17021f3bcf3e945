// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.bindings;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** When a binding is active: a named test on the client. */
public class BindContext {
    private final ResourceLocation id;
    private final Function<Minecraft, Boolean> active;

    public BindContext(ResourceLocation id, Function<Minecraft, Boolean> active) {
        this.id = id;
        this.active = active;
    }

    /** Whether bindings of this context read their input now. */
    public boolean active(Minecraft minecraft) {
        return Boolean.TRUE.equals(active.apply(minecraft));
    }

    @Override public String toString() { return String.valueOf(id); }
}
