// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Keeps a value in [0, 1]; a click or drag sets it from the mouse position. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / (double) (f_93618_ - 8));
    }

    @Override public void m_5716_(double mouseX, double mouseY) { setValueFromMouse(mouseX); }

    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        setValueFromMouse(mouseX);
        return true;
    }

    /**
     * Arrow keys always move the value here; the game first needs Enter or Space to switch
     * adjusting on.
     */
    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 263 || key == 262) {
            setValue(f_93577_ + (key == 263 ? -1.0F : 1.0F) / (f_93618_ - 8));
            return true;
        }
        return false;
    }

    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
