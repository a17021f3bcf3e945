// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final Component title;
    private final Component description;

    /**
     * Keeps only title and description; icon, frame and flags are ignored.
     */
    public DisplayInfo(ItemStack icon, Component title, Component description, ResourceLocation background, FrameType frame,
                       boolean showToast, boolean announceChat, boolean hidden) {
        this.title = title;
        this.description = description;
    }

    public Component title() { return title; }
    public Component description() { return description; }
}
