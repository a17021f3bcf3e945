// Stand-in for Minecraft 1.20.1: only the members this mod calls. Toasts are kept and printed, not drawn.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    /**
     * Nothing leaves this list; Minecraft removes each toast once shown.
     */
    private final List<Toast> queued = new ArrayList<>();

    public void m_94922_(Toast toast) {
        queued.add(toast);
        shown(toast);
    }

    /** Prints the toast as the client shows it. */
    void shown(Toast toast) { net.minecraft.client.main.Main.print("toast " + toast.text()); }

    public <T extends Toast> T m_94926_(Class<? extends T> type, Object token) {
        for (Toast toast : queued) {
            if (type.isInstance(toast) && token.equals(toast instanceof SystemToast system ? system.m_7283_() : null)) return type.cast(toast);
        }
        return null;
    }

    public void m_94920_(GuiGraphics graphics) {}
}
