/*
 * Lets the player choose a mods folder, save it to the auto-update settings and start an update.
 * The constructor loads the saved folder, or the default, into selected and asks ClientRelaunch
 * for a plan. saveDirectory validates and stores a new folder, then recomputes the plan.
 * refreshButtons runs after each save, each start and each tick, and enables the update button
 * only when the field matches the saved folder, no update is running and the plan is supported.
 * Rendering shows the live update status while busy; otherwise it shows the last message joined
 * with the plan's description.
 */
package dev.warfare.client;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ClientUpdateScreen extends Screen {
    private final Screen parent;
    private EditBox directory;
    private Button update;
    private Button save;
    /**
     * Holds the last saved folder as text. The update starts from this value, not from what is
     * typed in the field.
     */
    private String selected = "";
    private String message = "";
    /**
     * A plan with no entries that stays in place if the constructor fails, so rendering still has
     * a description to show.
     */
    private ClientRelaunch.Plan plan =
            new ClientRelaunch.Plan(List.of(), "Save a valid mods folder to check launcher support.");
    /**
     * True while the typed folder differs from selected. It blocks the update button until the
     * edit is saved.
     */
    private boolean dirty;

    public ClientUpdateScreen(Screen parent) {
        super(Component.m_237113_("Warfare client updates"));
        this.parent = parent;
        try {
            selected = ClientAutoUpdate.settings()
                    .modsDirectory(ClientAutoUpdate.defaultMods())
                    .toString();
            plan = ClientRelaunch.current(Path.of(selected));
        } catch (Exception exception) {
            // Any failure loading the settings or the plan keeps the placeholder plan and shows
            // the exception text instead.
            message = exception.getMessage();
        }
    }

    @Override
    protected void m_7856_() {
        ClientUpdateLayout.Frame frame = ClientUpdateLayout.frame(f_96543_, f_96544_);
        int panelWidth = frame.width();
        int left = frame.x() + 16;
        int top = frame.y();
        int rowWidth = panelWidth - 32;
        // When the widgets are rebuilt, unsaved text in the old field carries over; on the first
        // build the saved folder is used.
        String current = directory == null ? selected : directory.m_94155_();
        directory = new AdminWidgets.Input(
                f_96547_,
                left,
                top + 59,
                rowWidth,
                22,
                Component.m_237113_("Mods folder directory"));
        directory.m_94199_(4096);
        directory.m_94144_(current);
        // The typed text is compared with selected exactly, so the same path with extra spaces
        // still counts as dirty.
        directory.m_94151_(value -> dirty = !value.equals(selected));
        m_142416_(directory);
        save = m_142416_(AdminWidgets.button(left, top + 88, rowWidth, 22, "Save mods folder", this::saveDirectory));
        // The update and manual-download buttons split the row with an 8-pixel gap. For example,
        // rowWidth 288 gives two 140-pixel buttons at left and left + 148.
        update = m_142416_(new AdminWidgets.Action(
                left,
                top + 117,
                (rowWidth - 8) / 2,
                22,
                Component.m_237113_("Auto Update"),
                this::beginUpdate,
                AdminTheme.Kind.PRIMARY));
        m_142416_(AdminWidgets.button(
                left + (rowWidth + 8) / 2,
                top + 117,
                (rowWidth - 8) / 2,
                22,
                "Download manually",
                VersionCheck::manualDownload));
        m_142416_(AdminWidgets.button(left, top + frame.height() - 34, rowWidth, 22, "Back", this::m_7379_));
        refreshButtons();
    }

    private void saveDirectory() {
        try {
            // Trimmed input goes through UpdateInstaller.directory, and the returned path, not the
            // raw text, is what gets stored and shown.
            Path selectedDirectory = UpdateInstaller.directory(Path.of(directory.m_94155_().trim()));
            ClientAutoUpdate.settings().mods(selectedDirectory);
            selected = selectedDirectory.toString();
            directory.m_94144_(selected);
            dirty = false;
            plan = new ClientRelaunch.Plan(List.of(), "Checking launcher context…");
            plan = ClientRelaunch.current(selectedDirectory);
            message = "Mods folder saved.";
        } catch (Exception exception) {
            // On failure, selected, dirty and plan keep their old values; only the message
            // changes.
            message = exception.getMessage();
        }
        refreshButtons();
    }

    private void refreshButtons() {
        // All three conditions must hold. While busy, save and the field are disabled too, so the
        // folder cannot change mid-update.
        if (update != null) update.f_93623_ = !dirty && !ClientAutoUpdate.busy() && plan.supported();
        if (save != null) save.f_93623_ = !ClientAutoUpdate.busy();
        if (directory != null) directory.f_93623_ = !ClientAutoUpdate.busy();
    }

    private void beginUpdate() {
        // Rechecks the flag that refreshButtons set, so the update cannot start while it is
        // disabled.
        if (!update.f_93623_) return;
        message = "Starting update…";
        // Each status callback overwrites message, and the folder used is the saved one.
        ClientAutoUpdate.start(Path.of(selected), status -> message = status);
        refreshButtons();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (directory != null) directory.m_94120_();
        // Re-evaluated every tick because ClientAutoUpdate.busy() can change while the update
        // runs.
        refreshButtons();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        Ui.backdrop(graphics, f_96543_, f_96544_);
        ClientUpdateLayout.Frame frame = ClientUpdateLayout.frame(f_96543_, f_96544_);
        int panelWidth = frame.width();
        int left = frame.x();
        int top = frame.y();
        int panelHeight = frame.height();
        Ui.panel(graphics, left, top, panelWidth, panelHeight);
        AdminWidgets.border(graphics, left, top, panelWidth, panelHeight, Ui.EDGE);
        Ui.heading(graphics, "CLIENT UPDATES", left + 16, top + 14);
        Ui.text(graphics, "Mods folder directory", left + 16, top + 47, Ui.MUTED);
        // While busy, the live status replaces both the message and the plan text.
        String status = ClientAutoUpdate.busy()
                ? ClientAutoUpdate.status()
                : message.isEmpty() ? plan.description() : message + " " + plan.description();
        // Clips the status text to the area between the action buttons and Back, drawn with an
        // 11-pixel line height.
        graphics.m_280588_(left + 16, top + 147, left + panelWidth - 16, top + panelHeight - 38);
        MultiLineLabel.m_94341_(
                f_96547_, Component.m_237113_(status), panelWidth - 32).m_6508_(graphics, left + 16, top + 148, 11, Ui.MUTED);
        graphics.m_280618_();
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }

    @Override
    public void m_7379_() {
        // Returns to the screen this one was opened from.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}
