// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.controller.input.GamepadInputs;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A binding's id, the contexts it is active in and its default input. */
public final class InputBindingBuilder {
    ResourceLocation id;
    List<BindContext> contexts = List.of();
    ResourceLocation input;

    public InputBindingBuilder id(String namespace, String path) {
        this.id = new ResourceLocation(namespace, path);
        return this;
    }

    /**
     * The category is ignored here, whereas Controlify uses it to group the binding in its
     * settings.
     */
    public InputBindingBuilder category(Component category) {
        return this;
    }

    public InputBindingBuilder allowedContexts(BindContext... contexts) {
        this.contexts = List.of(contexts);
        return this;
    }

    public InputBindingBuilder defaultInput(GamepadInputs.Bind input) {
        this.input = input.input();
        return this;
    }
}
