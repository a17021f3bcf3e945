// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.screenop;

import dev.isxander.controlify.InputMode;
import dev.isxander.controlify.controller.ControllerEntity;
import dev.isxander.controlify.virtualmouse.VirtualMouseBehaviour;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Controller handling for one open screen. */
public class ScreenProcessor<T extends Screen> {
    protected final Minecraft minecraft = Minecraft.m_91087_();
    protected final T screen;

    public ScreenProcessor(T screen) {
        this.screen = screen;
    }

    public VirtualMouseBehaviour virtualMouseBehaviour() {
        return VirtualMouseBehaviour.DISABLED;
    }

    /**
     * Does nothing here; Controlify's own processor navigates the screen from controller input.
     */
    public void onControllerUpdate(ControllerEntity controller) {
    }

    public void onInputModeChanged(InputMode mode) {
    }
}
