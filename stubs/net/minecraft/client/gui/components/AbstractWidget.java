// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import org.joml.Vector3f;

/** A widget keeps its bounds, message, active/visible/focused state and where it was drawn; clicks reach onClick. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_;
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    protected boolean f_93622_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    private boolean focused;
    private Vector3f centre;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        // Recording the centre through the pose matrix is an addition of this stub.
        centre = graphics.m_280168_().m_85850_().m_252922_().transformPosition(x + f_93618_ / 2.0F, y + f_93619_ / 2.0F, 0.0F, new Vector3f());
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    protected void m_168797_(NarrationElementOutput output) {}

    protected void m_168802_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, message);
    }

    /** Where the last frame drew the widget's centre on the screen (its own centre before any frame). */
    public Vector3f centre() { return centre != null ? centre : new Vector3f(x + f_93618_ / 2.0F, y + f_93619_ / 2.0F, 0.0F); }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public int m_5711_() { return f_93618_; }
    public int m_93694_() { return f_93619_; }
    public Component m_6035_() { return message; }
    public void m_93666_(Component message) { this.message = message; }
    /**
     * The tooltip is ignored here, so none is ever shown.
     */
    public void m_257544_(Tooltip tooltip) {}

    public boolean m_274382_() { return f_93622_; }
    public boolean m_198029_() { return f_93622_ || focused; }
    public boolean m_142518_() { return f_93624_ && f_93623_; }
    @Override public boolean m_93696_() { return focused; }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }

    public void m_5716_(double mouseX, double mouseY) {}
    /**
     * Empty here, so a click plays no sound as it does in the game.
     */
    public void m_7435_(SoundManager sounds) {}

    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    protected boolean m_7972_(int button) { return button == 0; }

    @Override public boolean m_5953_(double mouseX, double mouseY) { return m_93680_(mouseX, mouseY); }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || !m_7972_(button) || !m_93680_(mouseX, mouseY)) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5716_(mouseX, mouseY);
        return true;
    }

    @Override public boolean m_6348_(double mouseX, double mouseY, int button) { return m_7972_(button); }
}
