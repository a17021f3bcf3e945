// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.advancements;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final Advancement parent;
    private final DisplayInfo display;
    private final AdvancementRewards rewards;
    private final Map<String, ?> criteria;
    private final String[][] requirements;
    private final boolean sendsTelemetryEvent;

    public Advancement(ResourceLocation id, Advancement parent, DisplayInfo display, AdvancementRewards rewards,
                       Map<String, ?> criteria, String[][] requirements, boolean sendsTelemetryEvent) {
        this.id = id; this.parent = parent; this.display = display; this.rewards = rewards;
        this.criteria = criteria; this.requirements = requirements; this.sendsTelemetryEvent = sendsTelemetryEvent;
    }
}
