/*
 * Themes edit boxes in two ways. A head injection rewrites the two text colors of plain EditBox
 * instances before each render. A constant modifier swaps three fixed ARGB values used while
 * drawing.
 */
package dev.warfare.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EditBox.class, remap = false)
public abstract class VanillaFieldThemeMixin {
    @Shadow(aliases = "f_94103_", remap = false)
    private int textColor;

    @Shadow(aliases = "f_94104_", remap = false)
    private int textColorUneditable;

    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), remap = false)
    private void warfare$field(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float delta,
        CallbackInfo info
    ) {
        EditBox field = (EditBox) (Object) this;
        // Only recolor plain edit boxes still using the default colors
        if (field.getClass() != EditBox.class) return;
        // Matching the themed value as well keeps later frames stable. A custom color set
        // elsewhere differs from both values and is left as it is.
        if (textColor == 0xE0E0E0 || textColor == 0xFFEEEEDE) field.m_94202_(0xFFEEEEDE);
        // The same rule applies to the color used when the box is not editable.
        if (textColorUneditable == 0x707070 || textColorUneditable == 0xFF9DA395) field.m_94205_(0xFF9DA395);
    }

    /**
     * No class check is made here, unlike the head injection, so subclasses also get these swapped
     * constants.
     */
    @ModifyConstant(method = {"renderWidget", "m_87963_"}, constant = {@Constant(intValue = -6250336), @Constant(intValue = -1), @Constant(intValue = -16777216)}, remap = false)
    private int warfare$color(int color) {
        // -1 becomes 0xFFD7AE66, -16777216 (0xFF000000) becomes 0xFF12170F, and the remaining
        // matched value, -6250336, becomes 0xFF31372B.
        return color == -1 ? 0xFFD7AE66 : color == -16777216 ? 0xFF12170F : 0xFF31372B;
    }
}
