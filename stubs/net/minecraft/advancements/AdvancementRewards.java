// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.advancements;

public class AdvancementRewards {
    public static final AdvancementRewards f_9978_ = new AdvancementRewards();
}
