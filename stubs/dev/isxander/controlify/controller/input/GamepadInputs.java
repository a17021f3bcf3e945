// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.controller.input;

import net.minecraft.resources.ResourceLocation;

/** Ids of the gamepad's axes and buttons. */
public final class GamepadInputs {
    /**
     * Only these eighteen inputs exist here, while Controlify also defines others such as the
     * south and shoulder buttons; Controlify.pad in these stubs rejects any name not listed.
     */
    public static final ResourceLocation LEFT_STICK_AXIS_UP = id("left_stick_axis_up");
    public static final ResourceLocation LEFT_STICK_AXIS_DOWN = id("left_stick_axis_down");
    public static final ResourceLocation LEFT_STICK_AXIS_LEFT = id("left_stick_axis_left");
    public static final ResourceLocation LEFT_STICK_AXIS_RIGHT = id("left_stick_axis_right");
    public static final ResourceLocation RIGHT_STICK_AXIS_UP = id("right_stick_axis_up");
    public static final ResourceLocation RIGHT_STICK_AXIS_DOWN = id("right_stick_axis_down");
    public static final ResourceLocation RIGHT_STICK_AXIS_LEFT = id("right_stick_axis_left");
    public static final ResourceLocation RIGHT_STICK_AXIS_RIGHT = id("right_stick_axis_right");
    public static final ResourceLocation LEFT_TRIGGER_AXIS = id("left_trigger_axis");
    public static final ResourceLocation RIGHT_TRIGGER_AXIS = id("right_trigger_axis");
    public static final ResourceLocation EAST_BUTTON = id("east_button");
    public static final ResourceLocation WEST_BUTTON = id("west_button");
    public static final ResourceLocation NORTH_BUTTON = id("north_button");
    public static final ResourceLocation LEFT_STICK_BUTTON = id("left_stick_button");
    public static final ResourceLocation RIGHT_STICK_BUTTON = id("right_stick_button");
    public static final ResourceLocation DPAD_UP_BUTTON = id("dpad_up_button");
    public static final ResourceLocation DPAD_LEFT_BUTTON = id("dpad_left_button");
    public static final ResourceLocation DPAD_RIGHT_BUTTON = id("dpad_right_button");

    private GamepadInputs() {}

    private static ResourceLocation id(String path) {
        return new ResourceLocation("controlify", path);
    }

    /** The bindable input for one axis or button id. */
    public static Bind getBind(ResourceLocation input) {
        return new Bind(input);
    }

    public record Bind(ResourceLocation input) {}
}
