// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.advancements.Advancement;

public class AdvancementToast implements Toast {
    private final Advancement advancement;

    public AdvancementToast(Advancement advancement) { this.advancement = advancement; }

    @Override public String text() {
        return advancement.display().title().getString() + " / " + advancement.display().description().getString();
    }
}
