/*
 * Shows the server's admin snapshot as a paged, sectioned panel and turns button presses into JSON
 * admin requests. The snapshot, status message and request bookkeeping are static, so they outlive
 * any one panel and are shared with the next one opened. receive stores each reply and rebuilds
 * widgets only when the fields that shape them change. submit lets just one edit be in flight
 * until its answer arrives or ten seconds pass. Typed text lives in drafts, keyed per input, so
 * rebuilds keep it. Widgets sit in a fixed 960×600 design area that layout scales, and mouse input
 * is mapped back into it.
 */
package dev.warfare.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.warfare.Network;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * In-game administration panel. It shows the server's admin snapshot and drives the same edit
 * operations as the web panel through admin packets: kind 0 opens, kind 1 refreshes, kind 2 edits.
 */
public final class AdminMenu extends Screen {
    /**
     * W and H size the design area that layout scales. ROWS is the page length: rows sit 28 pixels
     * apart from y 108, so the twelfth starts at 108 + 11 × 28 = 416, above the paging buttons at
     * 448.
     */
    private static final int W = 960, H = 600, ROWS = 12;
    /**
     * The index into this array is section: 0 match, 1 maps, 2 locations, 3 players, and any other
     * value shows the raw request view.
     */
    private static final String[] SECTIONS = {"MATCH", "MAPS", "LOCATIONS", "PLAYERS", "REQUEST"};
    private static final String[] REQUEST_HELP = {
            "Sends one editor request as JSON, e.g. {\"operation\":\"map-team-names\",\"id\":\"town\",\"team0\":\"North\",\"team1\":\"South\"}",
            "Operations: voice-settings, map-bot-skins, map-environment, map-team-names, map-class-gear,",
            "map-gear-assignments, map-region-save, map-region-delete, map-editor-save, progression-save,",
            "progression-reset, gear-preset-save, gear-preset-delete, vehicle-save, vehicle-delete,",
            "mortar-save, mortar-delete, emplacement-save, emplacement-delete, and every panel action."};

    /** Last snapshot from the server; empty until the first reply. */
    private static JsonObject state = new JsonObject();
    /**
     * Status line text. failed picks the warning colour, which is used only while no edit is
     * pending.
     */
    private static String message = "";
    private static boolean failed;
    /**
     * lastId is the last request id handed out. pending holds the id of the one unanswered edit,
     * or -1 when there is none; it blocks submit and disables every action button.
     */
    private static int lastId, pending = -1;
    /**
     * Wall-clock milliseconds when the pending edit was sent, checked against the ten-second limit
     * on each tick.
     */
    private static long pendingSince;

    /**
     * Text typed into, or filled in for, each input key. It outlives widget rebuilds, so inputs
     * are recreated with it, and draft falls back to it when the input is not on screen.
     */
    private final Map<String, String> drafts = new HashMap<>();
    /**
     * Cleared and refilled on every build, so it only holds the inputs of the section currently
     * shown.
     */
    private final Map<String, EditBox> inputs = new HashMap<>();
    /**
     * page is the page of the left-hand list and is clamped in rows. ticks counts calls of the
     * per-tick method for polling.
     */
    private int section, page, ticks;
    /**
     * selected is the key of the chosen row (map id, zone name or user id), empty when none. shape
     * is the fingerprint taken at the last build.
     */
    private String selected = "", shape = "";
    /**
     * Local toggles sent with SAVE MAP SETTINGS. Later snapshots never overwrite them.
     */
    private boolean mapEnabled = true, mapVoting;
    /**
     * Scale 1 with no offset until the first build replaces it.
     */
    private AdminTheme.Layout layout = new AdminTheme.Layout(1, 0, 0);

    public AdminMenu() {
        super(Component.m_237113_("Warfare Administration"));
        // Seeded from the last snapshot; flag gives false when the key is missing or not a
        // boolean.
        mapVoting = flag(state, "mapVotingEnabled");
    }

    /** Hash of what selects the shown content; a change restarts the entry animation. */
    int motionSection() {
        // Only section and page feed the hash, so a change of selection or data does not restart
        // the animation.
        return Objects.hash(section, page);
    }

    /**
     * Clears the shared snapshot and status. lastId is kept, so later ids keep rising.
     */
    public static void reset() {
        state = new JsonObject();
        message = "";
        failed = false;
        pending = -1;
    }

    public static void requestOpen() {
        // Kind 0 asks to open. The panel appears only when a reply flagged open reaches receive.
        Network.adminRequest(0, nextId(), "");
    }

    public static void receive(Network.AdminSnapshot snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the reply whose id matches releases the pending edit; replies to refreshes carry
        // other ids and leave it pending.
        if (snapshot.id() == pending) pending = -1;
        // A refused reply clears the snapshot and closes an AdminMenu that is currently shown.
        if (!snapshot.allowed()) {
            // Permission was refused or withdrawn: drop the data and close the panel.
            state = new JsonObject();
            pending = -1;
            if (minecraft.f_91080_ instanceof AdminMenu) minecraft.m_91152_(null);
            if (!snapshot.message().isEmpty()) ClientState.toast(snapshot.message());
            return;
        }
        // An empty state string keeps the previous snapshot, so a reply carrying only a message
        // changes just the status line.
        if (!snapshot.state().isEmpty()) {
            try {
                state = JsonParser.parseString(snapshot.state()).getAsJsonObject();
            } catch (RuntimeException ignored) {
                // A snapshot that does not parse leaves the previous one shown.
            }
        }
        // Likewise an empty message keeps both the previous text and the failed flag.
        if (!snapshot.message().isEmpty()) {
            message = snapshot.message();
            failed = !snapshot.success();
        }
        // A panel that is already shown refreshes in place. Otherwise only a reply flagged open
        // creates one, so answers to background polls never pop the panel up.
        if (minecraft.f_91080_ instanceof AdminMenu menu) menu.refresh();
        else if (snapshot.open()) minecraft.m_91152_(new AdminMenu());
    }

    private static int nextId() {
        // Ids run 1, 2, … and wrap from Integer.MAX_VALUE back to 1, so none is ever -1, the value
        // pending uses for "nothing pending".
        lastId = lastId == Integer.MAX_VALUE ? 1 : lastId + 1;
        return lastId;
    }

    /** Sends one edit; further edits wait for its answer (or ten seconds). */
    private static void submit(JsonObject body) {
        // A second edit while one is pending is dropped, not queued.
        if (pending >= 0) return;
        // pending is set only after adminRequest returns. If that call throws
        // IllegalArgumentException, nothing is pending and its message becomes the status.
        try {
            int id = nextId();
            Network.adminRequest(2, id, body.toString());
            pending = id;
            pendingSince = System.currentTimeMillis();
        } catch (IllegalArgumentException invalid) {
            message = invalid.getMessage();
            failed = true;
        }
    }

    /** Builds {"operation": operation, key: value, ...}; input text that reads as a number is sent as one. */
    private static JsonObject request(String operation, Object... pairs) {
        JsonObject body = new JsonObject();
        body.addProperty("operation", operation);
        // pairs is read as key, value, key, value; a trailing key with no value is skipped by the
        // i + 1 bound. For example request("match-pause", "paused", true) gives
        // {"operation":"match-pause","paused":true}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            // Booleans and Numbers keep their JSON type; anything else goes through typed as text.
            if (value instanceof Boolean bool) body.addProperty(key, bool);
            else if (value instanceof Number number) body.addProperty(key, number);
            else body.add(key, typed(String.valueOf(value)));
        }
        return body;
    }

    /**
     * The text is trimmed and then parsed as a BigDecimal. For example " 12 " is sent as the
     * number 12 and "1e3" as the number 1E+3, while "North" stays the string "North".
     */
    private static JsonPrimitive typed(String raw) {
        String value = raw.trim();
        try {
            return new JsonPrimitive(new BigDecimal(value));
        } catch (NumberFormatException text) {
            return new JsonPrimitive(value);
        }
    }

    private void refresh() {
        // Widgets are rebuilt only when something they show changed, so typing is not interrupted.
        if (!shape().equals(shape)) rebuild();
    }

    /**
     * The fingerprint starts with whether an edit is pending, so buttons are re-enabled when it
     * clears. Then it appends the JSON text of each listed key, or null when the key is missing.
     * Fields such as score or remaining are left out: they are drawn every frame and need no
     * rebuild.
     */
    private String shape() {
        StringBuilder value = new StringBuilder().append(pending >= 0);
        for (String key : List.of("maps", "zones", "spawns", "users", "active", "paused", "reloading",
                "backupBusy", "serverRestartAvailable", "serverRestartQueued", "editingMap", "teamNames"))
            value.append('|').append(state.get(key));
        return value.toString();
    }

    /**
     * Records which keyed input holds focus. After m_232761_ it gives focus back to the new input
     * with the same key, if the section still has one.
     */
    private void rebuild() {
        String focused = null;
        GuiEventListener current = m_7222_();
        for (var entry : inputs.entrySet()) if (entry.getValue() == current) focused = entry.getKey();
        m_232761_();
        if (focused != null && inputs.containsKey(focused)) m_7522_(inputs.get(focused));
    }

    @Override
    protected void m_7856_() {
        // Recomputed from f_96543_ and f_96544_ on every build, so the scale follows the current
        // size.
        layout = AdminTheme.layout(f_96543_, f_96544_);
        // Cleared before the section methods add their inputs again. shape is stored so refresh
        // can tell later whether anything changed.
        inputs.clear();
        shape = shape();
        for (int i = 0; i < SECTIONS.length; i++) {
            final int value = i;
            // Switching tabs resets page and selection, so a key chosen in one list never appears
            // selected in another.
            m_142416_(new AdminWidgets.Action(32 + i * 124, 56, 116, 24, Component.m_237113_(SECTIONS[i]), () -> {
                section = value;
                page = 0;
                selected = "";
                m_232761_();
            }, AdminTheme.Kind.SECONDARY).selected(() -> section == value));
        }
        m_142416_(AdminWidgets.button(812, 56, 116, 24, "CLOSE  [ESC]", this::m_7379_));
        // REFRESH is a plain button, not an action, so it stays enabled while an edit is pending;
        // its id is not tracked.
        m_142416_(AdminWidgets.button(812, 548, 116, 22, "REFRESH", () -> Network.adminRequest(1, nextId(), "")));
        switch (section) {
            case 0 -> match();
            case 1 -> maps();
            case 2 -> locations();
            case 3 -> players();
            default -> {
                input("request", 32, 120, 896, "{\"operation\": \"...\"}", "", 8192);
                // Both local checks throw IllegalArgumentException, and Gson's syntax errors are
                // RuntimeExceptions too. action catches all of them and shows the message instead
                // of sending.
                action(32, 152, 220, "SEND REQUEST", true, () -> {
                    String body = drafts.getOrDefault("request", "").trim();
                    if (body.isEmpty()) throw new IllegalArgumentException("Enter a JSON request");
                    JsonElement parsed = JsonParser.parseString(body);
                    if (!parsed.isJsonObject()) throw new IllegalArgumentException("Expected a JSON object");
                    submit(parsed.getAsJsonObject());
                });
            }
        }
    }

    private void match() {
        action(488, 96, 212, "RESTART MATCH", true, () -> submit(request("match-restart")));
        // paused is read at build time and the button sends its opposite. paused is part of shape,
        // so the label is rebuilt once the server reports the change.
        boolean paused = flag(state, "paused");
        // Pausing is offered only during an active match that is not reloading.
        action(716, 96, 212, paused ? "RESUME MATCH" : "PAUSE MATCH", flag(state, "active") && !flag(state, "reloading"),
                () -> submit(request("match-pause", "paused", !paused)));
        // The snapshot value is only the initial text: input prefers a saved draft, so a value
        // being typed survives refreshes.
        input("minutes", 488, 146, 212, "Minutes", text(state, "matchMinutes", ""), 6);
        action(716, 146, 212, "SAVE DURATION", true, () -> submit(request("match-duration", "minutes", draft("minutes"))));
        input("russia", 488, 196, 104, team(0), text(state, "russiaBots", ""), 4);
        input("ukraine", 596, 196, 104, team(1), text(state, "ukraineBots", ""), 4);
        action(716, 196, 212, "SAVE BOT LIMITS", true,
                () -> submit(request("bot-counts", "russia", draft("russia"), "ukraine", draft("ukraine"))));
        // object returns an empty JsonObject when voice is missing, and the inputs then start
        // empty.
        JsonObject voice = object(state, "voice");
        input("proximity", 488, 246, 104, "Proximity", text(voice, "proximity", ""), 6);
        input("lobby", 596, 246, 104, "Lobby", text(voice, "lobby", ""), 6);
        action(716, 246, 212, "SAVE VOICE DISTANCES", true,
                () -> submit(request("voice-settings", "proximity", draft("proximity"), "lobby", draft("lobby"))));
        action(488, 292, 440, "QUEUE REGENERATION BACKUP", !flag(state, "backupBusy"),
                () -> submit(request("world-save-backup")));
        // Offered only when the server reports restart as available and not already queued; the
        // request goes out only after confirmation.
        action(488, 322, 440, "RESTART MINECRAFT SERVER",
                flag(state, "serverRestartAvailable") && !flag(state, "serverRestartQueued"),
                () -> confirm("Restart the Minecraft server?", "Players are disconnected while it restarts.",
                        request("server-restart", "confirmed", true)));
    }

    private void maps() {
        List<JsonObject> maps = list(state, "maps");
        // Labels read, for example, "Town  (town)  • ACTIVE"; a map whose enabled flag is not true
        // also gets "• DISABLED".
        rows(maps, map -> text(map, "name", "") + "  (" + text(map, "id", "") + ")"
                        + (flag(map, "active") ? "  • ACTIVE" : "") + (flag(map, "enabled") ? "" : "  • DISABLED"),
                map -> text(map, "id", ""), map -> {
                    // Choosing a row fills the drafts, because the map inputs below start empty
                    // and take their text from the drafts.
                    drafts.put("mapId", text(map, "id", ""));
                    drafts.put("mapName", text(map, "name", ""));
                    mapEnabled = flag(map, "enabled");
                });
        input("mapId", 488, 108, 440, "Map id", "", 32);
        input("mapName", 488, 148, 440, "Map name", "", 64);
        // The toggle only flips the local value and rebuilds; nothing is sent until SAVE MAP
        // SETTINGS.
        action(488, 184, 216, "ENABLED: " + (mapEnabled ? "YES" : "NO"), true, () -> {
            mapEnabled = !mapEnabled;
            m_232761_();
        });
        action(712, 184, 216, "MAP VOTING: " + (mapVoting ? "ON" : "OFF"), true, () -> {
            mapVoting = !mapVoting;
            m_232761_();
        });
        action(488, 214, 440, "SAVE MAP SETTINGS", true, () -> submit(request("map-settings", "id", draft("mapId"),
                "name", draft("mapName"), "enabled", mapEnabled, "voting", mapVoting)));
        // LOAD MAP and EDIT MAP send the same map-load operation and differ only in start.
        action(488, 252, 216, "LOAD MAP", true, () -> submit(request("map-load", "id", draft("mapId"), "start", true)));
        action(712, 252, 216, "EDIT MAP", true, () -> submit(request("map-load", "id", draft("mapId"), "start", false)));
        action(488, 282, 216, "SAVE TEMPLATE", true,
                () -> submit(request("map-save", "id", draft("mapId"), "name", draft("mapName"))));
        action(712, 282, 216, "CREATE VOID MAP", true,
                () -> submit(request("map-create", "id", draft("mapId"), "name", draft("mapName"))));
        // Enabled only while the snapshot names a map being edited.
        action(488, 312, 216, "EXIT EDITOR", state.has("editingMap"), () -> submit(request("map-edit-exit")));
        // draft runs when the button is pressed, so the dialog names the id typed at that moment.
        action(712, 312, 216, "DELETE MAP", true, () -> confirm("Delete map " + draft("mapId") + "?",
                "Its template and settings are removed.", request("map-delete", "id", draft("mapId"))));
    }

    private void locations() {
        // Shows name, rounded radius and rounded position; number gives 0 for a missing or
        // non-numeric field.
        rows(list(state, "zones"), zone -> text(zone, "name", "") + "  r" + Math.round(number(zone, "radius"))
                        + "  " + Math.round(number(zone, "x")) + " " + Math.round(number(zone, "y")) + " " + Math.round(number(zone, "z")),
                zone -> text(zone, "name", ""), zone -> {
                    drafts.put("zoneName", text(zone, "name", ""));
                    drafts.put("radius", text(zone, "radius", ""));
                });
        input("zoneName", 488, 108, 440, "Zone name", "", 64);
        input("radius", 488, 148, 216, "Radius (2-128)", "", 6);
        // With no selection a new zone is saved. Otherwise the selected name goes as original
        // beside the name in the input.
        action(488, 184, 440, selected.isEmpty() ? "SAVE NEW ZONE HERE" : "SAVE ZONE HERE", true, () -> {
            JsonObject body = position(request("zone-save", "name", draft("zoneName")));
            if (!selected.isEmpty()) body.addProperty("original", selected);
            // radius is sent only when something was typed, and through typed, so "16" arrives as
            // a number.
            if (!draft("radius").isEmpty()) body.add("radius", typed(draft("radius")));
            submit(body);
        });
        action(488, 214, 216, "DELETE ZONE", true, () -> {
            // A selected row wins over the typed name.
            String name = selected.isEmpty() ? draft("zoneName") : selected;
            if (name.isEmpty()) throw new IllegalArgumentException("Choose a zone to delete");
            submit(request("zone-delete", "name", name));
        });
        // Clears the selection and both drafts, so the rebuilt inputs come back empty.
        action(712, 214, 216, "NEW ZONE", true, () -> {
            selected = "";
            drafts.remove("zoneName");
            drafts.remove("radius");
            m_232761_();
        });
        // One button per team; side is the index 0 or 1, sent as the team number.
        for (int team = 0; team < 2; team++) {
            final int side = team;
            action(488, 254 + team * 30, 440, "SAVE " + team(team).toUpperCase() + " SPAWN HERE", true,
                    () -> submit(position(request("spawn-save", "team", side))));
        }
    }

    private void players() {
        rows(list(state, "users"), user -> (flag(user, "online") ? "● " : "○ ") + text(user, "name", "?")
                        + "  LV " + text(user, "level", "1"),
                user -> text(user, "id", ""), user -> {
                    drafts.put("xp", text(user, "xp", "0"));
                    drafts.put("currency", text(user, "currency", "0"));
                });
        // The profile controls appear only while the selected id matches a user in the current
        // snapshot.
        JsonObject user = list(state, "users").stream().filter(row -> text(row, "id", "").equals(selected))
                .findFirst().orElse(null);
        if (user == null) return;
        input("xp", 488, 200, 216, "XP", "", 10);
        input("currency", 712, 200, 216, "Credits", "", 10);
        action(488, 236, 440, "SAVE PROFILE", true, () -> {
            JsonObject body = request("user-save", "id", selected, "xp", draft("xp"), "currency", draft("currency"));
            // The other stats are copied back unchanged from the snapshot; missing ones go as 0,
            // and numeric text goes as numbers.
            for (String key : List.of("kills", "deaths", "assists", "captures", "selected"))
                body.add(key, typed(text(user, key, "0")));
            submit(body);
        });
        action(488, 266, 216, "RESET LOADOUTS", true, () -> submit(request("user-loadouts-reset", "id", selected)));
        // Kicking is offered only for a user flagged online.
        action(712, 266, 216, "KICK PLAYER", flag(user, "online"), () -> submit(request("user-kick", "id", selected)));
    }

    /** A selectable, paged list in the left column. */
    private void rows(List<JsonObject> entries, Function<JsonObject, String> label,
                      Function<JsonObject, String> key,
                      Consumer<JsonObject> choose) {
        // Rounds the page count up, with at least one page. For example 25 entries give (25 + 11)
        // / 12 = 3 pages, and 0 entries give 1.
        int pages = Math.max(1, (entries.size() + ROWS - 1) / ROWS);
        // Clamps page, because scrolling can push it past the end and a new snapshot can shorten
        // the list.
        page = Math.max(0, Math.min(pages - 1, page));
        for (int i = page * ROWS; i < Math.min(entries.size(), (page + 1) * ROWS); i++) {
            JsonObject entry = entries.get(i);
            String id = key.apply(entry);
            // i % ROWS restarts the y position on every page. id is captured per row, so the
            // selection highlight compares keys, not positions.
            m_142416_(new AdminWidgets.Action(32, 108 + (i % ROWS) * 28, 440, 24, Component.m_237113_(label.apply(entry)), () -> {
                selected = id;
                choose.accept(entry);
                m_232761_();
            }, AdminTheme.Kind.SECONDARY).selected(() -> id.equals(selected)));
        }
        // The paging buttons exist only when there is more than one page.
        if (pages > 1) {
            action(32, 448, 100, "PREVIOUS", page > 0, () -> {
                page--;
                m_232761_();
            });
            action(372, 448, 100, "NEXT", page < pages - 1, () -> {
                page++;
                m_232761_();
            });
        }
    }

    private void input(String key, int x, int y, int width, String hint, String initial, int max) {
        AdminWidgets.Input box = new AdminWidgets.Input(f_96547_, x, y, width, 22, Component.m_237113_(hint));
        box.m_94199_(max);
        // A saved draft wins over the snapshot value. The responder stores every change, so the
        // text survives the next rebuild.
        box.m_94144_(drafts.getOrDefault(key, initial));
        box.m_257771_(Component.m_237113_(hint));
        box.m_94151_(value -> drafts.put(key, value));
        inputs.put(key, box);
        m_142416_(box);
    }

    /** A button whose action may refuse local input with an IllegalArgumentException message. */
    private void action(int x, int y, int width, String label, boolean enabled, Runnable run) {
        // Any RuntimeException from the action becomes the status message, or "Invalid request"
        // when it has none. refresh then rebuilds if pending changed.
        AdminWidgets.Action button = AdminWidgets.button(x, y, width, 22, label, () -> {
            try {
                run.run();
            } catch (RuntimeException invalid) {
                message = Objects.toString(invalid.getMessage(), "Invalid request");
                failed = true;
            }
            refresh();
        });
        // Every action is disabled while an edit is pending. pending is part of shape, so these
        // buttons are rebuilt once it clears.
        button.f_93623_ = enabled && pending < 0;
        m_142416_(button);
    }

    private void confirm(String title, String detail, JsonObject body) {
        // Either answer returns to this same instance, keeping drafts and selection; only yes
        // sends the request.
        f_96541_.m_91152_(new ConfirmScreen(yes -> {
            f_96541_.m_91152_(this);
            if (yes) submit(body);
        }, Component.m_237113_(title), Component.m_237113_(detail)));
    }

    /** Adds the local player's position as x, y, z. */
    private JsonObject position(JsonObject body) {
        // Refused when f_91074_ is null; otherwise its three coordinates are added as x, y and z.
        if (f_96541_.f_91074_ == null) throw new IllegalArgumentException("No player position");
        body.addProperty("x", f_96541_.f_91074_.m_20185_());
        body.addProperty("y", f_96541_.f_91074_.m_20186_());
        body.addProperty("z", f_96541_.f_91074_.m_20189_());
        return body;
    }

    /** The text of an input on screen, else the last text typed or chosen for it. */
    private String draft(String key) {
        EditBox box = inputs.get(key);
        // Prefers the live input text and falls back to the stored draft when the input is not
        // shown; the result is trimmed either way.
        return (box != null ? box.m_94155_() : drafts.getOrDefault(key, "")).trim();
    }

    private static String team(int team) {
        // Uses the snapshot's teamNames array by index. When it is missing or that entry is not a
        // primitive, it falls back to ClientState.teamName.
        JsonArray names = state.has("teamNames") && state.get("teamNames").isJsonArray()
                ? state.getAsJsonArray("teamNames") : new JsonArray();
        return names.size() > team && names.get(team).isJsonPrimitive() ? names.get(team).getAsString()
                : ClientState.teamName(team);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // After ten seconds with no answer the edit is released and the failure shown. The rebuild
        // re-enables the buttons.
        if (pending >= 0 && System.currentTimeMillis() - pendingSince > 10_000L) {
            pending = -1;
            message = "No answer from the server";
            failed = true;
            rebuild();
        }
        // Polls every two seconds; the server accepts a refresh every ten ticks.
        if (++ticks % 40 == 0 && pending < 0) Network.adminRequest(1, nextId(), "");
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Everything after the pose push is drawn in design coordinates, translated and scaled by
        // layout, until the pop at the end.
        AdminWidgets.background(g, f_96543_, f_96544_);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(layout.x(), layout.y(), 0);
        g.m_280168_().m_85841_(layout.scale(), layout.scale(), 1);
        Ui.panel(g, 16, 16, W - 32, H - 32);
        AdminWidgets.border(g, 16, 16, W - 32, H - 32, AdminTheme.EDGE);
        Ui.heading(g, "WARFARE", 32, 26);
        Ui.text(g, "ADMINISTRATION", 148, 32, AdminTheme.GOLD);
        String where = state.has("editingMap") ? "EDITING MAP " + text(state, "editingMap", "")
                : "MAP " + text(state, "currentMap", "—");
        // Right-aligns the map label at x 928, with its width capped at 300.
        Ui.text(g, Ui.fit(where, 300), 928 - Math.min(300, f_96547_.m_92895_(Ui.fit(where, 300))), 32, AdminTheme.MUTED);
        g.m_280509_(32, 88, 928, 89, AdminTheme.EDGE);
        switch (section) {
            case 0 -> matchStatus(g);
            case 1 -> columnTitles(g, "BATTLEFIELDS", "MAP ID / NAME");
            case 2 -> {
                columnTitles(g, "CAPTURE ZONES", "ZONE NAME / RADIUS");
                int y = 344;
                for (JsonObject spawn : list(state, "spawns")) {
                    // One line per saved spawn, 14 pixels apart from y 344; team gets the index
                    // from a numeric field, 0 when missing.
                    Ui.text(g, Ui.fit(team((int) number(spawn, "team")) + " spawn  " + Math.round(number(spawn, "x")) + " "
                            + Math.round(number(spawn, "y")) + " " + Math.round(number(spawn, "z")), 440), 488, y, AdminTheme.MUTED);
                    y += 14;
                }
                Ui.text(g, "Positions are taken from where you stand.", 488, 380, AdminTheme.MUTED);
            }
            case 3 -> playerDetail(g);
            default -> {
                Ui.text(g, "EDITOR REQUEST", 32, 100, AdminTheme.MUTED);
                for (int i = 0; i < REQUEST_HELP.length; i++)
                    Ui.text(g, Ui.fit(REQUEST_HELP[i], 896), 32, 190 + i * 14, AdminTheme.MUTED);
            }
        }
        // Shows "Working…" while pending; the warning colour applies only when nothing is pending
        // and the last result failed.
        String status = pending >= 0 ? "Working…" : message;
        Ui.text(g, Ui.fit(status, 760), 32, 555, pending < 0 && failed ? 0xFFF1ADA0 : AdminTheme.GOLD);
        // Child widgets get the mouse in design coordinates, so hover matches the scaled layout.
        super.m_88315_(g, (int) layout.localX(mouseX), (int) layout.localY(mouseY), partialTick);
        g.m_280168_().m_85849_();
    }

    private void columnTitles(GuiGraphics g, String left, String right) {
        Ui.text(g, left, 32, 96, AdminTheme.MUTED);
        Ui.text(g, right, 488, 96, AdminTheme.MUTED);
    }

    private void matchStatus(GuiGraphics g) {
        // The score is shown only when it is an array of exactly two entries, otherwise as "—".
        JsonArray score = state.has("score") && state.get("score").isJsonArray() ? state.getAsJsonArray("score") : new JsonArray();
        String scores = score.size() == 2 ? score.get(0).getAsString() + " : " + score.get(1).getAsString() : "—";
        List<String> lines = new ArrayList<>(List.of(
                flag(state, "active") ? "LIVE OPERATION  " + Ui.time((int) number(state, "remaining"))
                        + (flag(state, "paused") ? "  PAUSED" : "") : "STANDING BY",
                team(0) + "  " + scores + "  " + team(1),
                "Players " + text(state, "players", "0") + "  /  bots " + text(state, "bots", "0"),
                "Bot limits " + text(state, "russiaBots", "?") + " / " + text(state, "ukraineBots", "?"),
                flag(state, "voting") ? "Map vote running, " + text(state, "voteRemaining", "0") + " s left" : "No map vote",
                flag(state, "reloading") ? "Battlefield reloading…" : "Battlefield ready",
                "Backup: " + text(state, "backupStatus", "—"),
                "Restart: " + text(state, "serverRestartStatus", "—"),
                "Discord: " + text(state, "discordStatus", "—")));
        Ui.text(g, "STATUS", 32, 96, AdminTheme.MUTED);
        // The first line, live or standing by, is gold; the rest are ivory.
        for (int i = 0; i < lines.size(); i++)
            Ui.text(g, Ui.fit(lines.get(i), 440), 32, 116 + i * 20, i == 0 ? AdminTheme.GOLD : AdminTheme.IVORY);
        Ui.text(g, "MATCH LENGTH", 488, 134, AdminTheme.MUTED);
        Ui.text(g, "BOTS PER TEAM", 488, 184, AdminTheme.MUTED);
        Ui.text(g, "VOICE DISTANCE (BLOCKS)", 488, 234, AdminTheme.MUTED);
    }

    private void playerDetail(GuiGraphics g) {
        columnTitles(g, "PLAYERS", "PROFILE");
        for (JsonObject user : list(state, "users")) {
            // Only the user whose id matches selected is drawn.
            if (!text(user, "id", "").equals(selected)) continue;
            Ui.text(g, Ui.fit(text(user, "name", "?") + (flag(user, "online") ? "  ONLINE" : "  OFFLINE"), 440), 488, 112, AdminTheme.IVORY);
            Ui.text(g, Ui.fit(text(user, "id", ""), 440), 488, 128, AdminTheme.MUTED);
            Ui.text(g, "LV " + text(user, "level", "1") + "  /  " + text(user, "xp", "0") + " XP  /  "
                    + text(user, "currency", "0") + " credits", 488, 148, AdminTheme.IVORY);
            Ui.text(g, "K " + text(user, "kills", "0") + "  D " + text(user, "deaths", "0") + "  A "
                    + text(user, "assists", "0") + "  captures " + text(user, "captures", "0"), 488, 164, AdminTheme.IVORY);
            Ui.text(g, "XP / CREDITS", 488, 188, AdminTheme.MUTED);
        }
    }

    /**
     * Gives the fallback for a null object, a missing key or a JSON object or array. Numbers and
     * booleans come back as their text, so 3 reads as "3".
     */
    private static String text(JsonObject object, String key, String fallback) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    /**
     * 0 unless the value is a JSON number, so a numeric string such as "5" also gives 0.
     */
    private static double number(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsDouble() : 0;
    }

    /**
     * true only for an actual JSON true; a string "true" gives false.
     */
    private static boolean flag(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Returns a new empty object when the key is missing or not an object, so callers can read
        // from it without null checks.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * Collects only the object elements of the array and skips anything else; a missing or
     * non-array key gives an empty list.
     */
    private static List<JsonObject> list(JsonObject object, String key) {
        List<JsonObject> rows = new ArrayList<>();
        JsonElement value = object.get(key);
        if (value != null && value.isJsonArray())
            for (JsonElement row : value.getAsJsonArray()) if (row.isJsonObject()) rows.add(row.getAsJsonObject());
        return rows;
    }

    /** Mouse events come in window pixels; widgets sit in the 960×600 design area. */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Maps the window coordinates through layout so they match the design area.
        return super.m_6375_(layout.localX(x), layout.localY(y), button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_(layout.localX(x), layout.localY(y), button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drag deltas are divided by the scale as well, so a drag moves the same distance in
        // design units.
        return super.m_7979_(layout.localX(x), layout.localY(y), button, dx / layout.scale(), dy / layout.scale());
    }

    /** Scrolling over the left column pages its list. */
    @Override
    public boolean m_6050_(double x, double y, double amount) {
        // Only the three list sections (1 to 3) page, and only left of design x 480. Scrolling
        // down goes to the next page; the upper bound is clamped later in rows.
        if (section > 0 && section < 4 && layout.localX(x) < 480) {
            page = Math.max(0, page + (amount < 0 ? 1 : -1));
            m_232761_();
            return true;
        }
        return super.m_6050_(x, y, amount);
    }

    /** The game keeps running behind the panel. */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
