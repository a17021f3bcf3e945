/*
 * Shows an editor for one race course, built from an Editor packet. Each button sends a
 * dronecourse subcommand as a chat command over the current connection, and rendering lists the
 * packet's summary lines, the gate radius and a hint for reopening the editor.
 */
package dev.warfare.drone.client;

import dev.warfare.drone.RacePackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A compact Creative course editor; each button sends a short /dronecourse subcommand.
 */
public final class CourseEditorScreen extends Screen {
    /**
     * Snapshot from the packet; the radius buttons compute their values from it, and this screen
     * never replaces it.
     */
    private final RacePackets.Editor state;

    public CourseEditorScreen(RacePackets.Editor state) {
        super(Component.m_237113_("Course editor: " + state.course()));
        this.state = state;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void command(String text) {
        // With no connection from m_91403_() the command is dropped.
        if (f_96541_.m_91403_() != null) f_96541_.m_91403_().m_246623_("dronecourse " + text);
    }

    private void button(String label, int x, int y, int width, Runnable action) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), button -> action.run())
                .m_252987_(x, y, width, 20).m_253136_());
    }

    @Override
    protected void m_7856_() {
        // Three 100-wide columns with 4-pixel gaps span 308 pixels, so starting 154 left of centre
        // centres them; top is kept at 100 or lower down so the buttons sit below the summary
        // text.
        int left = f_96543_ / 2 - 154;
        int top = Math.max(100, f_96544_ / 2 - 5);
        button("Place START here", left, top, 100, () -> command("start"));
        button("Add CHECKPOINT", left + 104, top, 100, () -> command("checkpoint"));
        button("Place FINISH here", left + 208, top, 100, () -> command("finish"));
        // Radius stays within 1 to 16: at radius 1 this still sends "radius 1", and at 16 the plus
        // button sends "radius 16".
        button("Radius −", left, top + 25, 100, () -> command("radius " + Math.max(1, state.radius() - 1)));
        button("Radius +", left + 104, top + 25, 100, () -> command("radius " + Math.min(16, state.radius() + 1)));
        button("Remove last CP", left + 208, top + 25, 100, () -> command("undo"));
        // Publish and unpublish name the course from the snapshot explicitly.
        button("Publish course", left, top + 50, 152, () -> command("publish " + state.course()));
        button("Unpublish", left + 156, top + 50, 152, () -> command("unpublish " + state.course()));
        button("Close & preview", left, top + 75, 152, this::m_7379_);
        // The done command is sent before m_7379_ runs.
        button("Done editing", left + 156, top + 75, 152, () -> { command("done"); m_7379_(); });
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFFFF);
        int left = f_96543_ / 2 - 154;
        int y = 31;
        // Summary lines are split on newlines and drawn 12 pixels apart starting at y = 31.
        for (String line : state.summary().split("\n")) {
            graphics.m_280488_(f_96547_, line, left, y, 0xFFBCD6E0);
            y += 12;
        }
        // Placed 2 pixels below wherever the summary ended, so it moves down with longer
        // summaries.
        graphics.m_280488_(f_96547_, "Gate radius: " + state.radius() + " blocks. Gates are placed at your eye position.",
                left, y + 2, 0xFFFFCF74);
        graphics.m_280137_(f_96547_, "Move/build in Creative, then reopen: /dronecourse edit " + state.course(),
                f_96543_ / 2, f_96544_ - 19, 0xFFBCD6E0);
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }
}
