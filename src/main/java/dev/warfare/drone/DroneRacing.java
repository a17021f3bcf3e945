/*
 * Runs drone racing on the server. Admins build courses of start, checkpoint and finish gates
 * through /dronecourse, and players race them in named lobbies through /dronerace or through
 * button presses routed into action. Courses live in a RaceCourseStore set up by load, while
 * lobbies, open editors, editor radii and button timestamps sit in static maps that clear wipes. A
 * lobby moves from WAITING to COUNTDOWN, RACING and RESULTS, and either reset or a cancelled
 * countdown returns it to WAITING. tick must run once per server tick: it advances the shared
 * clock that every timing check reads, drives each lobby's phase, sends status packets and draws
 * gate particles.
 */
package dev.warfare.drone;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.warfare.Messages;
import dev.warfare.ServerStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

public final class DroneRacing {
  /**
   * Per-member race state. drone is pinned when the host starts, progress is created at GO, and
   * place stays 0 unless the racer finishes. reset clears all of these, along with dnfReason and
   * ready.
   */
  private static final class Racer {
    final UUID player;
    final String name;
    boolean ready;
    UUID drone;
    RaceProgress progress;
    int place;
    String dnfReason;
    Racer(ServerPlayer player) { this.player = player.m_20148_(); this.name = player.m_36316_().getName(); }
  }
  /**
   * phase holds WAITING, COUNTDOWN, RACING or RESULTS. start is the clock tick of GO, and ended is
   * the tick the race completed. racers keeps insertion order with the host put first, so host
   * handoff in leave picks the earliest remaining member.
   */
  private static final class Lobby {
    final String id; final RaceCourse course; UUID host; String phase = "WAITING"; long start, ended; int finishers;
    final Map<UUID, Racer> racers = new LinkedHashMap<>();
    Lobby(String id, RaceCourse course, ServerPlayer host) { this.id = id; this.course = course; this.host = host.m_20148_(); racers.put(this.host, new Racer(host)); }
  }

  /**
   * clock counts tick calls since the last load or clear. It is the time base for countdowns, race
   * times, button cooldowns and lobby expiry.
   */
  private static RaceCourseStore store; private static long clock;
  /**
   * Sorted by lobby id, so lobby lists come out in alphabetical order.
   */
  private static final Map<String, Lobby> LOBBIES = new TreeMap<>();
  /**
   * Maps a player UUID to the id of the course that player is editing; several players may edit
   * one course.
   */
  private static final Map<UUID, String> EDITORS = new HashMap<>();
  /**
   * Default gate radius per player, used by start, checkpoint and finish when no radius argument
   * is given; 3 when unset.
   */
  private static final Map<UUID, Integer> RADII = new HashMap<>();
  /**
   * Clock tick of each player's last accepted button press, used for the five-tick cooldown in
   * action.
   */
  private static final Map<UUID, Long> ACTIONS = new HashMap<>();
  /**
   * All values are in ticks. COUNTDOWN 100 is announced as 5 seconds and TIME_LIMIT 12000 as ten
   * minutes, matching the division by 20 in the countdown broadcast.
   */
  private static final int MAX_LOBBIES = 32, MAX_RACERS = 16, COUNTDOWN = 100, TIME_LIMIT = 12_000;

  private DroneRacing() {}
  /**
   * clear runs first so no lobby, editor or clock value from before survives. The course file is
   * courses.json under the directory ServerStorage returns.
   */
  public static void load(MinecraftServer server) {
    clear();
    store = new RaceCourseStore(ServerStorage.directory(server.m_129843_(LevelResource.f_78182_)).resolve("courses.json"));
  }
  /**
   * Also releases race chunk tickets. With store null, every command reports that storage is not
   * ready until load runs again.
   */
  public static void clear() { RaceChunkTickets.clear(); store = null; clock = 0; LOBBIES.clear(); EDITORS.clear(); RADII.clear(); ACTIONS.clear(); }
  /**
   * source is unused; the exception message is what run shows the player.
   */
  private static RaceCourseStore store(CommandSourceStack source) { if (store == null) throw new IllegalArgumentException("Course storage is not ready yet."); return store; }
  private static boolean admin(CommandSourceStack source) { return source.m_6761_(2); }
  @FunctionalInterface
  private interface Task { void run() throws Exception; }
  /**
   * Brigadier adapter that returns 1 on success. On any exception it sends the message as an
   * error, or a generic one when the message is null, and returns 0, so command bodies can simply
   * throw.
   */
  private static int run(CommandSourceStack source, Task task) {
    try { task.run(); return 1; }
    catch (Exception e) { source.m_81352_(Messages.error(e.getMessage() == null ? "Race action failed." : e.getMessage())); return 0; }
  }

  public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
    // The admin requirement sits on the root literal, so it covers every /dronecourse subcommand
    // added below.
    LiteralArgumentBuilder<CommandSourceStack> course = Commands.m_82127_("dronecourse").requires(DroneRacing::admin).executes(c -> run(c.getSource(), () -> help(c.getSource())));
    course.then(Commands.m_82127_("list").executes(c -> run(c.getSource(), () -> listCourses(c.getSource()))));
    // Each action takes one course word. Suggestions list every stored course, drafts included,
    // and stay empty before load.
    for (String action : List.of("create","edit","publish","unpublish","delete")) course.then(Commands.m_82127_(action)
      .then(Commands.m_82129_("course", StringArgumentType.word()).suggests((c,s) -> { if (store != null) store.all().forEach(item -> s.suggest(item.id())); return s.buildFuture(); })
      .executes(c -> run(c.getSource(), () -> courseAction(c.getSource(), action, StringArgumentType.getString(c, "course"))))));
    for (String type : List.of("start","checkpoint","finish")) {
      // Without an argument, the gate uses the player's saved radius (3 if never set). The
      // explicit radius branch accepts 1 to 16.
      LiteralArgumentBuilder<CommandSourceStack> gate = Commands.m_82127_(type).executes(c -> run(c.getSource(), () -> place(c.getSource(), type, RADII.getOrDefault(c.getSource().m_81375_().m_20148_(), 3))));
      gate.then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(1,16)).executes(c -> run(c.getSource(), () -> place(c.getSource(), type, DoubleArgumentType.getDouble(c, "radius")))));
      course.then(gate);
    }
    // The radius is stored before editing is called, so it persists even when no editor is open
    // and the refresh throws.
    course.then(Commands.m_82127_("radius").then(Commands.m_82129_("radius", IntegerArgumentType.integer(1,16)).executes(c -> run(c.getSource(), () -> { ServerPlayer player = c.getSource().m_81375_(); RADII.put(player.m_20148_(), IntegerArgumentType.getInteger(c, "radius")); openEditor(player, editing(player)); }))));
    course.then(Commands.m_82127_("remove").then(Commands.m_82129_("checkpoint", IntegerArgumentType.integer(1,64)).executes(c -> run(c.getSource(), () -> remove(c.getSource(), IntegerArgumentType.getInteger(c, "checkpoint"))))));
    // Undo removes checkpoint number size, the last one. On a course with no checkpoints that
    // number is 0, and remove rejects it.
    course.then(Commands.m_82127_("undo").executes(c -> run(c.getSource(), () -> { ServerPlayer player = c.getSource().m_81375_(); remove(c.getSource(), editing(player).checkpoints().size()); })));
    course.then(Commands.m_82127_("done").executes(c -> run(c.getSource(), () -> { EDITORS.remove(c.getSource().m_81375_().m_20148_()); say(c.getSource(), "Editor closed. Course changes are saved automatically."); })));
    dispatcher.register(course);

    LiteralArgumentBuilder<CommandSourceStack> race = Commands.m_82127_("dronerace").executes(c -> run(c.getSource(), () -> openMenu(c.getSource().m_81375_())));
    // Only published courses are suggested, matching the check in create.
    race.then(Commands.m_82127_("create").then(Commands.m_82129_("lobby", StringArgumentType.word()).then(Commands.m_82129_("course", StringArgumentType.word()).suggests((c,s) -> { if (store != null) store.all().stream().filter(RaceCourse::published).forEach(item -> s.suggest(item.id())); return s.buildFuture(); }).executes(c -> run(c.getSource(), () -> create(c.getSource(), StringArgumentType.getString(c, "lobby"), StringArgumentType.getString(c, "course")))))));
    // Suggestions hide lobbies past WAITING, since join refuses them.
    race.then(Commands.m_82127_("join").then(Commands.m_82129_("lobby", StringArgumentType.word()).suggests((c,s) -> { LOBBIES.values().stream().filter(lobby -> lobby.phase.equals("WAITING")).forEach(lobby -> s.suggest(lobby.id)); return s.buildFuture(); }).executes(c -> run(c.getSource(), () -> join(c.getSource().m_81375_(), StringArgumentType.getString(c, "lobby"))))));
    // ready, unready and leave reopen the menu afterwards to show the new state. list, info and
    // reset open it inside lobbyAction, and start does not.
    for (String action : List.of("ready","unready","start","leave","reset","info","list"))
      race.then(Commands.m_82127_(action).executes(c -> run(c.getSource(), () -> { ServerPlayer player = c.getSource().m_81375_(); lobbyAction(player, action); if (action.equals("ready") || action.equals("unready") || action.equals("leave")) openMenu(player); })));
    dispatcher.register(race);
  }

  private static void say(CommandSourceStack source, String message) { source.m_288197_(() -> Messages.info(message), false); }
  private static void tell(ServerPlayer player, String message) { player.m_213846_(Messages.info("[Drone race] " + message)); }
  private static void help(CommandSourceStack source) {
    say(source, "/dronecourse create <name> or edit <name> opens the gate editor. Place gates at your eye position (Creative flight recommended). Build obstacles with normal blocks. Commands: start/checkpoint/finish [radius], remove <checkpoint>, publish <name>, done. /dronerace opens race lobbies.");
  }
  /**
   * Builds one line per stored course with its draft or published state and checkpoint count; an
   * empty store yields an empty message.
   */
  private static void listCourses(CommandSourceStack source) { say(source, store(source).all().stream().map(course -> course.id() + " (" + (course.published() ? "published" : "draft") + ", " + course.checkpoints().size() + " checkpoints)").collect(Collectors.joining("\n"))); }
  /**
   * Works without a command source, unlike store(source), and reports a missing store as an
   * unknown course.
   */
  private static RaceCourse course(String id) { RaceCourse course = store == null ? null : store.get(id); if (course == null) throw new IllegalArgumentException("Unknown course: " + id); return course; }
  /**
   * Resolves the course recorded in EDITORS for this player, so every gate command needs a prior
   * create or edit.
   */
  private static RaceCourse editing(ServerPlayer player) { String id = EDITORS.get(player.m_20148_()); if (id == null) throw new IllegalArgumentException("Open an editor with /dronecourse edit <name> first."); return course(id); }

  /**
   * create, edit, publish and unpublish all fall through to opening the editor, while delete
   * returns early. edit has no branch of its own: it just opens the editor after course(id)
   * confirms the id exists.
   */
  private static void courseAction(CommandSourceStack source, String action, String id) throws Exception {
    RaceCourseStore courses = store(source);
    if (action.equals("create")) {
      // Only a player source may create a course
      source.m_81375_();
      if (courses.get(id) != null) throw new IllegalArgumentException("Course already exists.");
      // A new course is an unpublished draft with no gates, tied to the dimension the creator is
      // standing in.
      courses.put(new RaceCourse(id, source.m_81372_().m_46472_().m_135782_().toString(), null, List.of(), null, false));
    } else if (action.equals("delete")) {
      // course(id) runs only to reject unknown ids. Editors pointing at the deleted course are
      // closed, while lobbies keep their own RaceCourse object, so races in progress are
      // unaffected.
      course(id); courses.delete(id); EDITORS.values().removeIf(id::equals); say(source, "Deleted course " + id + ". Existing race snapshots are unchanged."); return;
    } else if (action.equals("publish") || action.equals("unpublish")) {
      // Rebuilds the record with only the published flag changed.
      RaceCourse old = course(id); courses.put(new RaceCourse(old.id(), old.dimension(), old.start(), old.checkpoints(), old.finish(), action.equals("publish"))); say(source, "Course " + id + " is " + (action.equals("publish") ? "published and available for lobbies." : "a draft.")); 
    }
    // When m_230896_ is null, publish and unpublish stop after the message; otherwise the caller
    // becomes an editor of the course.
    if (source.m_230896_() == null && (action.equals("publish") || action.equals("unpublish"))) return;
    ServerPlayer player = source.m_81375_(); EDITORS.put(player.m_20148_(), id); openEditor(player, course(id));
  }

  /**
   * The gate centre is the player's eye position. Any gate change stores the course as a draft, so
   * it must be published again before new lobbies can pick it; lobbies already created keep the
   * course they were given.
   */
  private static void place(CommandSourceStack source, String type, double radius) throws Exception {
    ServerPlayer player = source.m_81375_(); RaceCourse old = editing(player);
    ServerLevel level = player.m_284548_();
    // Gates may only be placed in the dimension recorded at create, which is the one races check
    // drones against.
    if (!old.dimension().equals(level.m_46472_().m_135782_().toString())) throw new IllegalArgumentException("Return to the course dimension before editing gates.");
    Vec3 position = player.m_146892_();
    // The gate's vertical span, from y minus radius to y plus radius, must lie inside the level's
    // height limits. For example, an eye at y 65 with radius 3 spans 62 to 68. The eye block must
    // also pass the further bounds check.
    if (position.f_82480_ - radius < level.m_141937_() || position.f_82480_ + radius >= level.m_151558_()
      || !level.m_6857_().m_61937_(BlockPos.m_274446_(position))) throw new IllegalArgumentException("Gate must be inside world bounds.");
    RaceCourse.Gate gate = new RaceCourse.Gate(position.f_82479_, position.f_82480_, position.f_82481_, radius);
    // The checkpoints are copied into a new list before changing them. A checkpoint is appended,
    // while start and finish replace the earlier gate.
    List<RaceCourse.Gate> checkpoints = new ArrayList<>(old.checkpoints());
    if (type.equals("checkpoint")) checkpoints.add(gate);
    RaceCourse next = new RaceCourse(old.id(), old.dimension(),
      type.equals("start") ? gate : old.start(), checkpoints,
      type.equals("finish") ? gate : old.finish(), false);
    store.put(next); tell(player, "Placed " + type + ". Course is a draft until published again."); openEditor(player, next);
  }

  /**
   * number is 1-based, as shown to the player. Removing 2 from [A, B, C] deletes index 1 and
   * leaves [A, C], and later checkpoints shift down one number.
   */
  private static void remove(CommandSourceStack source, int number) throws Exception {
    ServerPlayer player = source.m_81375_(); RaceCourse old = editing(player);
    List<RaceCourse.Gate> checkpoints = new ArrayList<>(old.checkpoints());
    if (number < 1 || number > checkpoints.size()) throw new IllegalArgumentException("Checkpoint number is not in this course.");
    checkpoints.remove(number - 1);
    RaceCourse next = new RaceCourse(old.id(), old.dimension(), old.start(), checkpoints, old.finish(), false);
    store.put(next); openEditor(player, next);
  }

  /**
   * Locale.ROOT keeps the decimal point a dot, giving text such as 10.0, 64.5, -3.2 (r 3.0).
   */
  private static String gateText(RaceCourse.Gate gate) { return gate == null ? "not placed" : String.format(Locale.ROOT, "%.1f, %.1f, %.1f (r %.1f)", gate.x(), gate.y(), gate.z(), gate.radius()); }
  /**
   * Sends the editor packet, which carries the player's saved radius, when the client can take it;
   * otherwise the same status text goes to chat. The 64 shown matches the upper bound of the
   * remove argument.
   */
  private static void openEditor(ServerPlayer player, RaceCourse course) {
    String status = (course.published() ? "PUBLISHED" : "DRAFT") + " | " + course.dimension() + "\nStart: " + gateText(course.start()) + "\nCheckpoints: " + course.checkpoints().size() + " / 64\nFinish: " + gateText(course.finish());
    if (DroneNetwork.canSend(player, RacePackets.Editor.TYPE)) DroneNetwork.send(player, new RacePackets.Editor(course.id(), status, RADII.getOrDefault(player.m_20148_(), 3)));
    else tell(player, status);
  }

  /**
   * Linear scan over all lobbies. create and join refuse players who already belong to one, so the
   * first match is the only one.
   */
  private static Lobby membership(UUID player) { return LOBBIES.values().stream().filter(lobby -> lobby.racers.containsKey(player)).findFirst().orElse(null); }
  private static Lobby required(ServerPlayer player) { Lobby lobby = membership(player.m_20148_()); if (lobby == null) throw new IllegalArgumentException("Join or create a lobby first."); return lobby; }
  /**
   * store(source) is called only to fail early when storage is not loaded. The lobby is added only
   * after every check passes, with the creator as host and first racer.
   */
  private static void create(CommandSourceStack source, String id, String courseId) throws Exception {
    ServerPlayer player = source.m_81375_(); store(source);
    if (!id.matches("[a-z0-9_-]{1,32}")) throw new IllegalArgumentException("Lobby name: 1\u201332 lowercase letters, digits, _ or -.");
    if (membership(player.m_20148_()) != null) throw new IllegalArgumentException("Leave your current lobby first.");
    // One message covers both a taken name and the 32-lobby cap.
    if (LOBBIES.size() >= MAX_LOBBIES || LOBBIES.containsKey(id)) throw new IllegalArgumentException("Lobby exists or the server has " + MAX_LOBBIES + " lobbies already.");
    RaceCourse course = course(courseId); if (!course.published()) throw new IllegalArgumentException("An admin must publish this course first.");
    LOBBIES.put(id, new Lobby(id, course, player)); tell(player, "Created " + id + " on " + courseId + ". Other players join with /dronerace join " + id); openMenu(player);
  }

  /**
   * Players may join only while the lobby is WAITING and holds fewer than 16 racers; a newcomer
   * starts not ready.
   */
  private static void join(ServerPlayer player, String id) {
    if (membership(player.m_20148_()) != null) throw new IllegalArgumentException("Leave your current lobby first.");
    Lobby lobby = LOBBIES.get(id);
    if (lobby == null || !lobby.phase.equals("WAITING")) throw new IllegalArgumentException("Lobby is unavailable or the race has started.");
    if (lobby.racers.size() >= MAX_RACERS) throw new IllegalArgumentException("Lobby is full (" + MAX_RACERS + " racers).");
    lobby.racers.put(player.m_20148_(), new Racer(player));
    broadcast(player.m_284548_().m_7654_(), lobby, player.m_36316_().getName() + " joined."); openMenu(player);
  }

  /**
   * list and leave are handled before required, so they work for players outside any lobby; every
   * other action needs membership.
   */
  private static void lobbyAction(ServerPlayer player, String action) {
    if (action.equals("list")) { openMenu(player); return; }
    if (action.equals("leave")) { leave(player); return; }
    Lobby lobby = required(player); Racer me = lobby.racers.get(player.m_20148_());
    switch (action) {
      // Ready flags can change only before the countdown begins.
      case "ready", "unready" -> { if (!lobby.phase.equals("WAITING")) throw new IllegalArgumentException("Race has already started."); me.ready = action.equals("ready"); tell(player, me.ready ? "Ready. Fly your drone into the green start gate; the host presses K to start." : "No longer ready."); }
      case "start" -> start(player, lobby);
      case "info" -> openMenu(player);
      // Reset is host-only and allowed only from RESULTS. It returns every racer to not ready,
      // with no drone, progress, place or DNF reason, so the lobby can start again.
      case "reset" -> {
        if (!lobby.host.equals(player.m_20148_())) throw new IllegalArgumentException("Only the lobby host can reset the race.");
        if (!lobby.phase.equals("RESULTS")) throw new IllegalArgumentException("Reset is available after everyone finishes or withdraws.");
        lobby.phase = "WAITING"; lobby.finishers = 0; lobby.start = lobby.ended = 0;
        for (Racer r : lobby.racers.values()) { r.ready = false; r.drone = null; r.progress = null; r.place = 0; r.dnfReason = null; }
        broadcast(player.m_284548_().m_7654_(), lobby, "Lobby reset. Ready up for a rematch.");
        openMenu(player);
      }
      default -> throw new IllegalArgumentException("Unknown lobby action.");
    }
  }

  /**
   * Checks every racer before changing anything. The first racer who is not ready, has no racing
   * drone, has a drone returning home, or whose drone is in the wrong dimension or outside the
   * start gate aborts the start by name, leaving the lobby in WAITING. Only when all pass does the
   * lobby enter COUNTDOWN, pin each drone UUID, keep each flight ticking and hold the drones with
   * hover.
   */
  private static void start(ServerPlayer player, Lobby lobby) {
    if (!lobby.host.equals(player.m_20148_())) throw new IllegalArgumentException("Only the lobby host can start.");
    if (!lobby.phase.equals("WAITING")) throw new IllegalArgumentException("Race has already started.");
    MinecraftServer server = player.m_284548_().m_7654_();
    Map<Racer, DroneEntity> ready = new LinkedHashMap<>();
    for (Racer racer : lobby.racers.values()) {
      ServerPlayer online = server.m_6846_().m_11259_(racer.player);
      DroneEntity drone = online == null ? null : DroneSessions.racingDrone(online);
      if (!racer.ready || drone == null || drone.returningHome()
        || !lobby.course.dimension().equals(drone.m_9236_().m_46472_().m_135782_().toString())
        || !lobby.course.start().contains(drone.m_20185_(), drone.m_20186_(), drone.m_20189_()))
        throw new IllegalArgumentException(racer.name + " must be ready and controlling a drone inside the green start gate.");
      ready.put(racer, drone);
    }
    // start is set to the GO tick: with clock at 400, GO comes at 500.
    lobby.phase = "COUNTDOWN"; lobby.start = clock + COUNTDOWN;
    ready.forEach((racer, drone) -> {
      racer.drone = drone.m_20148_();
      DroneSessions.keepRaceFlightTicking(server.m_6846_().m_11259_(racer.player));
      drone.hover();
    });
    updateRaceChunks(server);
    broadcast(server, lobby, "Race starts in 5 seconds! Drones are held at the start until GO.");
  }

  /**
   * countdown is true only while racers are held at the start; competing stays true through the
   * race itself.
   */
  public static boolean countdown(ServerPlayer player) {
    Lobby lobby = membership(player.m_20148_()); return lobby != null && lobby.phase.equals("COUNTDOWN");
  }
  public static boolean competing(ServerPlayer player) {
    Lobby lobby = membership(player.m_20148_()); return lobby != null && (lobby.phase.equals("COUNTDOWN") || lobby.phase.equals("RACING"));
  }
  /**
   * Button 0 toggles ready, 1 starts and 2 leaves; other values are dropped. Presses under 5 ticks
   * apart are ignored: the default of -100 lets the first press through, and after one at tick 40
   * a press at 43 is dropped while 45 passes. The timestamp is saved before the action runs, so
   * failed presses also restart the cooldown.
   */
  public static void action(ServerPlayer player, int button) {
    if (button < 0 || button > 2 || clock - ACTIONS.getOrDefault(player.m_20148_(), -100L) < 5) return;
    ACTIONS.put(player.m_20148_(), clock);
    try {
      // A player outside any lobby makes required throw, and that message is told to the player.
      if (button == 0) lobbyAction(player, required(player).racers.get(player.m_20148_()).ready ? "unready" : "ready");
      else lobbyAction(player, button == 1 ? "start" : "leave");
    } catch (Exception e) { tell(player, e.getMessage()); }
  }
  /**
   * Sends to each member who is currently online; offline racers are skipped.
   */
  private static void broadcast(MinecraftServer server, Lobby lobby, String message) {
    for (UUID id : lobby.racers.keySet()) { ServerPlayer player = server.m_6846_().m_11259_(id); if (player != null) tell(player, message); }
  }

  private static void sendStatus(ServerPlayer player, RacePackets.Status status) {
    if (DroneNetwork.canSend(player, RacePackets.Status.TYPE)) DroneNetwork.send(player, status);
  }
  /**
   * An all-empty status packet that clears the race display when a player leaves or a lobby
   * expires.
   */
  private static void blank(ServerPlayer player) {
    sendStatus(player, new RacePackets.Status("", "", 0, 0,0,0,false,0,0,0));
  }
  /**
   * Also clears editor, radius and cooldown state, so it works as per-player cleanup even outside
   * a lobby. The lobby is deleted once its last racer goes; otherwise a departing host hands over
   * to the earliest remaining member in join order.
   */
  public static void leave(ServerPlayer player) {
    EDITORS.remove(player.m_20148_()); RADII.remove(player.m_20148_()); ACTIONS.remove(player.m_20148_());
    Lobby lobby = membership(player.m_20148_());
    if (lobby == null) { blank(player); return; }
    lobby.racers.remove(player.m_20148_()); blank(player); updateRaceChunks(player.m_284548_().m_7654_());
    if (lobby.racers.isEmpty()) LOBBIES.remove(lobby.id);
    else {
      if (lobby.host.equals(player.m_20148_())) lobby.host = lobby.racers.keySet().iterator().next();
      broadcast(player.m_284548_().m_7654_(), lobby, player.m_36316_().getName() + " left. Host: " + lobby.racers.get(lobby.host).name);
    }
  }

  /**
   * Builds three text blocks: published courses (at most 256), every lobby with its course, size
   * and phase, and the caller's own lobby with one line per racer. Finished racers show DNF or
   * their place and time, and the others show READY or waiting. The packet also flags host and
   * ready state; clients without it get the text in chat.
   */
  private static void openMenu(ServerPlayer player) {
    if (store == null) throw new IllegalArgumentException("Course storage is not ready.");
    String courses = store.all().stream().filter(RaceCourse::published).limit(256)
      .map(c -> c.id() + " (" + c.checkpoints().size() + " CP)").collect(Collectors.joining("\n"));
    String lobbies = LOBBIES.values().stream().map(l -> l.id + " \u2014 " + l.course.id() + " / " + l.racers.size() + " racers / " + l.phase).collect(Collectors.joining("\n"));
    Lobby mine = membership(player.m_20148_()); String status = "";
    if (mine != null) status = "Course: " + mine.course.id() + " | " + mine.phase + "\nStart: " + gateText(mine.course.start()) + "\n"
      + mine.racers.values().stream().map(r -> r.name + (r.player.equals(mine.host) ? " [host]" : "") + (r.progress != null && r.progress.done() ? (r.progress.dnf() ? " DNF" : " #" + r.place + " " + RaceProgress.time(r.progress.elapsed(clock))) : r.ready ? " READY" : " waiting")).collect(Collectors.joining("\n"));
    RacePackets.Menu packet = new RacePackets.Menu(courses, lobbies, mine == null ? "" : mine.id, status, mine != null && mine.host.equals(player.m_20148_()), mine != null && mine.racers.get(player.m_20148_()).ready);
    if (DroneNetwork.canSend(player, RacePackets.Menu.TYPE)) DroneNetwork.send(player, packet);
    else tell(player, courses + "\n" + lobbies + "\n" + status);
  }

  private static void updateRaceChunks(MinecraftServer server) { DroneSessions.refreshRaceChunks(); }

  /**
   * Lobbies are walked over a copy because expired ones are removed inside the loop. The
   * COUNTDOWN, RACING and RESULTS blocks run in sequence, so a lobby can pass through several
   * phases in one tick.
   */
  public static void tick(MinecraftServer server) {
    clock++;
    for (Lobby lobby : List.copyOf(LOBBIES.values())) {
      if (lobby.phase.equals("COUNTDOWN")) {
        // Each countdown tick re-checks every racer: online, still flying the pinned drone, in the
        // course dimension and inside the start gate. Racers that pass are held with hover until
        // one fails.
        boolean valid = true;
        for (Racer racer : lobby.racers.values()) {
          ServerPlayer online = server.m_6846_().m_11259_(racer.player);
          DroneEntity drone = online == null ? null : DroneSessions.racingDrone(online);
          if (drone == null || !drone.m_20148_().equals(racer.drone)
            || !lobby.course.dimension().equals(drone.m_9236_().m_46472_().m_135782_().toString())
            || !lobby.course.start().contains(drone.m_20185_(), drone.m_20186_(), drone.m_20189_())) {
            valid = false;
            break;
          }
          drone.hover();
        }
        // A failed check cancels back to WAITING with ready flags kept, so the host can try again.
        // Otherwise each whole second is announced: with 60 ticks left, 60 % 20 is 0 and 3 is
        // broadcast.
        if (!valid) { lobby.phase = "WAITING"; broadcast(server, lobby, "Start cancelled: every racer must keep controlling their starting drone inside the start gate."); }
        else if (clock >= lobby.start) {
          // Each racer's progress starts from the drone's position at GO; the validity loop above
          // confirmed every drone on this same tick.
          lobby.phase = "RACING";
          for (Racer racer : lobby.racers.values()) {
            DroneEntity drone = DroneSessions.racingDrone(server.m_6846_().m_11259_(racer.player));
            racer.progress = new RaceProgress(lobby.course, clock, drone.m_20185_(), drone.m_20186_(), drone.m_20189_());
          }
          broadcast(server, lobby, "GO!");
        } else if ((lobby.start - clock) % 20 == 0) broadcast(server, lobby, Long.toString((lobby.start - clock) / 20));
      }
      // Finished racers are skipped. For the rest, the first matching reason wins, in this order:
      // disconnected, no racing drone (reason from DroneSessions), a different drone, a dimension
      // change, or more than TIME_LIMIT ticks since GO. A reason disqualifies the racer at this
      // tick; otherwise the drone's position advances progress, and a newly passed checkpoint is
      // announced.
      if (lobby.phase.equals("RACING")) {
        for (Racer racer : lobby.racers.values()) {
          if (racer.progress.done()) continue;
          ServerPlayer player = server.m_6846_().m_11259_(racer.player);
          DroneEntity drone = player == null ? null : DroneSessions.racingDrone(player);
          String loss = player == null ? "Pilot disconnected."
            : drone == null ? DroneSessions.raceControlLoss(player)
            : !drone.m_20148_().equals(racer.drone) ? "Pilot switched drones."
            : !lobby.course.dimension().equals(drone.m_9236_().m_46472_().m_135782_().toString()) ? "Drone changed dimensions."
            : clock - lobby.start > TIME_LIMIT ? "Ten-minute race time limit reached." : null;
          if (loss != null) { racer.dnfReason = loss; racer.progress.disqualify(clock); }
          else {
            int old = racer.progress.checkpoints();
            racer.progress.advance(clock, drone.m_20185_(), drone.m_20186_(), drone.m_20189_());
            if (racer.progress.checkpoints() > old) tell(player, "Checkpoint " + racer.progress.checkpoints() + " / " + lobby.course.checkpoints().size());
          }
          // A racer who finishes or gets a DNF has the drone sent back with a height 12 above the
          // highest gate. Checkpoints at y 70 and 85, start at 64 and finish at 72 give 85 + 12 =
          // 97; with no checkpoints, the checkpoint maximum falls back to the start height.
          if (racer.progress.done()) {
            double bottom = Math.max(lobby.course.checkpoints().stream().mapToDouble(RaceCourse.Gate::y).max().orElse(lobby.course.start().y()), Math.max(lobby.course.start().y(), lobby.course.finish().y())) + 12.0;
            DroneSessions.returnAfterRace(player, racer.drone, bottom);
            if (racer.progress.dnf()) {
              // advance can end the race as a DNF without a reason being set here, so a generic
              // one is filled in.
              if (racer.dnfReason == null) racer.dnfReason = "Invalid drone position or unexpected position jump.";
              broadcast(server, lobby, racer.name + " \u2014 DNF: " + racer.dnfReason);
              LoggerFactory.getLogger("warfare").info("Race {}: {} DNF: {}", lobby.id, racer.name, racer.dnfReason);
            } else {
              // Places count from 1 in finishing order within each race; DNFs take no place.
              racer.place = ++lobby.finishers;
              broadcast(server, lobby, "#" + racer.place + " " + racer.name + " \u2014 " + RaceProgress.time(racer.progress.elapsed(clock)));
            }
          }
        }
        // Once every racer is done, the lobby shows results and its expiry timer runs from ended.
        if (lobby.racers.values().stream().allMatch(racer -> racer.progress.done())) {
          lobby.phase = "RESULTS"; lobby.ended = clock; broadcast(server, lobby, "Race complete. Host can /dronerace reset for a rematch. Lobby expires in 5 minutes.");
        }
      }
      // The lobby expires once more than 6000 ticks (announced as 5 minutes) have passed, and
      // online members get a blank status. Until then, every 5 ticks each online member gets a
      // status packet, and every 10 ticks particles at their next gate.
      if (lobby.phase.equals("RESULTS") && clock - lobby.ended > 6_000) {
        for (UUID id : lobby.racers.keySet()) {
          ServerPlayer player = server.m_6846_().m_11259_(id);
          if (player != null) { blank(player); tell(player, "Lobby expired."); }
        }
        LOBBIES.remove(lobby.id);
      } else if (clock % 5 == 0) {
        for (Racer racer : lobby.racers.values()) {
          ServerPlayer online = server.m_6846_().m_11259_(racer.player); if (online == null) continue;
          RaceProgress progress = racer.progress; String phase = lobby.phase;
          if (progress != null && progress.done()) phase = progress.dnf() ? "DNF" : "FINISHED";
          // The next gate is the start before GO, none once the racer is done, and otherwise
          // whatever progress reports. value is the ticks left during the countdown and the
          // elapsed race ticks afterwards.
          RaceCourse.Gate next = progress == null ? lobby.course.start() : progress.done() ? null : progress.nextGate();
          long value = lobby.phase.equals("COUNTDOWN") ? Math.max(0, lobby.start - clock) : progress == null ? 0 : progress.elapsed(clock);
          sendStatus(online, new RacePackets.Status(lobby.id, phase, value, progress == null ? 0 : progress.checkpoints(), lobby.course.checkpoints().size(), racer.place, next != null, next == null ? 0 : next.x(), next == null ? 0 : next.y(), next == null ? 0 : next.z()));
          // Colour marks the gate kind: the start colour before GO, the finish colour once passed
          // checkpoints equal the course's count, and the checkpoint colour otherwise.
          if (clock % 10 == 0 && next != null) particles(online, lobby.course.dimension(), next, progress == null ? 0x56E891 : progress.checkpoints() == lobby.course.checkpoints().size() ? 0xFFCE54 : 0x65CFFF);
        }
      }
    }
    // Runs every tick, so chunk loading follows lobbies that changed or expired during this pass.
    updateRaceChunks(server);
    // Every 10 ticks, gate outlines are drawn for open editors. Editors whose player is offline or
    // fails m_20310_(2) are closed, players in a lobby are skipped, and editors of deleted courses
    // draw nothing.
    if (clock % 10 == 0) {
      for (Map.Entry<UUID, String> entry : List.copyOf(EDITORS.entrySet())) {
        ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
        if (player == null || !player.m_20310_(2)) { EDITORS.remove(entry.getKey()); continue; }
        if (membership(player.m_20148_()) != null) continue;
        RaceCourse course = store == null ? null : store.get(entry.getValue()); if (course == null) continue;
        particles(player, course.dimension(), course.start(), 0x56E891);
        Vec3 position = player.m_20182_();
        // Only the twelve checkpoints nearest to the editor are drawn
        course.checkpoints().stream().sorted(Comparator.comparingDouble(g -> g.distanceSquared(position.f_82479_, position.f_82480_, position.f_82481_))).limit(12)
          .forEach(g -> particles(player, course.dimension(), g, 0x65CFFF));
        particles(player, course.dimension(), course.finish(), 0xFFCE54);
      }
    }
  }

  /**
   * Draws a gate as two rings of 24 dust points, one in the x-y plane and one in the z-y plane.
   * Nothing is drawn for an unplaced gate, for a gate in another dimension, or when the gate is
   * out of range. Range is measured from the drone being flown, or from the player when there is
   * none.
   */
  private static void particles(ServerPlayer player, String dimension, RaceCourse.Gate gate, int color) {
    if (gate == null || !dimension.equals(player.m_284548_().m_46472_().m_135782_().toString())) return;
    DroneEntity drone = DroneSessions.racingDrone(player);
    Vec3 position = drone == null ? player.m_20182_() : drone.m_20182_();
    // Skip gates more than 96 blocks away
    if (gate.distanceSquared(position.f_82479_, position.f_82480_, position.f_82481_) > 9216.0) return;
    // The colour int is split into bits 16-23, 8-15 and 0-7 as red, green and blue, each scaled to
    // 0-1; 1.1 is the dust size.
    DustParticleOptions dust = new DustParticleOptions(new Vector3f((color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f), 1.1f);
    for (int i = 0; i < 24; i++) {
      // Each step is π/12, so i from 0 to 23 covers a full turn. At i = 6 the angle is π/2, giving
      // a = radius and b = 0, the top point of both rings.
      double angle = i * Math.PI / 12; double a = Math.sin(angle) * gate.radius(), b = Math.cos(angle) * gate.radius();
      player.m_284548_().m_8624_(player, dust, true, gate.x()+b, gate.y()+a, gate.z(), 1, 0,0,0,0);
      player.m_284548_().m_8624_(player, dust, true, gate.x(), gate.y()+a, gate.z()+b, 1, 0,0,0,0);
    }
  }

}
