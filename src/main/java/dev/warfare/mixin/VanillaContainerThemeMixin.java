/*
 * Recolors container screen labels by replacing the 0x404040 constant in renderLabels with
 * 0xFFEEEEDE, which carries a full alpha byte.
 */
package dev.warfare.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = AbstractContainerScreen.class, remap = false)
public abstract class VanillaContainerThemeMixin {
    @ModifyConstant(method = {"renderLabels", "m_280003_"}, constant = @Constant(intValue = 0x404040), remap = false)
    private int warfare$labels(int color) {
        // Every 0x404040 int constant in that method is replaced, whatever it is used for.
        return 0xFFEEEEDE;
    }
}
