// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.advancements;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final DisplayInfo display;

    /**
     * Stores only the display; every other argument is ignored.
     */
    public Advancement(ResourceLocation id, Advancement parent, DisplayInfo display, AdvancementRewards rewards,
                       Map<String, ?> criteria, String[][] requirements, boolean sendsTelemetryEvent) {
        this.display = display;
    }

    public DisplayInfo display() { return display; }
}
