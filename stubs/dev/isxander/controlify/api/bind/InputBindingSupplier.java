// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.controller.ControllerEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A registered binding, read per controller from its input while one of its contexts is active (released otherwise). */
public final class InputBindingSupplier {
    private final ResourceLocation id;
    private final ResourceLocation input;
    private final List<BindContext> contexts;

    InputBindingSupplier(ResourceLocation id, ResourceLocation input, List<BindContext> contexts) {
        this.id = id;
        this.input = input;
        this.contexts = contexts;
    }

    public Binding on(ControllerEntity controller) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean active = contexts.isEmpty() || contexts.stream().anyMatch(context -> context.active(minecraft));
        return new Binding(active ? controller.value(input, false) : 0.0F, active ? controller.value(input, true) : 0.0F);
    }

    /** The binding's value now and the tick before; a button or axis counts as pressed from half way. */
    public final class Binding {
        private final float now;
        private final float before;

        Binding(float now, float before) {
            this.now = now;
            this.before = before;
        }

        public boolean justPressed() {
            return now >= 0.5F && before < 0.5F;
        }

        public boolean digitalNow() {
            return now >= 0.5F;
        }

        public float analogueNow() {
            return now;
        }

        public Component inputIcon() {
            // Gives the input's path as plain text, whereas Controlify gives the input's icon
            // glyph.
            return Component.m_237113_(input == null ? "" : input.m_135815_());
        }
    }
}
