/*
 * Drives DiscordGameSync against an in-memory guild whose role routes list and create roles and
 * whose member routes record each change as a string. Each test links Discord user 456 to a random
 * player and writes a layout file that maps Lobby and the two squad rooms to channel ids. It then
 * feeds team numbers, deployment flags and voice snapshots, and calls tick with rising millisecond
 * times. Assertions check the logged member changes in order and the cleanup state text. The
 * cleaned set and the temporary directory carry state from one sync object to a second one built
 * on the same guild.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Discord status roles and squad voice moves, ticked by the bot against a guild kept in memory. */
class DiscordSyncTest {
    /**
     * This guild id keys both the link store and the layout file name discord-layout-123.json.
     */
    private static final String GUILD = "123";
    @TempDir Path root;
    private final UUID player = UUID.randomUUID();

    /** Answers the role and member routes DiscordGameSync uses; member role changes and moves are logged. */
    private static final class Guild implements DiscordLayout.Api {
        final JsonArray roles = JsonParser.parseString("[{\"id\":\"900\",\"name\":\"@everyone\",\"permissions\":\"0\"}]").getAsJsonArray();
        /**
         * Entries look like "PUT 456/roles/1001" for role changes and "PATCH 456 U" for voice
         * moves.
         */
        final List<String> changes = new ArrayList<>();
        /**
         * When nonzero, every member route throws a DiscordRest.Failure with this status; role
         * routes are checked first and keep working.
         */
        int refuse;

        @Override
        public JsonElement call(String method, String path, JsonElement body) throws Exception {
            // A deep copy is returned so the caller cannot change the stored roles.
            if (path.endsWith("/roles") && method.equals("GET")) return roles.deepCopy();
            // Any non-GET on /roles counts as a creation, and the id is taken from the size before
            // the add.
            if (path.endsWith("/roles")) {
                var role = body.deepCopy().getAsJsonObject();
                role.addProperty("id", Integer.toString(1000 + roles.size()));
                roles.add(role);
                return role;
            }
            // A refused call throws before logging, so the changes list holds only calls that went
            // through.
            if (refuse != 0) throw new DiscordRest.Failure(refuse);
            // Keeps everything after the 9 characters of "/members/", so
            // ".../members/456/roles/1001" yields "456/roles/1001".
            String member = path.substring(path.indexOf("/members/") + 9);
            // Only voice moves send a body, and its channel_id is appended; role PUT and DELETE
            // calls log without one.
            changes.add(method + " " + member + (body == null ? "" : " " + body.getAsJsonObject().get("channel_id").getAsString()));
            return JsonNull.INSTANCE;
        }

        /**
         * Linear scan by exact name; returns null when no role has that name.
         */
        String role(String name) {
            for (var role : roles) if (role.getAsJsonObject().get("name").getAsString().equals(name)) return role.getAsJsonObject().get("id").getAsString();
            return null;
        }
    }

    private DiscordGameSync sync(Guild guild, Set<String> cleaned) throws Exception {
        var links = new DiscordLinks(root, GUILD);
        // Issuing at time 0 and redeeming at 1 ms keeps the code well inside its lifetime, so 456
        // is linked before the sync is built.
        links.redeem("456", links.issue(player, 0), 1);
        Files.writeString(root.resolve("discord-layout-" + GUILD + ".json"),
                "{\"Lobby\":\"L\",\"Russia Squad\":\"R\",\"Ukraine Squad\":\"U\"}");
        return new DiscordGameSync(guild, links, GUILD, root, cleaned);
    }

    @Test
    void deployedLinkedPlayerGetsTheTeamRoleAndIsMovedToTheTeamRoomOnce() throws Exception {
        var guild = new Guild();
        var sync = sync(guild, new HashSet<>());
        // The snapshot places 456 in the Lobby channel L, so the first tick logs no move.
        sync.voiceSnapshot(JsonParser.parseString("[{\"user_id\":\"456\",\"channel_id\":\"L\"}]").getAsJsonArray());
        // Team -1 with deployment off yields only the Lobby role on the next tick.
        sync.players(Map.of(player, -1), false);
        sync.tick(0);
        assertEquals("complete", sync.cleanupState());
        String lobby = guild.role("Lobby"), team = guild.role(TeamNames.DEFAULT.name(1));
        // The team role exists after the first tick even though nobody holds it yet.
        assertNotNull(team);
        assertEquals(List.of("PUT 456/roles/" + lobby), guild.changes);

        guild.changes.clear();
        sync.players(Map.of(player, 1), true);
        sync.tick(1_000);
        // The second tick adds nothing, which is what "moved once" checks.
        sync.tick(2_000);
        // Order matters: the Lobby role is dropped before the team role is added, and the move to
        // U (the Ukraine Squad room for team 1) comes last.
        assertEquals(List.of("DELETE 456/roles/" + lobby, "PUT 456/roles/" + team, "PATCH 456 U"), guild.changes);

        // Match end: back to the Lobby role and the Lobby room.
        guild.changes.clear();
        sync.ended();
        sync.players(Map.of(player, 1), false);
        sync.tick(3_000);
        assertEquals(List.of("DELETE 456/roles/" + team, "PUT 456/roles/" + lobby, "PATCH 456 L"), guild.changes);
    }

    @Test
    void rolesLeftByAnEarlierRunAreRemovedFirstAndARefusalIsReportedAsBlocked() throws Exception {
        var guild = new Guild();
        var first = sync(guild, new HashSet<>());
        // With no voice snapshot, no move is logged, so one tick gives exactly one role PUT.
        first.players(Map.of(player, 0), true);
        first.tick(0);
        assertEquals(1, guild.changes.size());

        // Restart: the new run's cleanup meets a bot that lost Manage Roles.
        guild.refuse = 403;
        var cleaned = new HashSet<String>();
        // A new DiscordLinks on the same root and a fresh cleaned set stand for a restarted run.
        var next = new DiscordGameSync(guild, new DiscordLinks(root, GUILD), GUILD, root, cleaned);
        assertEquals("pending", next.cleanupState());
        // The 403 from the member route reaches the caller of tick unchanged.
        var failure = assertThrows(DiscordRest.Failure.class, () -> next.tick(60_000));
        assertEquals(403, failure.status);
        assertTrue(next.cleanupState().startsWith("blocked"), next.cleanupState());
        assertFalse(next.startupComplete());

        guild.refuse = 0;
        next.tick(120_000);
        assertEquals("complete", next.cleanupState());
        // Index 0 is the first run's PUT, because changes was never cleared and the refused DELETE
        // threw before logging.
        assertEquals("DELETE 456/roles/" + guild.role(TeamNames.DEFAULT.name(0)), guild.changes.get(1));
        // The guild id is added to the cleaned set only once cleanup reaches complete.
        assertEquals(Set.of(GUILD), cleaned);
    }
}
