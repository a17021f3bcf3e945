/*
 * Draws the in-match overlay from the synced client state: a score and timer bar, a compass strip,
 * up to three objective waypoints, a capture card for a nearby objective, a timed notice and the
 * health of an aimed-at ammo pile. While a DroneScreen is open it draws only the friendly markers.
 * All methods share one static selection (the tracked objective name) and a distance-sorted
 * objective list that is rebuilt at most every five ticks. cycle() moves the selection and reset()
 * clears all of this state along with the friendly-marker and combat overlays.
 */
package dev.warfare.client;

import dev.warfare.AmmoPileAssembly;
import dev.warfare.ClassEquipment;
import dev.warfare.DisplayConfig;
import dev.warfare.Navigation;
import dev.warfare.Network;
import dev.warfare.Rules;
import dev.warfare.drone.client.DroneScreen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Hud {
  public static boolean enabled = true;
  public static double cameraFov = 70.0;

  // Name of the objective chosen through cycle(); when it is not found the nearest one is used.
  private static String tracked = "";
  // Objectives are re-sorted by distance at most every five game ticks instead of every frame.
  private static List<Network.Objective> nearby = List.of();
  private static List<Network.Objective> source = List.of();
  private static long sortTick = Long.MIN_VALUE;

  /**
   * Neutral objectives (owner below zero) use grey, the player's own team uses Ui.FRIEND and any
   * other owner uses Ui.ENEMY. ContestedZoneVisual receives the reduced-motion setting and the
   * current nanosecond clock, so a contested colour can change from frame to frame.
   */
  public static int color(Network.Objective objective, int team) {
    return ContestedZoneVisual.color(
        objective.owner() < 0
            ? 0xFF9DA395
            : (objective.owner() == team ? Ui.FRIEND : Ui.ENEMY),
        objective.contested(),
        DisplayConfig.REDUCED_MOTION.get(),
        System.nanoTime());
  }

  /**
   * Straight-line distance from the player's position to the objective point, or 0 when there is
   * no local player.
   */
  private static double distance(Network.Objective objective) {
    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    return player == null
        ? 0.0
        : player.m_20182_().m_82554_(new Vec3(objective.x(), objective.y(), objective.z()));
  }

  private static List<Network.Objective> sorted() {
    Minecraft minecraft = Minecraft.m_91087_();
    List<Network.Objective> objectives = ClientState.state.objectives();
    long tick = minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_();
    // The list is compared by reference, so a new list from the server forces a re-sort even
    // inside the five-tick window. A tick lower than the stored one also forces a re-sort. For
    // example, sorted at tick 100, the cache is reused at 103 and rebuilt at 105.
    if (source != objectives || tick - sortTick >= 5 || tick < sortTick) {
      source = objectives;
      sortTick = tick;
      nearby =
          objectives.stream().sorted(Comparator.comparingDouble(Hud::distance)).toList();
    }
    return nearby;
  }

  public static void cycle() {
    // No action while the client has no synchronized state — there is nothing to cycle to.
    // When state is fresh but the objective list is empty, this is also a no-op. cycle()
    // always chooses from a non-empty, synced state.
    if (!ClientState.fresh() || ClientState.state.objectives().isEmpty()) return;
    // The selection cycles through the full sorted list, which can be larger than the three drawn
    // waypoints.
    List<Network.Objective> sorted = sorted();
    // If the tracked name is absent, current stays 0 and the choice moves to the second-nearest
    // objective, because the nearest one is already the default target. With duplicate names, the
    // last match wins.
    int current = 0;
    for (int index = 0; index < sorted.size(); index++)
      if (sorted.get(index).name().equals(tracked)) current = index;
    // Wraps around the list: with [A, B, C] and C tracked, (2 + 1) % 3 = 0 selects A.
    tracked = sorted.get((current + 1) % sorted.size()).name();
  }

  /**
   * Returns the objective whose name matches tracked, falls back to the nearest one, and returns
   * null only for an empty list.
   */
  private static Network.Objective target(List<Network.Objective> sorted) {
    return sorted.stream()
        .filter(objective -> objective.name().equals(tracked))
        .findFirst()
        .orElse(sorted.isEmpty() ? null : sorted.get(0));
  }

  private static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
    graphics.m_280509_(x, y, x + width, y + height, 0x48081219);
  }

  public static void render(GuiGraphics graphics) {
    Minecraft minecraft = Minecraft.m_91087_();
    Network.State state = ClientState.state;
    boolean drone = minecraft.f_91080_ instanceof DroneScreen;
    // Nothing is drawn without fresh synced state, an active deployed match, and a living local
    // player.
    if (!ClientState.fresh()
        || state == null
        || !state.deployed()
        || !state.active()
        || minecraft.f_91074_ == null
        || !minecraft.f_91074_.m_6084_()) {
      return;
    }
    if (drone) {
      // Layout uses virtual coordinates: scale is min(0.85, window height / 420) and the sizes are
      // divided by it, so content fills the window once scaled. For a height of 300, scale is
      // about 0.714 and the virtual height is 420.
      float scale = Math.min(0.85f, minecraft.m_91268_().m_85446_() / 420f);
      int width = (int) (minecraft.m_91268_().m_85445_() / scale);
      int height = (int) (minecraft.m_91268_().m_85446_() / scale);
      // Every push here must be matched by the pop below it, or later GUI rendering inherits the
      // scale.
      graphics.m_280168_().m_85836_();
      graphics.m_280168_().m_85841_(scale, scale, 1.0f);
      // Friendly labels are available through the drone overlay without rendering the whole HUD over
      // the camera feed.
      FriendlyMarkers.render(graphics, width, height);
      graphics.m_280168_().m_85849_();
      return;
    }
    // Outside the drone view, the HUD is hidden when disabled, when any screen is open, or when
    // the client option flag is set.
    if (!enabled || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_) return;

    float scale = Math.min(0.85f, minecraft.m_91268_().m_85446_() / 420f);
    int width = (int) (minecraft.m_91268_().m_85445_() / scale);
    int height = (int) (minecraft.m_91268_().m_85446_() / scale);
    int centre = width / 2;
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_85841_(scale, scale, 1.0f);
    panel(graphics, centre - 96, 5, 192, 17);
    Ui.text(
        graphics,
        Ui.fit(state.teamShortName(0), 75) + " " + state.russiaScore(),
        centre - 88,
        10,
        state.team() == 0 ? Ui.FRIEND : Ui.ENEMY);
    Ui.text(
        graphics,
        Ui.fit(state.teamShortName(1), 75) + " " + state.ukraineScore(),
        centre + 48,
        10,
        state.team() == 1 ? Ui.FRIEND : Ui.ENEMY);
    graphics.m_280137_(
        minecraft.f_91062_,
        (state.paused() ? "PAUSED " : "") + Ui.time(ClientState.seconds()),
        centre,
        10,
        0xFFEEEEDE);

    // One sorted snapshot feeds the compass, the waypoints and the capture card, so all three
    // agree on order within a frame.
    List<Network.Objective> sorted = sorted();
    Network.Objective target = target(sorted);
    compass(graphics, centre, minecraft.f_91074_.m_146908_(), sorted, state.team());
    // The tracked target comes first, then the nearest others until three are shown.
    ArrayList<Network.Objective> shown = new ArrayList<>();
    if (target != null) shown.add(target);
    for (Network.Objective objective : sorted)
      if (shown.size() < 3 && !shown.contains(objective)) shown.add(objective);
    Camera camera = minecraft.f_91063_.m_109153_();
    Navigation.Projector projector =
        new Navigation.Projector(
            camera.m_90590_(), camera.m_90589_(), cameraFov, width, height);
    // Counts markers drawn as edge boxes, so each off-screen box stacks 33 pixels below the
    // previous one.
    int sideways = 0;
    for (Network.Objective objective : shown) {
      // Objectives within 12 blocks get the capture card instead of a waypoint. The negated test
      // also skips a NaN distance.
      if (!(distance(objective) > 12.0)) continue;
      if (!waypoint(
          graphics,
          width,
          height,
          objective,
          state.team(),
          objective == target,
          sideways,
          projector)) sideways++;
    }
    // Because the list is sorted by distance, the first match is the nearest objective within
    // capture range.
    Optional<Network.Objective> nearest =
        sorted.stream().filter(objective -> distance(objective) <= 12.0).findFirst();
    nearest.ifPresent(objective -> capture(graphics, height, objective, state.team()));
    if (ClientState.noticeUntil > System.currentTimeMillis()) {
      int x = 8;
      // Avoid drawing the notification directly underneath a capture card if both are active.
      int y = nearest.isPresent() ? height - 77 : height - 48;
      String notice = Ui.fit(ClientState.notice, 230);
      panel(graphics, x - 3, y - 3, minecraft.f_91062_.m_92895_(notice) + 6, 15);
      Ui.text(graphics, notice, x, y, 0xFFD7AE66);
    }
    FriendlyMarkers.render(graphics, width, height);
    EquipmentControls.render(graphics, width, height);
    CombatHud.render(graphics, width, height);
    // When aiming at an ammo pile, show its health, resolved through the assembly's anchor block.
    if (minecraft.f_91073_ != null
        && minecraft.f_91077_ instanceof BlockHitResult hit) {
      // A null anchor means the hit block itself is checked.
      BlockPos anchor = AmmoPileAssembly.anchor(minecraft.f_91073_, hit.m_82425_());
      BlockState pile =
          anchor == null
              ? minecraft.f_91073_.m_8055_(hit.m_82425_())
              : minecraft.f_91073_.m_8055_(anchor);
      // Health is read from the block state's HEALTH property and shown against 100.
      if (pile.m_60713_(ClassEquipment.PILE.get())) {
        graphics.m_280137_(
            minecraft.f_91062_,
            pile.m_61143_(ClassEquipment.HEALTH) + " / 100 HP",
            centre,
            height / 2 + 28,
            0xFF9DA395);
      }
    }
    // Matches the push made before the score bar.
    graphics.m_280168_().m_85849_();
  }

  /**
   * Codes use the order of the unsorted server list, so they stay stable as the player moves:
   * index 0 is A, 25 is Z, and 26 onward shows the number 27 and up. An index of -1 is clamped and
   * drawn as A.
   */
  private static String code(Network.Objective objective) {
    int index = ClientState.state.objectives().indexOf(objective);
    return index < 26 ? String.valueOf((char) ('A' + Math.max(0, index))) : (index + 1) + "";
  }

  /**
   * Fills one-pixel rows from -size to size with half-width size - |row|. For size 2, the rows are
   * 1, 3, 5, 3 and 1 pixels wide.
   */
  private static void diamond(GuiGraphics graphics, int x, int y, int size, int color) {
    for (int row = -size; row <= size; row++) {
      int width = size - Math.abs(row);
      graphics.m_280509_(x - width, y + row, x + width + 1, y + row + 1, color);
    }
  }

  private static void compass(
      GuiGraphics graphics,
      int centre,
      float yaw,
      List<Network.Objective> sorted,
      int team) {
    int span = 220;
    String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    // A tick is drawn every 15 degrees when it lies within 70 degrees of the view. x = centre +
    // offset * 220 / 140, so an offset of 35 degrees sits 55 pixels right of centre.
    for (int degree = -180; degree < 180; degree += 15) {
      double offset = Navigation.wrap(degree - yaw);
      if (Math.abs(offset) > 70) continue;
      int x = centre + (int) (offset * span / 140);
      graphics.m_280509_(x, 26, x + 1, degree % 45 == 0 ? 30 : 28, 0x7091A4B3);
      // Multiples of 45 get a taller tick and a label at index (degree + 180) / 45, so -180 maps
      // to the first name and 135 to the last.
      if (degree % 45 == 0)
        graphics.m_280137_(
            Minecraft.m_91087_().f_91062_, names[(degree + 180) / 45], x, 32, 0xFF9DA395);
    }
    Font font = Minecraft.m_91087_().f_91062_;
    ArrayList<Integer> labels = new ArrayList<>();
    // Only the five nearest objectives get compass labels. A label within 15 pixels of one already
    // placed is skipped, so nearer objectives win.
    for (Network.Objective objective : sorted.stream().limit(5).toList()) {
      double offset =
          Navigation.wrap(
              Navigation.bearing(
                      objective.x() - Minecraft.m_91087_().f_91074_.m_20185_(),
                      objective.z() - Minecraft.m_91087_().f_91074_.m_20189_())
                  - yaw);
      if (!(Math.abs(offset) < 70)) continue;
      int x = centre + (int) (offset * span / 140);
      if (labels.stream().anyMatch(other -> Math.abs(other - x) < 15)) continue;
      labels.add(x);
      int colour = color(objective, team);
      graphics.m_280509_(x - 6, 44, x + 7, 55, 0x800B151E);
      if (objective.contested())
        GlobalTheme.border(
            graphics,
            x - 7,
            43,
            15,
            13,
            ContestedZoneVisual.outline(
                true, DisplayConfig.REDUCED_MOTION.get(), System.nanoTime()));
      graphics.m_280137_(font, code(objective), x, 45, colour);
    }
    // The fixed gold notch marks the current heading at the centre.
    graphics.m_280509_(centre - 2, 23, centre + 3, 25, 0xFFD7AE66);
  }

  private static boolean waypoint(
      GuiGraphics graphics,
      int width,
      int height,
      Network.Objective objective,
      int team,
      boolean tracked,
      int stack,
      Navigation.Projector projector) {
    Minecraft minecraft = Minecraft.m_91087_();
    // Projects a point two blocks above the objective, measured from the camera position. When it
    // is visible, the method draws a diamond and label there and returns true. Otherwise it draws
    // a side box and returns false.
    Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();
    Navigation.Marker marker =
        projector.project(
            objective.x() - eye.f_82479_, objective.y() + 2.0 - eye.f_82480_, objective.z() - eye.f_82481_);
    int colour = color(objective, team);
    String first = code(objective) + "  " + Ui.fit(objective.name(), 65);
    String second = (int) distance(objective) + "m";
    if (marker.visible()) {
      int x = (int) marker.x();
      int y = (int) marker.y();
      // A label in the central 150 by 110 area is moved to 60 pixels below the crosshair. It is
      // then clamped to the range 76 to height - 70, and horizontally to 8 pixels inside the
      // edges.
      if (Math.abs(x - width / 2) < 75 && Math.abs(y - height / 2) < 55) y = height / 2 + 60;
      y = Math.max(76, Math.min(height - 70, y));
      int labelWidth = Math.max(minecraft.f_91062_.m_92895_(first), minecraft.f_91062_.m_92895_(second)) + 14;
      x = Math.max(labelWidth / 2 + 8, Math.min(width - labelWidth / 2 - 8, x));
      // Within 240 pixels of the right edge, the label drops below the combat feed while the feed
      // has height.
      if (x > width - 240 && CombatHud.feedHeight() > 0) {
        y = Math.max(y, 61 + CombatHud.feedHeight() + 14);
      }
      // The larger contested outline is drawn first, so the team-coloured diamond and its dark
      // centre overlay it.
      if (objective.contested()) {
        diamond(
            graphics,
            x,
            y - 10,
            tracked ? 9 : 7,
            ContestedZoneVisual.outline(
                true, DisplayConfig.REDUCED_MOTION.get(), System.nanoTime()));
      }
      diamond(graphics, x, y - 10, tracked ? 6 : 4, colour);
      diamond(graphics, x, y - 10, tracked ? 4 : 2, 0xD00B151E);
      graphics.m_280509_(
          x - labelWidth / 2,
          y,
          x + labelWidth / 2,
          y + selectedHeight(tracked),
          tracked ? 0x800B151E : 0x500B151E);
      graphics.m_280137_(minecraft.f_91062_, first, x, y + 3, colour);
      graphics.m_280137_(minecraft.f_91062_, second, x, y + 14, 0xFFEEEEDE);
      if (tracked) {
        String status =
            objective.contested()
                ? "CONTESTED"
                : objective.owner() < 0 ? "NEUTRAL" : (objective.owner() == team ? "DEFEND" : "ATTACK");
        graphics.m_280137_(minecraft.f_91062_, status, x, y + 25, colour);
      }
      return true;
    }
    // A negative bearing offset from the player's yaw puts the box on the left edge. Beyond 155
    // degrees either way, the chevron reads BACK.
    double offset =
        Navigation.wrap(
            Navigation.bearing(
                    objective.x() - minecraft.f_91074_.m_20185_(),
                    objective.z() - minecraft.f_91074_.m_20189_())
                - minecraft.f_91074_.m_146908_());
    boolean left = offset < 0;
    int y = height / 2 - 45 + stack * 33;
    int x = left ? 10 : width - 10;
    int boxWidth = minecraft.f_91062_.m_92895_(first) + 45;
    graphics.m_280509_(left ? x : x - boxWidth, y, left ? x + boxWidth : x, y + 24, 0x650B151E);
    String chevron = Math.abs(offset) > 155 ? "BACK" : (left ? "<" : ">");
    Ui.text(
        graphics,
        chevron,
        left ? x + 5 : x - 5 - minecraft.f_91062_.m_92895_(chevron),
        y + 8,
        colour);
    Ui.text(
        graphics,
        first,
        left ? x + 36 : x - boxWidth + 5,
        y + 3,
        colour);
    Ui.text(
        graphics,
        second,
        left ? x + 36 : x - boxWidth + 5,
        y + 14,
        0xFF9DA395);
    return false;
  }

  private static int selectedHeight(boolean tracked) {
    return tracked ? 37 : 26;
  }

  private static void capture(GuiGraphics graphics, int height, Network.Objective objective, int team) {
    // Progress is signed from team 0's side, so it is negated for the other team. A negative value
    // means the player's team is neutralising.
    int progress = team == 0 ? objective.progress() : -objective.progress();
    boolean neutralising = progress < 0;
    // Neutralising fills from (progress + C) / C, and capturing fills from progress / C. For a
    // capture time of 20, progress -5 gives 0.75 and progress 10 gives 0.5.
    float fill =
        neutralising ? (progress + Rules.CAPTURE_SECONDS) / (float) Rules.CAPTURE_SECONDS : progress / (float) Rules.CAPTURE_SECONDS;
    // SECURED appears only when progress equals the capture time exactly. CONTESTED overrides
    // every other status.
    String status =
        objective.contested()
            ? "CONTESTED"
            : progress == Rules.CAPTURE_SECONDS
                ? "SECURED"
                : (neutralising ? "NEUTRALIZING" : "CAPTURING");
    int x = 8;
    int y = height - 48;
    panel(graphics, x - 3, y - 4, 180, 26);
    if (objective.contested()) {
      GlobalTheme.border(
          graphics,
          x - 4,
          y - 5,
          182,
          28,
          ContestedZoneVisual.outline(
              true, DisplayConfig.REDUCED_MOTION.get(), System.nanoTime()));
    }
    Ui.text(
        graphics,
        Ui.fit(objective.name(), 60) + " / " + status,
        x,
        y,
        color(objective, team));
    // A dim 168-pixel track is drawn first, then the fill over it, clamped to the range 0 to 1.
    graphics.m_280509_(x, y + 14, x + 168, y + 16, 0x553A4A56);
    graphics.m_280509_(
        x,
        y + 14,
        x + (int) (168 * Math.max(0, Math.min(1, fill))),
        y + 16,
        color(objective, team));
  }

  /**
   * Long.MIN_VALUE and an empty list return the sort cache to its starting state, and tracking
   * goes back to the nearest objective.
   */
  public static void reset() {
    tracked = "";
    source = List.of();
    nearby = List.of();
    sortTick = Long.MIN_VALUE;
    FriendlyMarkers.reset();
    CombatHud.reset();
  }

  private Hud() {}
}
