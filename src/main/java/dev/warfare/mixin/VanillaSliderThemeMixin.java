/*
 * Draws sliders in the global theme. The renderWidget head injection paints GlobalTheme's button
 * background and places a handle from the slider's value, read by reflection. It then draws the
 * message centred and cut to fit, and cancels the original. The value field f_93577_ is looked up
 * once, when the class loads.
 */
package dev.warfare.mixin;

import dev.warfare.client.GlobalTheme;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractSliderButton.class, remap = false)
public abstract class VanillaSliderThemeMixin {
    /**
     * A single static lookup shared by every slider instance, so no per-frame search is made.
     */
    private static final Field warfare$sliderValue =
        ObfuscationReflectionHelper.findField(
            AbstractSliderButton.class,
            "f_93577_"
        );

    private double warfare$value() {
        try {
            return warfare$sliderValue.getDouble(this);
        } catch (IllegalAccessException error) {
            // A failed read becomes an unchecked IllegalStateException that propagates out of
            // rendering.
            throw new IllegalStateException("Cannot read slider value", error);
        }
    }

    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), cancellable = true,
        remap = false)
    private void warfare$slider(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float delta,
        CallbackInfo info
    ) {
        AbstractSliderButton button = (AbstractSliderButton) (Object) this;
        GlobalTheme.buttonBackground(button, graphics);
        // GlobalTheme.sliderHandle turns the width and value into an offset from the slider's left
        // edge.
        int handle = button.m_252754_() + GlobalTheme.sliderHandle(
            button.m_5711_(),
            warfare$value()
        );
        // The handle is at most 8 wide and inset 2 pixels at top and bottom. For example, a
        // 20-high slider at y gives a bar from y+2 to y+18.
        graphics.m_280509_(
            handle,
            button.m_252907_() + 2,
            handle + Math.min(8, button.m_5711_()),
            button.m_252907_() + button.m_93694_() - 2,
            button.f_93623_ ? GlobalTheme.GOLD : GlobalTheme.EDGE
        );
        Font font = Minecraft.m_91087_().f_91062_;
        // The text is cut to the width minus 12, never below 0. A 100-wide slider therefore allows
        // 88 pixels of label.
        String label = font.m_92834_(
            button.m_6035_().getString(),
            Math.max(0, button.m_5711_() - 12)
        );
        // Horizontal placement comes from GlobalTheme.centeredTextX using the trimmed text's
        // width. Vertical centring takes 9 as the text height.
        graphics.m_280056_(
            font,
            label,
            GlobalTheme.centeredTextX(
            button.m_252754_(),
            button.m_5711_(),
            font.m_92895_(label)
            ),
            button.m_252907_() + (button.m_93694_() - 9) / 2,
            button.f_93623_ ? GlobalTheme.INK : GlobalTheme.MUTED,
            false
        );
        info.cancel();
    }
}
