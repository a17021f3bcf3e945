// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastIds id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastIds id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    @Override public String text() { return title.getString() + " / " + message.getString(); }

    public SystemToastIds m_7283_() { return id; }

    /** Updates the queued toast of that id, or adds one. */
    public static void m_94855_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        SystemToast existing = toasts.m_94926_(SystemToast.class, id);
        if (existing == null) {
            toasts.m_94922_(new SystemToast(id, title, message));
        } else {
            existing.title = title;
            existing.message = message;
            // Printed again on update; the game instead resets the existing toast in place.
            toasts.shown(existing);
        }
    }

    public enum SystemToastIds { TUTORIAL_HINT, NARRATOR_TOGGLE, WORLD_BACKUP, PACK_LOAD_FAILURE, WORLD_ACCESS_FAILURE, PACK_COPY_FAILURE, PERIODIC_NOTIFICATION, UNSECURE_SERVER_WARNING }
}
