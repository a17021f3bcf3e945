package dev.warfare;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("warfare")
public final class Warfare {
    public Database db;
    private MinecraftServer server;
    private final Bots bots = new Bots(this);
    private final VehicleSpawns vehicles = new VehicleSpawns();
    public final Mortars mortars = new Mortars();
    private final LiveWorldCycle worldCycle = new LiveWorldCycle(this);
    private boolean backupQueued;
    private boolean backupSaving;
    private boolean matchPrepared;
    private Battlefields battlefields;
    private MapBallot mapBallot;
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Index 0 holds the russia spawn and index 1 the ukraine spawn. Either can stay null until an
     * admin sets it.
     */
    private final Vec3[] spawns = new Vec3[2];
    /**
     * The length of the next match in minutes, kept between 1 and 1440 by the duration command.
     */
    private int matchMinutes = 60;
    private DiscordBot discord;
    /**
     * 0 means no match is running; the spawn and zone commands check this before they edit the
     * live arena.
     */
    private long endTime;

    /**
     * Discord linking can be absent (discord null); the player then gets a failure result instead
     * of an exception.
     */
    private int discordCommand(ServerPlayer sender, String action) {
        DiscordLinkResult result = discord == null
                ? DiscordLinkResult.failure("Discord linking is unavailable.")
                : discord.linkCommand(sender.m_20148_(), action);
        // The copy is tried only when there is a code, and && short-circuits, so
        // Network.copyDiscordCode is never called for a result without one. Its outcome decides
        // which server message, if any, is sent to the sender.
        result.serverMessage(result.hasCode() && Network.copyDiscordCode(sender, result)).ifPresent(sender::m_213846_);
        // Brigadier reads 0 as command failure, so an error result reports failure even when a
        // message was sent.
        return result.error() ? 0 : 1;
    }

    private void commands(RegisterCommandsEvent event) {
        var command = Commands.m_82127_("warfare")
                .then(BotVehicleCrew.commands())
                .executes(c -> { Network.sync(c.getSource().m_81375_(), true); return 1; })
                .then(Commands.m_82127_("vote")
                        .executes(c -> { c.getSource().m_288197_(() -> Messages.warning(mapBallot == null
                                ? "Map voting is closed."
                                : "Vote with /warfare vote <map_id>. Options: " + String.join(", ", mapBallot.options())), false); return 1; })
                        .then(Commands.m_82129_("map", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(mapBallot == null
                                        ? java.util.List.of()
                                        : mapBallot.options(), b))
                                .executes(c -> { vote(c.getSource().m_81375_(), StringArgumentType.getString(c, "map")); return 1; })))
                .then(Commands.m_82127_("discord")
                        .executes(c -> discordCommand(c.getSource().m_81375_(), "status"))
                        .then(Commands.m_82127_("link")
                                .executes(c -> discordCommand(c.getSource().m_81375_(), "link")))
                        .then(Commands.m_82127_("unlink")
                                .executes(c -> discordCommand(c.getSource().m_81375_(), "unlink")))
                        .then(Commands.m_82127_("status")
                                .executes(c -> discordCommand(c.getSource().m_81375_(), "status"))))
                .then(Commands.m_82127_("play")
                        .executes(c -> { play(c.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("layout")
                        .then(Commands.m_82127_("save")
                                .executes(c -> {
                                    var player = c.getSource().m_81375_();
                                    saveInventoryLayout(player, db.profile(player.m_20148_()).selected());
                                    return 1;
                                }))
                        .then(Commands.m_82127_("reset")
                                .executes(c -> {
                                    var player = c.getSource().m_81375_();
                                    resetInventoryLayout(player, db.profile(player.m_20148_()).selected());
                                    return 1;
                                })))
                .then(Commands.m_82127_("chat")
                        .executes(c -> chatCommand(c.getSource().m_81375_(), "toggle"))
                        .then(Commands.m_82127_("global")
                                .executes(c -> chatCommand(c.getSource().m_81375_(), "global")))
                        .then(Commands.m_82127_("team")
                                .executes(c -> chatCommand(c.getSource().m_81375_(), "team"))))
                .then(Commands.m_82127_("leave")
                        .executes(c -> { leave(c.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("party")
                        .then(Commands.m_82127_("invite")
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .executes(c -> party(c.getSource().m_81375_(), "invite", StringArgumentType.getString(c, "player")))))
                        .then(Commands.m_82127_("accept")
                                .executes(c -> party(c.getSource().m_81375_(), "accept", "")))
                        .then(Commands.m_82127_("leave")
                                .executes(c -> party(c.getSource().m_81375_(), "leave", ""))))
                .then(Commands.m_82127_("admin")
                        .requires(s -> s.m_6761_(2))
                        .executes(c -> { requestAdmin(c.getSource().m_81375_(), new Network.AdminRequest(0, 0, "")); return 1; })
                        .then(Commands.m_82127_("menu")
                                .executes(c -> { requestAdmin(c.getSource().m_81375_(), new Network.AdminRequest(0, 0, "")); return 1; }))
                        .then(vehicles.commands())
                        .then(mortars.commands())
                        .then(Commands.m_82127_("spawn")
                                .then(Commands.m_82129_("team", StringArgumentType.word())
                                        .suggests((c, b) -> { b.suggest("russia"); b.suggest("ukraine"); return b.buildFuture(); })
                                        .executes(c -> {
                                            var p = c.getSource().m_81375_();
                                            String t = StringArgumentType.getString(c, "team");
                                            // Only the two literal team ids are accepted; the
                                            // suggestions are hints, so any other word returns 0
                                            // with no message.
                                            if (!t.equals("russia") && !t.equals("ukraine")) return 0;
                                            // While the player is in the map editor, the position
                                            // goes to the editor arena as a "spawn-save" edit
                                            // instead of the live spawns.
                                            if (editing(p)) {
                                                var payload = new JsonObject();
                                                payload.addProperty("operation", "spawn-save");
                                                // Team ids map to slots by position: "russia" is
                                                // index 0 and "ukraine" is index 1, the same order
                                                // the spawns array and teamName use.
                                                payload.addProperty("team", t.equals("russia") ? 0 : 1);
                                                payload.addProperty("x", p.m_20185_());
                                                payload.addProperty("y", p.m_20186_());
                                                payload.addProperty("z", p.m_20189_());
                                                editorArenaEdit(payload, p);
                                                return 1;
                                            }
                                            // Outside the editor a spawn is only stored when no
                                            // match is running (endTime 0), the world cycle is
                                            // idle and the player stands in the world returned by
                                            // m_129783_; otherwise the command returns 0 and
                                            // nothing changes.
                                            if (endTime == 0L && !worldCycle.busy() && p.m_9236_() == server.m_129783_()) {
                                                // Storing the Vec3 replaces the previous spawn for
                                                // that team; Arena.save then writes the whole arena,
                                                // spawns and zones together.
                                                spawns[t.equals("russia") ? 0 : 1] = p.m_20182_();
                                                Arena.save(this, server);
                                                return 1;
                                            }
                                            return 0;
                                        })))
                        .then(Commands.m_82127_("zone")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> {
                                            var p = c.getSource().m_81375_();
                                            // Editor sessions send the zone as a "zone-save" edit,
                                            // and the live-world name and count limits below are
                                            // skipped.
                                            if (editing(p)) {
                                                var payload = new JsonObject();
                                                payload.addProperty("operation", "zone-save");
                                                payload.addProperty("name", StringArgumentType.getString(c, "name"));
                                                payload.addProperty("x", p.m_20185_());
                                                payload.addProperty("y", p.m_20186_());
                                                payload.addProperty("z", p.m_20189_());
                                                editorArenaEdit(payload, p);
                                                return 1;
                                            }
                                            // The same guard as the spawn command: zones can only
                                            // be placed while no match runs, the world cycle is
                                            // idle, and the player is in the world returned by
                                            // m_129783_.
                                            if (endTime == 0L && !worldCycle.busy() && p.m_9236_() == server.m_129783_()) {
                                                String name = StringArgumentType.getString(c, "name");
                                                // The zone cap only blocks new names; existing zones may still be moved.
                                                if (name.length() > 64 || zones.size() >= 64 && zones.stream().noneMatch(z -> z.name.equals(name)))
                                                    return 0;
                                                // Removing before adding keeps zone names unique, so
                                                // a repeated name moves the zone instead of adding a
                                                // second entry. The replacement starts fresh with
                                                // default radius, scoring and ownership.
                                                zones.removeIf(z -> z.name.equals(name));
                                                zones.add(new Zone(name, p.m_20182_()));
                                                Arena.save(this, server);
                                                return 1;
                                            }
                                            return 0;
                                        })))
                .then(Commands.m_82127_("testbots")
                        .executes(c -> testBots(c.getSource(), 15))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(15, 120))
                                .executes(c -> testBots(c.getSource(), IntegerArgumentType.getInteger(c, "seconds")))))
                .then(Commands.m_82127_("validaterouting")
                        .executes(c -> {
                            // The diagnostics report failure through IllegalStateException. Its
                            // message is sent as a command error and the result is 0.
                            try {
                                BotNavigationDiagnostics.validate(server.m_129783_());
                                c.getSource().m_288197_(() -> Messages.info("Soldier routed around a corner, across offset and long railed/waterlogged slab bridges, and resumed from a raised midpoint."), false);
                                return 1;
                            } catch (IllegalStateException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("validateclearance")
                        .executes(c -> {
                            try {
                                SoldierClearanceDiagnostics.validate(server.m_129783_());
                                c.getSource().m_288197_(() -> Messages.info("Soldier successfully routed through a two-block-high corridor."), false);
                                return 1;
                            } catch (IllegalStateException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("botstatus")
                        .executes(c -> {
                            c.getSource().m_288197_(() -> Messages.info(bots.diagnostics()), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("validatehitboxes")
                        .executes(c -> {
                            try {
                                // The list is copied so that deployed human players can be added
                                // to it without changing the collection that bots.living()
                                // returns.
                                var players = new ArrayList<>(bots.living());
                                server.m_6846_().m_11314_().stream()
                                        .filter(this::deployed).forEach(players::add);
                                int checks = HitboxDiagnostics.validate(players);
                                c.getSource().m_288197_(() -> Messages.success(
                                        "Validated " + checks + " live TacZ chest/head intersections at 8, 128 and 384 blocks."), false);
                                return 1;
                            } catch (IllegalStateException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("validategear")
                        .executes(c -> {
                            try {
                                int checks = Gear.validateCatalog();
                                c.getSource().m_288197_(() -> Messages.success(
                                        "Validated " + checks + " weapon/attachment combinations."), false);
                                return 1;
                            } catch (IllegalStateException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("bots")
                        .executes(c -> {
                            c.getSource().m_288197_(() -> Messages.info("Bot limits: " + teamName(0) + " " + bots.count(0)
                                    + ", " + teamName(1) + " " + bots.count(1)), false);
                            return 1;
                        })
                        .then(Commands.m_82129_("per_team", IntegerArgumentType.integer(0, 64))
                                .executes(c -> botCommand(c.getSource(), -1, IntegerArgumentType.getInteger(c, "per_team"))))
                        .then(Commands.m_82127_("russia")
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(0, 64))
                                        .executes(c -> botCommand(c.getSource(), 0, IntegerArgumentType.getInteger(c, "count")))))
                        .then(Commands.m_82127_("ukraine")
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(0, 64))
                                        .executes(c -> botCommand(c.getSource(), 1, IntegerArgumentType.getInteger(c, "count"))))))
                .then(Commands.m_82127_("restart")
                        .executes(c -> {
                            // restartMatch reports refusal through IllegalArgumentException. Its
                            // message goes to the sender, and the success line is broadcast to
                            // operators (the true argument).
                            try {
                                restartMatch();
                                c.getSource().m_288197_(() -> Messages.info("Match restart queued; restoring saved battlefield."), true);
                                return 1;
                            } catch (IllegalArgumentException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("duration")
                        .executes(c -> {
                            c.getSource().m_288197_(() -> Messages.info("Next match duration: " + matchMinutes + " minutes"), false);
                            // The command result is the current duration in minutes, so other
                            // commands can read it through Brigadier's result value.
                            return matchMinutes;
                        })
                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 24 * 60))
                                .executes(c -> {
                                    // The new length takes effect only from the next match;
                                    // endTime for a match already running is not changed.
                                    setMatchMinutes(IntegerArgumentType.getInteger(c, "minutes"));
                                    c.getSource().m_288197_(() -> Messages.success("Match duration saved: "
                                            + matchMinutes + " minutes; applies to the next match."), true);
                                    return 1;
                                })))
                .then(Commands.m_82127_("maps")
                        .executes(c -> {
                            c.getSource().m_288197_(() -> Messages.info("Current map: " + battlefields.active
                                    + "; voting " + battlefields.voting + "; maps: "
                                    + String.join(", ", battlefields.maps.keySet())), false);
                            return 1;
                        })
                        .then(Commands.m_82127_("teams")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("team0", StringArgumentType.string())
                                                .then(Commands.m_82129_("team1", StringArgumentType.greedyString())
                                                        .executes(c -> {
                                                            var payload = new com.google.gson.JsonObject();
                                                            payload.addProperty("operation", "map-team-names");
                                                            payload.addProperty("id", StringArgumentType.getString(c, "id"));
                                                            payload.addProperty("team0", StringArgumentType.getString(c, "team0"));
                                                            payload.addProperty("team1", StringArgumentType.getString(c, "team1"));
                                                            try {
                                                                mapEdit(payload, c.getSource().m_230896_());
                                                                c.getSource().m_288197_(() -> Messages.success("Map team names saved"), false);
                                                                return 1;
                                                            } catch (Exception ex) {
                                                                c.getSource().m_81352_(Messages.warning(ex.getMessage()));
                                                                return 0;
                                                            }
                                                        })))))
                        .then(Commands.m_82127_("teamshort")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("short0", StringArgumentType.word())
                                                .then(Commands.m_82129_("short1", StringArgumentType.word())
                                                        .executes(c -> {
                                                            // Setting short names resends the current full team
                                                            // names, because the "map-team-names" operation
                                                            // carries both pairs together.
                                                            var id = StringArgumentType.getString(c, "id");
                                                            try {
                                                                // teamNames(id) runs inside the try, so an unknown
                                                                // map id comes back to the sender as a warning
                                                                // instead of escaping the command.
                                                                var current = battlefields.teamNames(id);
                                                                var payload = new com.google.gson.JsonObject();
                                                                payload.addProperty("operation", "map-team-names");
                                                                payload.addProperty("id", id);
                                                                payload.addProperty("team0", current.team0());
                                                                payload.addProperty("team1", current.team1());
                                                                payload.addProperty("short0", StringArgumentType.getString(c, "short0"));
                                                                payload.addProperty("short1", StringArgumentType.getString(c, "short1"));
                                                                mapEdit(payload, c.getSource().m_230896_());
                                                                c.getSource().m_288197_(() -> Messages.success("Map short team names saved"), false);
                                                                return 1;
                                                            } catch (Exception ex) {
                                                                c.getSource().m_81352_(Messages.warning(ex.getMessage()));
                                                                return 0;
                                                            }
                                                        })))))
                        .then(Commands.m_82127_("create")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(c -> editorCommand(c.getSource(), "map-create",
                                                        StringArgumentType.getString(c, "id"),
                                                        StringArgumentType.getString(c, "name"))))))
                        .then(Commands.m_82127_("edit")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(c -> editorCommand(c.getSource(), "map-load",
                                                StringArgumentType.getString(c, "id"), null))))
                        .then(Commands.m_82127_("exit")
                                .executes(c -> editorCommand(c.getSource(), "map-edit-exit", "default", null)))
                        .then(Commands.m_82127_("saveeditor")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(c -> editorCommand(c.getSource(), "map-editor-save",
                                                StringArgumentType.getString(c, "id"), null))))
                        .then(Commands.m_82127_("load")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(c -> mapCommand(c.getSource(), "map-load", StringArgumentType.getString(c, "id"), null))))
                        .then(Commands.m_82127_("save")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(c -> mapCommand(c.getSource(), "map-save",
                                                        StringArgumentType.getString(c, "id"),
                                                        StringArgumentType.getString(c, "name"))))))
                        .then(Commands.m_82127_("voting")
                                .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                        .executes(c -> {
                                            // This builds a full "map-settings" payload from the
                                            // active map's stored id, name and enabled flag,
                                            // changing only voting. If battlefields.active has no
                                            // entry in maps, active is null and the exception is
                                            // thrown before the try block.
                                            var active = battlefields.maps.get(battlefields.active);
                                            var payload = new com.google.gson.JsonObject();
                                            payload.addProperty("operation", "map-settings");
                                            payload.addProperty("id", active.id());
                                            payload.addProperty("name", active.name());
                                            payload.addProperty("enabled", active.enabled());
                                            payload.addProperty("voting", BoolArgumentType.getBool(c, "enabled"));
                                            try {
                                                mapEdit(payload);
                                                c.getSource().m_288197_(() -> Messages.success("Map voting settings saved"), true);
                                                return 1;
                                            } catch (Exception ex) {
                                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                                return 0;
                                            }
                                        }))))
                .then(Commands.m_82127_("savebackup")
                        .executes(c -> {
                            try {
                                queueBackup(c.getSource());
                                c.getSource().m_288197_(() -> Messages.info("Regeneration backup queued. Completion will be reported."), false);
                                return 1;
                            } catch (IllegalArgumentException ex) {
                                c.getSource().m_81352_(Messages.error(ex.getMessage()));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("reloadworld")
                        .executes(c -> {
                            // The world cannot be reloaded while a map ballot is open or a backup
                            // is queued or saving, since the cycle would run underneath them.
                            if (mapBallot != null || backupQueued || backupSaving) {
                                c.getSource().m_81352_(Messages.error("Wait for the regeneration backup to finish"));
                                return 0;
                            }
                            // A running match is finished before the world cycle starts, and
                            // matchPrepared is cleared so the next match gets set up again after
                            // reload.
                            if (active()) finish(true, false);
                            matchPrepared = false;
                            worldCycle.begin();
                            return 1;
                        }))
                .then(Commands.m_82127_("end")
                        .executes(c -> { finish(); return 1; })));
        event.getDispatcher().register(command);
        // The lobby command is registered as its own root, outside /warfare, so it is not limited
        // by the admin requirement.
        event.getDispatcher().register(LobbyCommand.command(this::returnToLobby));
    }

    /**
     * This is a capture point. The defaults are a 12-block radius, counts toward score, and owner
     * -1 meaning no team holds it. The russia and ukraine fields are per-team counters, and
     * progress tracks the capture.
     */
    static final class Zone {
        String name;
        Vec3 pos;
        double radius = 12;
        boolean scores = true;
        int progress;
        int owner = -1;
        int russia;
        int ukraine;

        Zone(String name, Vec3 pos) {
            this.name = name;
            this.pos = pos;
        }
    }

}
