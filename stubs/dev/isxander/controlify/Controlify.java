// Stand-in for Controlify: the mod's client start and tick, with one gamepad connected.
package dev.isxander.controlify;

import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;
import dev.isxander.controlify.controller.ControllerEntity;
import dev.isxander.controlify.controller.input.GamepadInputs;
import dev.isxander.controlify.screenop.ScreenProcessor;
import dev.isxander.controlify.screenop.ScreenProcessorFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * At client start the {@link ControlifyEntrypoint} services are loaded and called (pre-init, init, then the
 * controller found); each tick the open screen's processor gets the controller's update. {@link #pad} is the gamepad
 * reporting an input's value, which puts Controlify in controller mode; {@link #keyboard} puts it back.
 */
public final class Controlify {
    private static final ControllerEntity CONTROLLER = new ControllerEntity();
    private static final List<ControlifyEntrypoint> ENTRYPOINTS = new ArrayList<>();
    private static Screen screen;
    private static ScreenProcessor<?> processor;

    private Controlify() {}

    public static void start() {
        ServiceLoader.load(ControlifyEntrypoint.class).forEach(ENTRYPOINTS::add);
        for (ControlifyEntrypoint entrypoint : ENTRYPOINTS) entrypoint.onControlifyPreInit(new PreInitContext() {});
        for (ControlifyEntrypoint entrypoint : ENTRYPOINTS) entrypoint.onControlifyInit(new InitContext() {});
        for (ControlifyEntrypoint entrypoint : ENTRYPOINTS) entrypoint.onControllersDiscovered(ControlifyApi.get());
    }

    /** A client tick: the open screen's processor reads the controller, then this tick's values become the last. */
    public static void tick() {
        Screen open = Minecraft.m_91087_().f_91080_;
        if (open != screen) {
            screen = open;
            processor = open == null ? null : ScreenProcessorFactory.processor(open);
        }
        if (processor != null) processor.onControllerUpdate(CONTROLLER);
        CONTROLLER.endTick();
    }

    /** The gamepad reports {@code input} (a GamepadInputs name such as left_stick_axis_up or east_button) at 0-1. */
    public static void pad(String input, float value) {
        List<String> known = new ArrayList<>();
        for (Field field : GamepadInputs.class.getFields())
            if (field.getType() == ResourceLocation.class) known.add(field.getName().toLowerCase());
        if (!known.contains(input)) throw new IllegalArgumentException("no gamepad input " + input + "; known: " + String.join(", ", known));
        CONTROLLER.set(new ResourceLocation("controlify", input), Math.max(0.0F, Math.min(1.0F, value)));
        mode(InputMode.CONTROLLER);
    }

    /** Keyboard or mouse input puts Controlify back in keyboard and mouse mode. */
    public static void keyboard() {
        mode(InputMode.KEYBOARD_MOUSE);
    }

    private static void mode(InputMode mode) {
        if (ControlifyApi.get().setInputMode(mode) && processor != null) processor.onInputModeChanged(mode);
    }
}
