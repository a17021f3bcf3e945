// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.controller.ControllerEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A registered binding; read per controller. With no controller input it reads as released. */
public final class InputBindingSupplier {
    private final ResourceLocation id;

    InputBindingSupplier(ResourceLocation id) {
        this.id = id;
    }

    public Binding on(ControllerEntity controller) {
        return new Binding(id);
    }

    public static final class Binding {
        private final ResourceLocation id;

        Binding(ResourceLocation id) {
            this.id = id;
        }

        public boolean justPressed() {
            return false;
        }

        public boolean digitalNow() {
            return false;
        }

        public float analogueNow() {
            return 0.0F;
        }

        public Component inputIcon() {
            return Component.m_237113_(id == null ? "" : id.m_135815_());
        }
    }
}
