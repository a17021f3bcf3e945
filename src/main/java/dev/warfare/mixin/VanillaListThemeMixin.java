/*
 * Routes three fixed color constants in the selection list's render and renderSelection methods
 * through GlobalTheme.neutral, which picks the replacement for each.
 */
package dev.warfare.mixin;

import dev.warfare.client.GlobalTheme;

import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = AbstractSelectionList.class, remap = false)
public abstract class VanillaListThemeMixin {
    @ModifyConstant(method = {"render", "m_88315_", "renderSelection", "m_240140_"}, constant = {
        @Constant(intValue = -16777216),
        @Constant(intValue = -8355712),
        @Constant(intValue = 0xFFC0C0C0)
    }, remap = false)
    private int warfare$neutral(int color) {
        // Receives the original constant, so GlobalTheme.neutral can map -16777216, -8355712 and
        // 0xFFC0C0C0 each in its own way.
        return GlobalTheme.neutral(color);
    }
}
