// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A text field that keeps its value (cut to the maximum length) and tells its responder of changes. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int f_94103_ = 0xE0E0E0;
    private int f_94104_ = 0x707070;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String m_94155_() { return value; }

    public void m_94144_(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // The responder is skipped when the value is unchanged, where the game calls it on every
        // set.
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) m_94144_(value.substring(0, length));
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public void m_257771_(Component hint) {}
    public void m_94182_(boolean bordered) { this.bordered = bordered; }
    public void m_94202_(int color) { f_94103_ = color; }
    public void m_94205_(int color) { f_94104_ = color; }
    public boolean m_94213_() { return f_93624_; }
    public int m_94210_() { return bordered ? f_93618_ - 8 : f_93618_; }
    public void m_94120_() {}

    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!m_142518_() || !m_93696_()) return false;
        // Only Backspace is handled, always removing the last character rather than one at a
        // cursor.
        if (key == 259 && !value.isEmpty()) {
            m_94144_(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override public void m_5716_(double mouseX, double mouseY) { m_93692_(true); }

    /** Draws its text only. */
    @Override public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, value, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, f_94103_, true);
    }
}
