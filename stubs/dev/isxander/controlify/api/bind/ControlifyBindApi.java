// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;

/** Keeps the bind contexts and bindings mods register. */
public final class ControlifyBindApi {
    private static final ControlifyBindApi INSTANCE = new ControlifyBindApi();
    private final List<BindContext> contexts = new ArrayList<>();
    private final Map<ResourceLocation, InputBindingSupplier> bindings = new LinkedHashMap<>();

    private ControlifyBindApi() {}

    public static ControlifyBindApi get() {
        return INSTANCE;
    }

    public void registerBindContext(BindContext context) {
        contexts.add(context);
    }

    public InputBindingSupplier registerBinding(UnaryOperator<InputBindingBuilder> build) {
        InputBindingBuilder builder = build.apply(new InputBindingBuilder());
        InputBindingSupplier binding = new InputBindingSupplier(builder.id, builder.input, builder.contexts);
        if (builder.id != null) bindings.put(builder.id, binding);
        return binding;
    }
}
