// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final ItemStack icon;
    private final Component title, description;
    private final ResourceLocation background;
    private final FrameType frame;
    private final boolean showToast, announceChat, hidden;

    public DisplayInfo(ItemStack icon, Component title, Component description, ResourceLocation background, FrameType frame,
                       boolean showToast, boolean announceChat, boolean hidden) {
        this.icon = icon; this.title = title; this.description = description; this.background = background; this.frame = frame;
        this.showToast = showToast; this.announceChat = announceChat; this.hidden = hidden;
    }
}
