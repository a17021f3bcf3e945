/*
 * Runs DiscordLayout against an in-memory guild that serves channel, role, message and pin routes
 * and logs every call with numeric ids replaced by #. The first test builds the community twice on
 * the same directory. The first pass must reuse a matching category and channel and post every
 * panel. The second pass must create no channels and repost only a deleted panel. Other tests
 * check member welcomes through a stub that accepts only posts to the welcome channel, and check
 * that DiscordLinkResult keeps a link code out of chat and toString.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordTest {
    /**
     * Guild id 123 makes the layout read and write discord-layout-123.json in the temporary
     * directory.
     */
    private static final DiscordSettings SETTINGS =
            new DiscordSettings(true, "token", "123", true, true, "https://example.com/warfare.jar", "play.example.com");
    @TempDir Path root;

    /** One guild kept in memory, answering the REST routes the layout uses; the bot is user 1. */
    private static final class Guild implements DiscordLayout.Api {
        /**
         * Numeric segments become "/#", so counts such as "POST /channels/#/messages" do not
         * depend on generated ids.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Both maps are keyed by id, and insertion order is kept so GET listings and named() see
         * channels in creation order.
         */
        final Map<String, JsonObject> channels = new LinkedHashMap<>(), messages = new LinkedHashMap<>();
        /**
         * One counter serves channels and messages alike, starting above the prepopulated ids 500
         * to 502.
         */
        int next = 1000;

        JsonObject named(String name) {
            // Returns the first channel with exactly this name, or throws NoSuchElementException
            // if there is none.
            return channels.values().stream().filter(channel -> channel.get("name").getAsString().equals(name)).findFirst().orElseThrow();
        }

        long count(String call) {
            return calls.stream().filter(call::equals).count();
        }

        /**
         * Copies the request body, gives it the next id and stores it, so later GETs see what was
         * posted.
         */
        JsonObject create(Map<String, JsonObject> into, JsonElement body) {
            var created = body.deepCopy().getAsJsonObject();
            created.addProperty("id", Integer.toString(next++));
            into.put(created.get("id").getAsString(), created);
            return created;
        }

        @Override
        public JsonElement call(String method, String path, JsonElement body) throws Exception {
            // The leading slash makes part[0] empty; "/channels/1001/messages/1005" splits into 5
            // parts, with the channel id at part[2] and the message id at part[4].
            String[] part = path.split("/");
            calls.add(method + " " + path.replaceAll("/[0-9]+", "/#"));
            // The bot's own user id is 1, which also appears as the author of every posted message
            // and in the channel overwrites.
            if (path.equals("/users/@me")) return JsonParser.parseString("{\"id\":\"1\"}");
            // A fixed role list answers every roles route; Owner is marked managed, and Admin
            // (901) and Developer (904) are the ids the overwrite assertions expect.
            if (path.endsWith("/roles")) return JsonParser.parseString("[{\"id\":\"900\",\"name\":\"@everyone\"},{\"id\":\"901\",\"name\":\"Admin\"},"
                    + "{\"id\":\"902\",\"name\":\"Playtester\"},{\"id\":\"903\",\"name\":\"Owner\",\"managed\":true},{\"id\":\"904\",\"name\":\"Developer\"}]");
            if (path.endsWith("/channels") && method.equals("GET")) {
                var list = new JsonArray();
                channels.values().forEach(channel -> list.add(channel.deepCopy()));
                return list;
            }
            // Any non-GET on a channels collection creates a channel from the body.
            if (path.endsWith("/channels")) return create(channels, body);
            // Three parts means "/channels/{id}", treated as an edit that merges the body's fields
            // into the stored channel.
            if (part.length == 3) {
                body.getAsJsonObject().entrySet().forEach(entry -> channels.get(part[2]).add(entry.getKey(), entry.getValue()));
                return channels.get(part[2]);
            }
            // Pin routes succeed without changing anything.
            if (path.contains("/pins/")) return JsonNull.INSTANCE;
            // A history request lists only messages whose channel_id matches part[2].
            if (path.endsWith("?limit=100")) {
                var list = new JsonArray();
                messages.values().stream().filter(message -> message.get("channel_id").getAsString().equals(part[2])).forEach(list::add);
                return list;
            }
            // Fetching a message id that is not stored answers 404, which is how a deleted panel
            // shows up to the layout.
            if (part.length == 5 && !messages.containsKey(part[4])) throw new DiscordRest.Failure(404);
            if (part.length == 5) return messages.get(part[4]);
            // Any other route is a message post; it records the channel from the path and author 1
            // so the message reads as the bot's.
            var message = create(messages, body);
            message.addProperty("channel_id", part[2]);
            message.add("author", JsonParser.parseString("{\"id\":\"1\"}"));
            return message;
        }
    }

    /**
     * Reads the first embed's footer text, which the test uses as a key to tell the panels apart.
     */
    private static String footer(JsonObject message) {
        return message.getAsJsonArray("embeds").get(0).getAsJsonObject().getAsJsonObject("footer").get("text").getAsString();
    }

    private static String description(JsonObject message) {
        return message.getAsJsonArray("embeds").get(0).getAsJsonObject().get("description").getAsString();
    }

    private static List<String> overwrites(JsonObject channel) {
        var ids = new ArrayList<String>();
        channel.getAsJsonArray("permission_overwrites").forEach(overwrite -> ids.add(overwrite.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    private static long everyone(JsonObject channel, String field) {
        return channel.getAsJsonArray("permission_overwrites").get(0).getAsJsonObject().get(field).getAsLong();
    }

    /**
     * A new DiscordLayout on each call keeps only what was saved under root, so a second call acts
     * like a restart.
     */
    private void setup(Guild guild) throws Exception {
        var layout = new DiscordLayout(guild, SETTINGS, root);
        layout.teamNames(new TeamNames("Red Army", "Blue Army", "RED", "BLU"));
        layout.setup("LIVE 3 players");
    }

    @Test
    void setupBuildsTheCommunityOnceAndReusesItAfterARestart() throws Exception {
        var guild = new Guild();
        // A type 4 category with the exact community name, holding a general channel, is present
        // before setup; the rules channel has no parent.
        guild.channels.put("500", JsonParser.parseString("{\"id\":\"500\",\"name\":\"💬 WARFARE • COMMUNITY\",\"type\":4}").getAsJsonObject());
        guild.channels.put("501", JsonParser.parseString("{\"id\":\"501\",\"name\":\"general\",\"type\":0,\"parent_id\":\"500\"}").getAsJsonObject());
        guild.channels.put("502", JsonParser.parseString("{\"id\":\"502\",\"name\":\"rules\",\"type\":0,\"parent_id\":null}").getAsJsonObject());
        setup(guild);

        // Worked count: 3 existing channels plus every group and channel, minus the 2 reused ones;
        // the stray rules channel stays and a new rules channel is created.
        assertEquals(3 + DiscordLayout.GROUPS.size() + DiscordLayout.CHANNELS.size() - 2, guild.channels.size(),
                "the community category and its general channel are reused, not the stray rules channel");
        assertEquals(2, guild.count("PATCH /channels/#"));
        // Type 2 is a voice channel in the Discord API, and its name comes from the team names
        // passed in setup.
        assertEquals(2, guild.named("Blue Army").get("type").getAsInt(), "squad voice rooms carry the team names");
        assertEquals(19, guild.messages.size(), "18 guide panels and the status panel");
        // Footers are unique per panel, so each one maps to a single message.
        var byFooter = new HashMap<String, JsonObject>();
        guild.messages.values().forEach(message -> byFooter.put(footer(message), message));
        assertEquals("LIVE 3 players", byFooter.get("Warfare • status").get("content").getAsString());
        assertTrue(description(byFooter.get("Warfare • downloads")).contains("[Download the current mod](https://example.com/warfare.jar)"));
        // 901 is Admin in the fixed role list, so the roles panel mentions it by role id.
        assertTrue(description(byFooter.get("Warfare • roles-and-alerts")).contains("<@&901> — Server administration"));
        assertFalse(description(byFooter.get("Warfare • roles-and-alerts")).contains("<@&903>"), "managed roles are not listed");

        var verification = guild.named("minecraft-verification");
        // Shift binds tighter than &, so each test checks one bit: bit 11 denied and bit 31
        // allowed for everyone.
        assertTrue((everyone(verification, "deny") & 1L << 11) != 0 && (everyone(verification, "allow") & 1L << 31) != 0,
                "slash commands only, no messages");
        // 1024 is 1L << 10 alone, so everyone is denied just that one bit here.
        assertEquals(1024, everyone(guild.named("staff-operations"), "deny"));
        // Overwrites follow the order guild id (everyone), bot user 1, Admin 901, Developer 904.
        assertEquals(List.of("123", "1", "901", "904"), overwrites(guild.named("staff-operations")));
        assertEquals(List.of("123", "1", "901"), overwrites(guild.named("announcements")), "developers do not post news");

        guild.calls.clear();
        // Deleting the rules panel makes its fetch answer 404 on the next setup.
        guild.messages.remove(byFooter.get("Warfare • rules").get("id").getAsString());
        setup(guild);
        assertEquals(0, guild.count("POST /guilds/#/channels"));
        assertEquals(1, guild.count("POST /channels/#/messages"), "only the deleted panel is posted again");
        // The saved layout holds one key per group and per channel plus the 19 message ids.
        assertEquals(DiscordLayout.GROUPS.size() + DiscordLayout.CHANNELS.size() + 19,
                JsonParser.parseString(Files.readString(root.resolve("discord-layout-123.json"))).getAsJsonObject().size());
    }

    @Test
    void newMembersAreWelcomedOncePerJoin() throws Exception {
        // A preset layout gives the welcome channel id 10 and general id 11, used in the greeting
        // text.
        Files.writeString(root.resolve("discord-layout-123.json"), "{\"welcome\":\"10\",\"general\":\"11\"}");
        var posted = new ArrayList<JsonObject>();
        // The stub fails the test on any call other than a post to channel 10.
        var layout = new DiscordLayout((method, path, body) -> {
            assertEquals("POST /channels/10/messages", method + " " + path);
            posted.add(body.getAsJsonObject());
            return JsonParser.parseString("{\"id\":\"7\"}");
        }, SETTINGS, root);
        // Six inputs: a real member, a bot, an id carrying extra text, a zero-padded id, an empty
        // object, and the first member joining again with a later joined_at.
        for (String member : new String[]{"{\"user\":{\"id\":\"42\"},\"joined_at\":\"2024-05-01\"}", "{\"user\":{\"id\":\"43\",\"bot\":true}}",
                "{\"user\":{\"id\":\"42> @everyone\"}}", "{\"user\":{\"id\":\"042\"}}", "{}", "{\"user\":{\"id\":\"42\"},\"joined_at\":\"2024-06-01\"}"})
            layout.welcome(JsonParser.parseString(member).getAsJsonObject());

        // Only the two joins of user 42 produce a post.
        assertEquals(2, posted.size(), "bots and malformed ids are not greeted");
        var message = posted.get(0);
        assertTrue(description(message).startsWith("<@42>, welcome to **Warfare**!\n\nStart in <#10> and say hello in <#11>."));
        // The nonce is derived from guild id, user id and joined_at, so a repeated event for the
        // same join gets the same nonce.
        assertEquals(DiscordLayout.nonce("123:42:2024-05-01"), message.get("nonce").getAsString());
        assertTrue(message.get("enforce_nonce").getAsBoolean());
        assertEquals(0, message.getAsJsonObject("allowed_mentions").getAsJsonArray("parse").size(), "nobody is pinged");
        // A different joined_at gives a different nonce, so the rejoin is posted as a new welcome.
        assertNotEquals(message.get("nonce"), posted.get(1).get("nonce"), "a later rejoin is welcomed again");
    }

    @Test
    void linkCodeReachesOnlyItsOwnerAndNeverTheLog() {
        // 32 lowercase hex characters, the same form DiscordLinks issues.
        String code = "0123456789abcdef0123456789abcdef";
        var issued = DiscordLinkResult.issued(code);
        var player = UUID.randomUUID();
        // The clipboard packet is built only when the flag is true, and it is addressed to the
        // given player.
        assertEquals(Optional.of(new Network.DiscordClipboard(player, code)), issued.clipboard(player, true));
        assertEquals(Optional.empty(), issued.clipboard(player, false));
        // When the code goes to the clipboard, no chat message is sent at all.
        assertEquals(Optional.empty(), issued.serverMessage(true), "the copied code is not echoed in chat");
        assertTrue(issued.serverMessage(false).orElseThrow().getString().contains("[COPY CODE]"));
        assertFalse(issued.toString().contains(code));
        assertTrue(DiscordLinkResult.notice("Linked").serverMessage(true).orElseThrow().getString().contains("Linked"));

        // Each of these three inputs is rejected by the constructor or factory with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DiscordLinkResult("Failed", code, true));
        assertThrows(IllegalArgumentException.class, () -> DiscordLinkResult.issued(code.toUpperCase()));
        assertThrows(IllegalArgumentException.class, () -> DiscordLinkResult.failure(null));
    }
}
