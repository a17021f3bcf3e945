/*
 * Draws checkboxes in the global theme instead of the original look. The renderWidget head
 * injection gets a Style from GlobalTheme using three states of the checkbox and fills and borders
 * a square box. It adds a check mark when m_93840_() is true, draws the label when the shadowed
 * flag allows, and then cancels the original.
 */
package dev.warfare.mixin;

import dev.warfare.client.GlobalTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Checkbox.class, remap = false)
public abstract class VanillaCheckboxThemeMixin {
    /**
     * Shadow of the checkbox's label flag, read straight from the instance to decide whether text
     * is drawn.
     */
    @Shadow(aliases = "f_93823_", remap = false)
    private boolean showLabel;

    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), cancellable = true,
        remap = false)
    private void warfare$checkbox(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float delta,
        CallbackInfo info
    ) {
        Checkbox checkbox = (Checkbox) (Object) this;
        GlobalTheme.Style style = GlobalTheme.style(
            checkbox.f_93623_,
            checkbox.m_274382_(),
            checkbox.m_93696_()
        );
        int x = checkbox.m_252754_();
        int y = checkbox.m_252907_();
        // The box is square and capped at 20. A 150x20 checkbox gives a size of 20, and a 16-high
        // one gives 16.
        int size = Math.min(20, Math.min(checkbox.m_5711_(), checkbox.m_93694_()));
        graphics.m_280509_(x, y, x + size, y + size, style.background());
        GlobalTheme.border(graphics, x, y, size, size, style.border());
        // Check mark drawn from three bars
        if (checkbox.m_93840_()) {
            // The bars use fixed offsets that span x+5 to x+14 and y+5 to y+13, which fits inside
            // a 20-pixel box. Their color depends on f_93623_.
            graphics.m_280509_(x + 5, y + 8, x + 8, y + 13,
                checkbox.f_93623_ ? 0xFFD7AE66 : 0xFF9DA395);
            graphics.m_280509_(x + 8, y + 10, x + 11, y + 13,
                checkbox.f_93623_ ? 0xFFD7AE66 : 0xFF9DA395);
            graphics.m_280509_(x + 11, y + 5, x + 14, y + 11,
                checkbox.f_93623_ ? 0xFFD7AE66 : 0xFF9DA395);
        }

        // The label starts 24 pixels right of x, past the largest box size, and is centred by
        // taking 9 as the text height. For example, a 20-high widget gives y + (20 - 9) / 2 = y +
        // 5.
        if (showLabel) graphics.m_280614_(
            Minecraft.m_91087_().f_91062_,
            checkbox.m_6035_(),
            x + 24,
            y + (checkbox.m_93694_() - 9) / 2,
            style.text(),
            false
        );
        // Cancelling only after all the drawing keeps the original rendering from painting over
        // the themed box.
        info.cancel();
    }
}
