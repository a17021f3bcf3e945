/*
 * Shows the redeployment screen while the server reports that the player is waiting to respawn: a
 * pannable, zoomable map of spawn points, objectives and terrain, beside a paged list of spawns
 * and the deploy controls. Static fields hold the latest SpawnState from receive, which clientTick
 * reads each tick to ask for a respawn after death and then open this screen. Per-instance fields
 * hold the view, filter, page and selection. Widgets sit in a fixed 960×560 layout that is scaled
 * and centred in the window, so mouse events are mapped into layout coordinates first. Each change
 * of view or selection calls rebuild, which lays out the widgets again and restores keyboard
 * focus.
 */
package dev.warfare.client;

import dev.warfare.DisplayConfig;
import dev.warfare.Network;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class RespawnMap extends Screen {
    /**
     * Size of the fixed layout. The window is scaled uniformly to fit it, and every widget
     * coordinate below is in this space.
     */
    private static final int W = 960;
    private static final int H = 560;
    /**
     * Rectangle of the map panel in layout coordinates. Its centre (349, 293) is where
     * centerX/centerZ is drawn.
     */
    private static final int MX = 24;
    private static final int MY = 88;
    private static final int MW = 650;
    private static final int MH = 410;

    /**
     * Latest spawn data from the server, shared by every instance. Screens are recreated freely,
     * so this must outlive any one screen.
     */
    private static Network.SpawnState state =
            new Network.SpawnState(false, 0, List.of());
    /**
     * Makes sure the respawn request goes out only once while the player stays dead. It is cleared
     * once the player is alive or waiting ends.
     */
    private static boolean requestedRespawn;
    /**
     * Time of the last receive. Data older than 4000 ms counts as stale: deploying is disabled and
     * a warning is drawn.
     */
    private static long receivedAt;

    /**
     * Key of the selected point in the form "kind:id", matched against key(point). The default
     * picks the kind 0 point whose id is "base", if the server sends one.
     */
    private String selected = "0:base";
    /**
     * 0 shows all kind 2 points, 1 only non-bot ones, 2 only bot ones. Kinds 0 and 1 are never
     * filtered.
     */
    private int filter;
    private int page;
    private float scale;
    private float ox;
    private float oy;
    private double centerX;
    private double centerZ;
    /**
     * World blocks per layout pixel at zoom 1. Set by fit, while zoom multiplies on top of it. The
     * effective scale is blocksPerPixel / zoom.
     */
    private double blocksPerPixel = 2.0;
    private double zoom = 1.0;
    /**
     * Keeps rebuild from calling fit again on each init, which would discard the user's pan and
     * zoom.
     */
    private boolean fitted;
    /**
     * True after a deploy click until fresh data arrives or 4000 ms pass. It disables the deploy
     * button meanwhile.
     */
    private boolean pending;
    private long requestedAt;

    public RespawnMap() {
        super(Component.m_237113_("Warfare / Redeployment"));
    }

    public static boolean waiting() {
        return state.waiting();
    }

    /**
     * Stores new spawn data. When waiting ends it resets the interlude and closes this screen or
     * the interlude screen. A change from not waiting to waiting starts the death interlude.
     * Otherwise an open map clears pending and rebuilds with the new points.
     */
    public static void receive(Network.SpawnState next) {
        // Must be computed before state is overwritten, since it compares the old state with the
        // new one.
        boolean opened = next.waiting() && !state.waiting();
        state = next;
        receivedAt = System.currentTimeMillis();
        Minecraft client = Minecraft.m_91087_();
        if (!next.waiting()) {
            DeathInterlude.reset();
            if (client.f_91080_ instanceof DeathInterlude) client.m_91152_(null);
            requestedRespawn = false;
            if (client.f_91080_ instanceof RespawnMap) client.m_91152_(null);
            return;
        }
        if (opened) DeathInterlude.begin();
        if (client.f_91080_ instanceof RespawnMap map) {
            map.pending = false;
            map.rebuild();
        }
    }

    /**
     * Runs every client tick. While waiting and dead it asks once for a respawn. Once alive it
     * defers to the death interlude, then opens the map.
     */
    public static void clientTick() {
        Minecraft client = Minecraft.m_91087_();
        if (!state.waiting() || client.f_91074_ == null) return;
        if (client.f_91074_.m_21224_()) {
            if (!requestedRespawn) {
                requestedRespawn = true;
                client.f_91074_.m_7583_();
            }
            return;
        }
        requestedRespawn = false;
        if (DeathInterlude.active()) {
            DeathInterlude.keepScreen();
            return;
        }
        // Only take over when no other screen (besides the death screen) is open.
        if (client.f_91080_ == null || client.f_91080_ instanceof DeathScreen)
            client.m_91152_(new RespawnMap());
    }

    /**
     * Returns all shared state to "not waiting" and drops the terrain texture, so the next match
     * starts fresh.
     */
    public static void reset() {
        DeathInterlude.reset();
        state = new Network.SpawnState(false, 0, List.of());
        requestedRespawn = false;
        RespawnTerrain.reset();
    }

    private static String key(Network.SpawnPoint point) {
        return point.kind() + ":" + point.id();
    }

    private Network.SpawnPoint selected() {
        return state.points().stream()
                .filter(point -> key(point).equals(selected))
                .findFirst()
                .orElse(null);
    }

    /**
     * Keeps all kind 0 and kind 1 points and filters only kind 2. For example, with filter 1 a bot
     * of kind 2 is dropped, but a capture zone stays whatever its bot flag is.
     */
    private List<Network.SpawnPoint> visible() {
        return state.points().stream()
                .filter(point -> point.kind() != 2
                        || filter == 0
                        || (filter == 1 && !point.bot())
                        || (filter == 2 && point.bot()))
                .toList();
    }

    /**
     * Maps a world X to a layout X around the map centre. For example, with centerX 0,
     * blocksPerPixel 2 and zoom 1, x = 100 gives 349 + 50 = 399.
     */
    private int px(double x) {
        return MX + MW / 2 + (int) ((x - centerX) / blocksPerPixel * zoom);
    }

    private int pz(double z) {
        return MY + MH / 2 + (int) ((z - centerZ) / blocksPerPixel * zoom);
    }

    /**
     * Centres the view on the bounding box of all points, not just the visible ones. It picks a
     * scale so the box plus 120 blocks of margin fits both axes, never finer than 0.5. For
     * example, spans of 530 in X and 290 in Z give max(650/650, 410/410) = 1.0 block per pixel. It
     * does nothing when there are no points.
     */
    private void fit() {
        List<Network.SpawnPoint> points = state.points();
        if (points.isEmpty()) return;
        double minX = points.stream()
                .mapToDouble(Network.SpawnPoint::x)
                .min()
                .orElse(0.0);
        double maxX = points.stream()
                .mapToDouble(Network.SpawnPoint::x)
                .max()
                .orElse(0.0);
        double minZ = points.stream()
                .mapToDouble(Network.SpawnPoint::z)
                .min()
                .orElse(0.0);
        double maxZ = points.stream()
                .mapToDouble(Network.SpawnPoint::z)
                .max()
                .orElse(0.0);
        centerX = (minX + maxX) / 2;
        centerZ = (minZ + maxZ) / 2;
        blocksPerPixel = Math.max(
                0.5,
                Math.max(
                        (maxX - minX + 120) / MW,
                        (maxZ - minZ + 120) / MH));
        // Resets zoom so the fitted blocksPerPixel alone sets the scale.
        zoom = 1;
        fitted = true;
    }

    private void card(
            int x,
            int y,
            int width,
            int height,
            String button,
            String detail,
            boolean active,
            Runnable action) {
        m_142416_(
                new Ui.Card(
                        x,
                        y,
                        width,
                        height,
                        button,
                        detail,
                        ItemStack.f_41583_,
                        false,
                        active,
                        action));
    }

    @Override
    protected void m_7856_() {
        // Uniform scale and centring offsets for the layout. For example, a 1920×1080 window gives
        // scale min(2, 1.929) = 1.929, ox ≈ 34 and oy = 0.
        scale = Math.min(f_96543_ / (float) W, f_96544_ / (float) H);
        ox = (f_96543_ - W * scale) / 2;
        oy = (f_96544_ - H * scale) / 2;
        if (!fitted) fit();

        card(24, 50, 130, 26, "ALL FRIENDLIES", "", true, () -> {
            filter = 0;
            page = 0;
            rebuild();
        });
        card(162, 50, 130, 26, "PLAYERS", "", true, () -> {
            filter = 1;
            page = 0;
            rebuild();
        });
        card(300, 50, 130, 26, "BOTS", "", true, () -> {
            filter = 2;
            page = 0;
            rebuild();
        });
        card(542, 50, 132, 26, "FIT BATTLEFIELD", "", true, () -> {
            fit();
            rebuild();
        });

        // Places an 18×18 marker centred on each visible point. Points within 10 pixels of the
        // panel edge or outside it get no marker, so they cannot be clicked there.
        for (Network.SpawnPoint point : visible()) {
            int x = px(point.x());
            int y = pz(point.z());
            if (x >= MX + 10
                    && x < MX + MW - 10
                    && y >= MY + 10
                    && y < MY + MH - 10)
                m_142416_(new Marker(x - 9, y - 9, point));
        }

        Network.SpawnPoint selected = selected();
        // Taken only when widgets are laid out, so the deploy button's enabled state reflects
        // staleness as of the last rebuild.
        boolean live = System.currentTimeMillis() - receivedAt < 4000;
        // The label shows pending first, then the countdown. Deploying needs fresh data, no delay,
        // and a selected point that is available.
        card(
                698,
                210,
                238,
                40,
                pending
                        ? "DEPLOYING…"
                        : state.delay() > 0
                                ? "RESPAWN IN " + state.delay() + "s"
                                : "DEPLOY AT SELECTION",
                "",
                !pending
                        && live
                        && state.delay() == 0
                        && selected != null
                        && selected.available(),
                () -> {
                    pending = true;
                    requestedAt = System.currentTimeMillis();
                    Network.spawn(selected.kind(), selected.id());
                    rebuild();
                });
        card(698, 262, 114, 25, "LOADOUTS", "", true, () ->
                f_96541_.m_91152_(Menu.armory(this)));
        card(822, 262, 114, 25, "LEAVE MATCH", "", true, () ->
                Network.action(2));

        List<Network.SpawnPoint> points = visible();
        // Six rows per page, rounded up, with at least one page. For example, 7 points give 2
        // pages and 0 points give 1. The page is clamped in case the filter has shrunk the list.
        int pages = Math.max(1, (points.size() + 5) / 6);
        page = Math.min(page, pages - 1);
        for (int index = page * 6;
                index < Math.min(points.size(), page * 6 + 6);
                index++) {
            Network.SpawnPoint point = points.get(index);
            // index % 6 gives the row within the current page, so row 0 of every page sits at y
            // 326.
            card(
                    698,
                    326 + index % 6 * 24,
                    238,
                    22,
                    (point.available() ? "+ " : "- ") + point.name(),
                    "",
                    true,
                    () -> {
                        this.selected = key(point);
                        rebuild();
                    });
        }
        card(698, 476, 114, 22, "PREVIOUS", "", page > 0, () -> {
            page--;
            rebuild();
        });
        card(822, 476, 114, 22, "NEXT", "", page + 1 < pages, () -> {
            page++;
            rebuild();
        });
    }

    /**
     * Lays out the widgets again, so focus would be lost. It first records the focused marker's
     * spawn key or another widget's label text, then focuses the first new widget that matches.
     * Markers match by key because their positions move with pan and zoom. Buttons match by text,
     * so a label that changes, such as "RESPAWN IN 3s" becoming "RESPAWN IN 2s", loses focus.
     */
    private void rebuild() {
        String marker =
                m_7222_() instanceof Marker current ? key(current.point) : null;
        String button =
                m_7222_() instanceof AbstractWidget widget
                        ? widget.m_6035_().getString()
                        : null;
        m_232761_();
        for (GuiEventListener candidate : m_6702_()) {
            if (candidate instanceof AbstractWidget widget
                    && ((marker != null
                                    && widget instanceof Marker current
                                    && key(current.point).equals(marker))
                            || (marker == null
                                    && button != null
                                    && widget.m_6035_().getString().equals(button)))) {
                m_7522_(widget);
                break;
            }
        }
    }

    /**
     * Each tick asks for terrain (RespawnTerrain throttles this) and releases a stuck deploy after
     * 4000 ms without an answer.
     */
    @Override
    public void m_86600_() {
        RespawnTerrain.request();
        if (pending && System.currentTimeMillis() - requestedAt > 4000) {
            pending = false;
            rebuild();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        Ui.backdrop(graphics, f_96543_, f_96544_);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(ox, oy, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        int mx = (int) ((mouseX - ox) / scale);
        int my = (int) ((mouseY - oy) / scale);
        Network.State live = ClientState.state;
        Ui.text(graphics, "REDEPLOYMENT", 24, 18, 0xFFEEEEDE);
        Ui.text(graphics, "TACTICAL GRID / NORTH UP", 24, 33, 0xFF9DA395);
        if (live != null) Ui.text(
                graphics,
                live.teamShortName(live.team()).toUpperCase()
                + "   "
                + Ui.time(ClientState.seconds())
                + "   "
                + live.russiaScore()
                + " : "
                + live.ukraineScore(),
                650,
                21,
                0xFF62BDCE);

        Ui.panel(graphics, MX, MY, MW, MH);
        // The clip rectangle is given in window coordinates, so the map panel's corners are
        // converted with the same scale and offset.
        graphics.m_280588_(
                (int) (ox + MX * scale),
                (int) (oy + MY * scale),
                (int) (ox + (MX + MW) * scale),
                (int) (oy + (MY + MH) * scale));
        // Places the server texture with its world origin at px/pz and stretches it to its world
        // size in pixels. Before any terrain arrives, width and height are 0 and draw returns at
        // once.
        RespawnTerrain.draw(
                graphics,
                px(RespawnTerrain.x()),
                pz(RespawnTerrain.z()),
                (int) Math.ceil(RespawnTerrain.width() / blocksPerPixel * zoom),
                (int) Math.ceil(RespawnTerrain.height() / blocksPerPixel * zoom));
        // Without the server texture, a coarse preview from loaded chunks is drawn instead. It
        // gets the effective blocks per pixel, blocksPerPixel / zoom.
        if (!RespawnTerrain.ready())
            RespawnTerrain.loadedTerrain(
                    graphics,
                    MX,
                    MY,
                    MW,
                    MH,
                    centerX,
                    centerZ,
                    blocksPerPixel / zoom);
        // Darkens the server texture with a translucent tint so that the grid and markers stand
        // out.
        if (RespawnTerrain.ready())
            graphics.m_280509_(MX, MY, MX + MW, MY + MH, 0x400B1118);
        // Grid spacing starts at 64 blocks and doubles until lines are at least 30 pixels apart.
        // For example, at 4 blocks per pixel, 64 gives 16 pixels, so 128 gives 32.
        double step = 64;
        while (step / blocksPerPixel * zoom < 30) step *= 2;
        // World bounds of the visible panel. They are half the panel size converted to blocks on
        // each side of the centre.
        double minX = centerX - MW * blocksPerPixel / (2 * zoom);
        double maxX = centerX + MW * blocksPerPixel / (2 * zoom);
        double minZ = centerZ - MH * blocksPerPixel / (2 * zoom);
        double maxZ = centerZ + MH * blocksPerPixel / (2 * zoom);
        // Starts at a multiple of step so that grid lines and labels sit on round world
        // coordinates however the view is panned.
        for (double x = Math.floor(minX / step) * step;
                x < maxX;
                x += step) {
            int mapped = px(x);
            graphics.m_280509_(mapped, MY, mapped + 1, MY + MH, 0x4024333C);
            Ui.text(
                    graphics,
                    String.valueOf((int) x),
                    mapped + 3,
                    MY + MH - 13,
                    0xFF677D89);
        }
        for (double z = Math.floor(minZ / step) * step;
                z < maxZ;
                z += step) {
            int mapped = pz(z);
            graphics.m_280509_(MX, mapped, MX + MW, mapped + 1, 0x4024333C);
            Ui.text(
                    graphics,
                    String.valueOf((int) z),
                    MX + 3,
                    mapped + 3,
                    0xFF677D89);
        }
        if (live != null) for (Network.Objective objective : live.objectives()) {
            int x = px(objective.x());
            int z = pz(objective.z());
            // Square radius of 12 blocks, never under 6 pixels. For example, blocksPerPixel 2 at
            // zoom 1 gives 6, and zoom 4 gives 24.
            int radius = Math.max(6, (int) (12 / blocksPerPixel * zoom));
            // Fill colour by owner: the player's team, unowned (negative owner), or any other
            // team.
            int fill =
                    objective.owner() == live.team()
                            ? 0x4062BDCE
                            : objective.owner() < 0
                                    ? 0x4091A4B3
                                    : 0x40E68178;
            graphics.m_280509_(
                    x - radius,
                    z - radius,
                    x + radius,
                    z + radius,
                    fill);
            if (objective.contested())
                GlobalTheme.border(
                        graphics,
                        x - radius - 2,
                        z - radius - 2,
                        radius * 2 + 4,
                        radius * 2 + 4,
                        ContestedZoneVisual.outline(
                                true,
                                DisplayConfig.REDUCED_MOTION.get(),
                                System.nanoTime()));
            graphics.m_280056_(
                    Minecraft.m_91087_().f_91062_,
                    Ui.fit(
                            objective.name()
                                    + (objective.contested() ? " / CONTESTED" : ""),
                            160),
                    x + 12,
                    z - 4,
                    objective.contested()
                            ? Hud.color(objective, live.team())
                            : 0xFFEEEEDE,
                    true);
        }
        Network.SpawnPoint selected = selected();
        if (selected != null) {
            int x = px(selected.x());
            int z = pz(selected.z());
            // Outline half-size that swings between 12 and 16 pixels. sin(ms × 0.006) repeats
            // about every 1047 ms.
            int pulse =
                    14 + (int) (Math.sin(System.currentTimeMillis() * 0.006) * 2);
            graphics.m_280637_(
                    x - pulse,
                    z - pulse,
                    pulse * 2,
                    pulse * 2,
                    0xFFD7AE66);
        }
        graphics.m_280618_();
        if (!RespawnTerrain.ready())
            Ui.text(
                    graphics,
                    "Loading battlefield terrain…",
                    MX + 12,
                    MY + 12,
                    0xFF9DA395);
        Ui.text(graphics, "N ↑", MX + MW - 35, MY + 12, 0xFFEEEEDE);

        Ui.panel(graphics, 698, 88, 238, 112);
        Ui.text(graphics, "SELECTED INSERTION", 710, 101, 0xFF9DA395);
        if (selected != null) {
            Ui.text(
                    graphics,
                    Ui.fit(selected.name(), 214),
                    710,
                    123,
                    0xFFEEEEDE);
            Ui.text(
                    graphics,
                    switch (selected.kind()) {
                        case 0 -> "TEAM HEADQUARTERS";
                        case 1 -> "CAPTURE ZONE";
                        default ->
                            selected.bot() ? "FRIENDLY SOLDIER" : "TEAMMATE";
                    },
                    710,
                    141,
                    0xFF9DA395);
            Ui.text(
                    graphics,
                    Ui.fit(selected.reason(), 214),
                    710,
                    163,
                    selected.available() ? 0xFF62BDCE : 0xFFE68178);
            Ui.text(
                    graphics,
                    "X " + (int) selected.x()
                            + "  Z " + (int) selected.z(),
                    710,
                    180,
                    0xFF9DA395);
        } else {
            Ui.text(
                    graphics,
                    "Select a spawn on the map",
                    710,
                    131,
                    0xFF9DA395);
        }
        Ui.text(graphics, "INSERTION POINTS / " + (page + 1), 698, 309, 0xFF9DA395);
        Ui.text(graphics, "■ Available   × Unavailable   ◆ Selected", MX, 513, 0xFF9DA395);
        Ui.text(
                graphics,
                "Scroll to zoom / drag to pan / click a marker to select",
                MX,
                531,
                0xFF9DA395);

        Ui.text(graphics, "Combat cooldown: 20s", 698, 515, 0xFF9DA395);
        Ui.text(graphics, "Spawns refresh automatically", 698, 531, 0xFF9DA395);

        // Widgets get the layout-space mouse position, so their hover checks match their layout
        // coordinates.
        super.m_88315_(graphics, mx, my, delta);
        if (System.currentTimeMillis() - receivedAt > 4000)
            Ui.text(
                    graphics,
                    "Waiting for live spawn data…",
                    MX + 12,
                    MY + 12,
                    0xFFE68178);
        if (ClientState.noticeUntil > System.currentTimeMillis()) {
            Ui.text(
                    graphics,
                    Ui.fit(ClientState.notice, W - 340),
                    MX + 12,
                    MY + MH - 30,
                    0xFFD7AE66);
        }
        // Pops the pose pushed at the start of rendering, so later drawing is no longer scaled.
        graphics.m_280168_().m_85849_();
    }

    /**
     * Clickable map marker for one spawn point. It is an inner class because it reads and writes
     * the screen's selection.
     */
    private final class Marker extends AbstractWidget {
        private final Network.SpawnPoint point;

        Marker(int x, int y, Network.SpawnPoint point) {
            super(x, y, 18, 18, Component.m_237113_(point.name() + " / " + point.reason()));
            this.point = point;
        }

        @Override
        protected void m_87963_(
                GuiGraphics graphics,
                int mouseX,
                int mouseY,
                float delta) {
            int x = m_252754_();
            int y = m_252907_();
            // Available points use one colour and unavailable ones another. An unavailable capture
            // zone (kind 1) gets a third, warning colour.
            int color = point.available() ? 0xFF62BDCE : 0xFF9DA395;
            if (point.kind() == 1 && !point.available()) color = 0xFFE68178;
            graphics.m_280509_(x + 3, y + 3, x + 15, y + 15, 0xFF111410);
            graphics.m_280637_(
                    x + 3,
                    y + 3,
                    12,
                    12,
                    color);
            Ui.text(
                    graphics,
                    point.kind() == 0
                            ? "H"
                            : point.kind() == 1 ? "Z" : point.bot() ? "B" : "P",
                    x + 6,
                    y + 5,
                    color);
            // The gold outline marks the selected point. It also draws when m_198029_ reports
            // true.
            if (key(point).equals(selected) || m_198029_())
                graphics.m_280637_(
                        x,
                        y,
                        18,
                        18,
                        0xFFD7AE66);
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            selected = key(point);
            rebuild();
        }

        @Override
        public boolean m_7933_(int key, int scan, int modifiers) {
            // Only Enter or Space on a focused marker selects it. Any other key goes to the
            // default handling.
            if (!m_93696_() || key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_SPACE)
                return super.m_7933_(key, scan, modifiers);
            // Reuses the click handler. It ignores the coordinates, so (0, 0) is enough.
            m_5716_(0, 0);
            return true;
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Converts window coordinates into layout coordinates so that clicks hit widgets placed in
        // layout space.
        return super.m_6375_(
                (mouseX - ox) / scale,
                (mouseY - oy) / scale,
                button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(
                (mouseX - ox) / scale,
                (mouseY - oy) / scale,
                button);
    }

    @Override
    public boolean m_7979_(
            double mouseX,
            double mouseY,
            int button,
            double deltaX,
            double deltaY) {
        // After conversion, a left-button drag inside the panel pans the map. Other drags go to
        // the default handling with deltas in layout units.
        mouseX = (mouseX - ox) / scale;
        mouseY = (mouseY - oy) / scale;
        if (button == 0
                && mouseX >= MX
                && mouseX <= MX + MW
                && mouseY >= MY
                && mouseY <= MY + MH) {
            // Window-pixel deltas become layout pixels (divide by scale) and then blocks (×
            // blocksPerPixel / zoom). Subtracting them moves the map with the cursor.
            centerX -= deltaX / scale * blocksPerPixel / zoom;
            centerZ -= deltaY / scale * blocksPerPixel / zoom;
            rebuild();
            return true;
        }
        return super.m_7979_(
                mouseX,
                mouseY,
                button,
                deltaX / scale,
                deltaY / scale);
    }

    @Override
    public boolean m_6050_(
            double mouseX,
            double mouseY,
            double vertical) {
        mouseX = (mouseX - ox) / scale;
        mouseY = (mouseY - oy) / scale;
        // Scrolling outside the map panel is not treated as a zoom.
        if (mouseX < MX
                || mouseX > MX + MW
                || mouseY < MY
                || mouseY > MY + MH)
            return super.m_6050_(mouseX, mouseY, vertical);
        double old = zoom;
        // Each scroll step multiplies zoom by 1.25, clamped to 0.5–8.
        zoom = Math.max(
                0.5,
                Math.min(8, zoom * Math.pow(1.25, vertical)));
        // Keep the block under the cursor fixed while zooming.
        centerX +=
                (mouseX - MX - MW / 2.0)
                        * blocksPerPixel
                        * (1 / old - 1 / zoom);
        centerZ +=
                (mouseY - MY - MH / 2.0)
                        * blocksPerPixel
                        * (1 / old - 1 / zoom);
        rebuild();
        return true;
    }
}
