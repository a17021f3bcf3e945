// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.controller.input.GamepadInputs;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class InputBindingBuilder {
    ResourceLocation id;

    public InputBindingBuilder id(String namespace, String path) {
        this.id = new ResourceLocation(namespace, path);
        return this;
    }

    public InputBindingBuilder category(Component category) {
        return this;
    }

    public InputBindingBuilder allowedContexts(BindContext... contexts) {
        return this;
    }

    public InputBindingBuilder defaultInput(GamepadInputs.Bind input) {
        return this;
    }
}
