/*
 * Declares the client's display settings in one "display" section: render distances for other
 * players, bot soldiers and vehicles, plus switches for occlusion, reduced motion and menu music.
 * The static block defines every value and then builds the spec from the same builder, so all
 * fields are set together when the class loads.
 */
package dev.warfare;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client display settings (config/warfare-client.toml), edited in DisplaySettingsScreen. */
public final class DisplayConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue PLAYERS;
    public static final ForgeConfigSpec.IntValue BOTS;
    public static final ForgeConfigSpec.IntValue VEHICLES;
    public static final ForgeConfigSpec.BooleanValue OCCLUSION;
    public static final ForgeConfigSpec.BooleanValue REDUCED_MOTION;
    public static final ForgeConfigSpec.BooleanValue MENU_MUSIC;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("display");
        // Players and bots share a 16 to 512 block range and start at its maximum.
        PLAYERS = builder.comment("Render distance for other players, in blocks")
                .defineInRange("players", 512, 16, 512);
        BOTS = builder.comment("Render distance for bot soldiers, in blocks")
                .defineInRange("bots", 512, 16, 512);
        // Vehicles alone may go down to 0 and up to 1024 blocks.
        VEHICLES = builder.comment("Render distance for vehicles, in blocks; 0 = Minecraft's own range")
                .defineInRange("vehicles", 0, 0, 1024);
        OCCLUSION = builder.comment("Hide characters fully behind terrain")
                .define("occlusion", true);
        REDUCED_MOTION = builder.comment("Turn off menu and HUD animations")
                .define("reducedMotion", false);
        MENU_MUSIC = builder.comment("Play ambience on the title screen and lobby menus")
                .define("menuMusic", true);
        // Popping closes the display section before the spec is built.
        builder.pop();
        SPEC = builder.build();
    }

    private DisplayConfig() {
    }
}
