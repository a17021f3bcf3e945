/*
 * Registers gamepad bindings for the drone flight screen and a screen processor that drives that
 * screen from them. Pre-init creates a flight context that is active only while a DroneScreen is
 * open and m_91302_() holds, fills the bindings array in the fixed order of the ids list, and
 * attaches Processor to DroneScreen. On each controller update the processor fires edge-triggered
 * actions, then sends paired stick axes, trigger states and button glyphs to the screen, clearing
 * its input whenever controller mode is not active.
 */
package dev.warfare.drone.client;

import dev.isxander.controlify.InputMode;
import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.bind.ControlifyBindApi;
import dev.isxander.controlify.api.bind.InputBindingBuilder;
import dev.isxander.controlify.api.bind.InputBindingSupplier;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;
import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.controller.ControllerEntity;
import dev.isxander.controlify.controller.input.GamepadInputs;
import dev.isxander.controlify.screenop.ScreenProcessor;
import dev.isxander.controlify.screenop.ScreenProcessorFactory;
import dev.isxander.controlify.virtualmouse.VirtualMouseBehaviour;
import dev.warfare.drone.CompatMath;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Gamepad bindings for the drone flight screen. Sticks and triggers use Controlify's axis inputs.
 */
public final class DroneControlify implements ControlifyEntrypoint {
    /**
     * Slot order follows the ids list in pre-init; Processor reads slots by number, so reordering
     * ids changes which action each slot drives.
     */
    private static final InputBindingSupplier[] bindings = new InputBindingSupplier[18];

    @Override
    public void onControlifyPreInit(PreInitContext context) {
        // Bindings in this context only apply while the flight screen is open and m_91302_() is
        // true.
        BindContext flight = new BindContext(new ResourceLocation("warfare", "flight"),
                (Minecraft minecraft) -> minecraft.f_91080_ instanceof DroneScreen && minecraft.m_91302_());
        ControlifyBindApi.get().registerBindContext(flight);
        // ids and axes are parallel arrays of 18 entries each: slot 10 exit is the east button, 13
        // drop_bomb the west button, 15 and 16 cycle drones on the d-pad right and left, 8 boost
        // the right trigger.
        String[] ids = new String[]{"forward", "backward", "left", "right", "look_up", "look_down",
                "look_left", "look_right", "boost", "brake", "exit", "perspective", "thermal",
                "drop_bomb", "mark_target", "cycle_next", "cycle_previous", "toggle_priority"};
        ResourceLocation[] axes = new ResourceLocation[]{GamepadInputs.LEFT_STICK_AXIS_UP,
                GamepadInputs.LEFT_STICK_AXIS_DOWN, GamepadInputs.LEFT_STICK_AXIS_LEFT,
                GamepadInputs.LEFT_STICK_AXIS_RIGHT, GamepadInputs.RIGHT_STICK_AXIS_UP,
                GamepadInputs.RIGHT_STICK_AXIS_DOWN, GamepadInputs.RIGHT_STICK_AXIS_LEFT,
                GamepadInputs.RIGHT_STICK_AXIS_RIGHT, GamepadInputs.RIGHT_TRIGGER_AXIS,
                GamepadInputs.LEFT_TRIGGER_AXIS, GamepadInputs.EAST_BUTTON,
                GamepadInputs.LEFT_STICK_BUTTON, GamepadInputs.RIGHT_STICK_BUTTON,
                GamepadInputs.WEST_BUTTON, GamepadInputs.NORTH_BUTTON,
                GamepadInputs.DPAD_RIGHT_BUTTON, GamepadInputs.DPAD_LEFT_BUTTON,
                GamepadInputs.DPAD_UP_BUTTON};
        for (int i = 0; i < ids.length; i++) {
            // The loop counter is copied because the lambda may only capture an effectively final
            // local.
            int index = i;
            bindings[i] = ControlifyBindApi.get().registerBinding((InputBindingBuilder builder) -> builder.id("warfare", ids[index])
                    .category(Component.m_237115_("controlify.binding.warfare.category"))
                    .allowedContexts(flight).defaultInput(GamepadInputs.getBind(axes[index])));
        }
        // Attaches a Processor to every DroneScreen so controller updates reach the screen.
        ScreenProcessorFactory.registerProvider(DroneScreen.class, Processor::new);
    }

    @Override
    public void onControlifyInit(InitContext context) {
    }

    @Override
    public void onControllersDiscovered(ControlifyApi api) {
    }

    private static final class Processor extends ScreenProcessor<DroneScreen> {
        Processor(DroneScreen screen) {
            super(screen);
        }

        @Override
        public VirtualMouseBehaviour virtualMouseBehaviour() {
            // The screen is flown with sticks rather than pointed at, so no virtual cursor is
            // shown.
            return VirtualMouseBehaviour.DISABLED;
        }

        @Override
        public void onControllerUpdate(ControllerEntity controller) {
            // Clearing here stops stale stick values from still steering the drone after leaving
            // controller mode.
            if (!minecraft.m_91302_() || !ControlifyApi.get().currentInputMode().isController()) {
                screen.clearControllerInput();
                return;
            }
            // Exit returns at once, so no other action or input is applied to a screen that is
            // closing.
            if (bindings[10].on(controller).justPressed()) {
                screen.m_7379_();
                return;
            }
            // justPressed fires once per press, so holding a button does not toggle it every
            // update.
            if (bindings[11].on(controller).justPressed()) screen.togglePerspective();
            if (bindings[12].on(controller).justPressed()) screen.toggleThermal();
            if (bindings[13].on(controller).justPressed()) screen.dropBomb();
            if (bindings[14].on(controller).justPressed()) screen.markTarget();
            if (bindings[15].on(controller).justPressed()) screen.cycleDrone(1);
            if (bindings[16].on(controller).justPressed()) screen.cycleDrone(-1);
            if (bindings[17].on(controller).justPressed()) screen.togglePriority();
            // Analogue values are clamped to [0, 1]; non-finite readings count as zero.
            screen.controllerInput(value(controller, 0) - value(controller, 1),
                    value(controller, 3) - value(controller, 2),
                    value(controller, 7) - value(controller, 6),
                    value(controller, 5) - value(controller, 4),
                    bindings[8].on(controller).digitalNow(), bindings[9].on(controller).digitalNow(),
                    // Glyphs follow the active controller's bindings.
                    Component.m_237110_("screen.warfare.controller_actions", new Object[]{
                            bindings[8].on(controller).inputIcon(),
                            bindings[9].on(controller).inputIcon(),
                            bindings[10].on(controller).inputIcon(),
                            bindings[11].on(controller).inputIcon()}));
        }

        @Override
        public void onInputModeChanged(InputMode mode) {
            // Switching input mode drops any held controller input.
            screen.clearControllerInput();
        }

        private float value(ControllerEntity controller, int binding) {
            // Reads the analogue level of the given slot, as used for the stick directions in the
            // controller input.
            float value = bindings[binding].on(controller).analogueNow();
            return Float.isFinite(value) ? CompatMath.clamp(value, 0.0F, 1.0F) : 0.0F;
        }
    }
}
