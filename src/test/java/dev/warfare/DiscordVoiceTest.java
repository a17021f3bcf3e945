/*
 * Checks the Discord link store, voice routing and the status panel's recovery. DiscordLinks
 * issues a hex code for a player, binds it to a Discord user on redeem and persists the link under
 * the temporary root. WarfareVoice routes a microphone packet from a published table of peers:
 * squad mates get a static packet and nearby players a locational one. A full ServerRun checks the
 * same routing through in-game commands. DiscordLayout reposts a status message that answers 404
 * and stores the new id, while other failures reach the caller.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordVoiceTest {
    @TempDir Path root;
    private final UUID player = UUID.randomUUID();

    @Test
    void linkCodeFromTheGameIsRedeemedInDiscordAndUnlinked() throws IOException {
        var links = new DiscordLinks(root, "123");
        // Issued at 1000 ms, so redeeming at 2000 ms is inside the code's lifetime.
        String code = links.issue(player, 1_000);
        assertTrue(code.matches("[a-f0-9]{32}"));
        links.redeem("456", code, 2_000);
        // A new instance on the same root sees the link, so redeem saved it to disk.
        assertEquals("456", new DiscordLinks(root, "123").user(player));
        // unlink returns the Discord user that was bound and removes the saved link.
        assertEquals("456", links.unlink(player));
        assertNull(new DiscordLinks(root, "123").user(player));
    }

    @Test
    void expiredOrWrongLinkCodeIsRefused() throws IOException {
        var links = new DiscordLinks(root, "123");
        String code = links.issue(player, 0);
        // A code that was never issued fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> links.redeem("456", "0".repeat(32), 1_000));
        // Redeeming exactly CODE_MILLIS after an issue at 0 already counts as expired and fails
        // with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> links.redeem("456", code, DiscordLinks.CODE_MILLIS));
        assertNull(links.user(player));
    }

    @Test
    void squadRadioReachesSquadMatesAndProximityOnlyNearbyPlayers() {
        UUID squad = UUID.randomUUID(), mate = UUID.randomUUID(), near = UUID.randomUUID(), far = UUID.randomUUID();
        // 48 is the proximity range and 24 the lobby value, in the same order parse uses for
        // "proximity" and "lobby".
        WarfareVoice.configure(new VoiceSettings(48, 24));
        // Only x differs between peers: the squad mate is 900 blocks away, near is at 40 inside
        // 48, and far is at 60 outside it.
        WarfareVoice.publish(Map.of(
                player, peer(player, squad, 0), mate, peer(mate, squad, 900),
                near, peer(near, null, 40), far, peer(far, null, 60)));
        var connections = new HashMap<UUID, VoicechatConnection>();
        // Each connection is a lambda whose player is a lambda returning that UUID, which is all
        // the router reads.
        for (UUID id : new UUID[] {player, mate, near, far}) connections.put(id, () -> (ServerPlayer) () -> id);
        var heard = new HashMap<UUID, Object>();
        // Only the lookup and the two send methods are overridden; sends record the packet per
        // receiver so the test can inspect it.
        var api = new VoicechatServerApi(null) {
            @Override public VoicechatConnection getConnectionOf(UUID id) { return connections.get(id); }
            @Override public void sendStaticSoundPacketTo(VoicechatConnection to, StaticSoundPacket packet) { heard.put(to.getPlayer().getUuid(), packet); }
            @Override public void sendLocationalSoundPacketTo(VoicechatConnection to, LocationalSoundPacket packet) { heard.put(to.getPlayer().getUuid(), packet); }
        };
        // A one-element array lets the anonymous event record the cancel.
        boolean[] cancelled = {false};
        WarfareVoice.microphone(new MicrophonePacketEvent() {
            public VoicechatConnection getSenderConnection() { return connections.get(player); }
            public MicrophonePacket getPacket() { return new MicrophonePacket(new byte[] {1}, true); }
            public VoicechatServerApi getVoicechat() { return api; }
            public void cancel() { cancelled[0] = true; }
        });
        // Clearing the published peers keeps this table from reaching later tests.
        WarfareVoice.clear();
        assertTrue(cancelled[0]);
        // Two receivers: the mate by radio despite the distance, and near by proximity; far is out
        // of range and the sender gets nothing.
        assertEquals(2, heard.size());
        assertEquals("warfare_squad", ((StaticSoundPacket) heard.get(mate)).category());
        var local = (LocationalSoundPacket) heard.get(near);
        assertEquals("wf_proximity", local.category());
        // The locational packet carries the configured proximity range of 48 as its distance.
        assertEquals(48f, local.distance());
    }

    @Test
    void voiceChatHandsPlayersSpeechToTheSquadRadioAndNearbyPlayers() throws Exception {
        ServerRun.arena(root);
        try (var server = new ServerRun(root)) {
            // The backup must exist before players join, as every ServerRun test here saves it
            // first.
            server.send("warfare admin savebackup").await("Regeneration backup saved");
            server.send("@Ann warfare play").await("[Ann] [WARFARE] [RU] Ann joined the match.");
            server.send("@Cid warfare play").await("[Cid] [WARFARE] [UA] Cid joined the match.");
            server.send("@Eve warfare play").await("[Eve] [WARFARE] [RU] Eve joined the match.");
            // Bob joins through Ann's party invite, which makes him Ann's squad mate on RU.
            server.send("@Bob", "@Ann warfare party invite Bob", "@Bob warfare party accept", "@Bob warfare play").await("[Bob] [WARFARE] [RU] Bob joined the match.");
            // Teleporting Bob far away leaves him out of proximity range, so only the squad radio
            // can reach him.
            server.send("tp Bob -100 64 500").await("Teleported Bob");
            // The vehicle list reply marks the end of the voice command's output, so the captured
            // text covers the whisper.
            String whisper = server.send("@Ann voice whisper", "warfare admin vehicle list").await("No vehicle spawn points configured.");
            // Removing the whisper's output leaves only what plain speech produced.
            String speech = server.send("@Ann voice", "warfare admin vehicle list").await("No vehicle spawn points configured.").substring(whisper.length());
            // Output before the teleport is cut away so earlier lines cannot satisfy the checks.
            whisper = whisper.substring(whisper.lastIndexOf("Teleported Bob"));
            assertTrue(whisper.contains("voice to Bob: static warfare_squad") && whisper.contains("voice to Eve: locational wf_proximity"), whisper);
            // Plain speech does not reach the distant squad mate, while Eve nearby still hears it
            // by proximity.
            assertTrue(!speech.contains("voice to Bob") && speech.contains("voice to Eve: locational wf_proximity"), speech);
            // Cid is on UA and hears neither mode.
            assertFalse(server.output().contains("voice to Cid"), server.output());
        }
    }

    @Test
    void voiceSettingsAreSavedAndLoaded() throws IOException {
        JsonObject edit = JsonParser.parseString("{\"operation\":\"voice-settings\",\"proximity\":32,\"lobby\":12}").getAsJsonObject();
        Path file = root.resolve("voice.json");
        // The edit operation is parsed into settings and written, then loaded back for an equality
        // check.
        VoiceSettings.parse(edit).save(file);
        assertEquals(new VoiceSettings(32, 12), VoiceSettings.load(file));
    }

    @Test
    void lostStatusMessageIsPostedAgainAndOtherFailuresReachTheCaller() throws Exception {
        // The layout file points at status channel 10 and a message 20 that no longer exists.
        Files.writeString(root.resolve("discord-layout-123.json"), "{\"server-status\":\"10\",\"message:server-status\":\"20\"}");
        DiscordLayout.Api discord = (method, path, body) -> switch (method + " " + path) {
            // Both the edit and the fetch of message 20 answer 404, so the layout treats the
            // message as lost.
            case "PATCH /channels/10/messages/20", "GET /channels/10/messages/20" -> throw new DiscordRest.Failure(404);
            case "GET /users/@me" -> JsonParser.parseString("{\"id\":\"1\"}");
            // Empty history means no earlier bot message is there to reuse, so a new message is
            // posted.
            case "GET /channels/10/messages?limit=100" -> new JsonArray();
            case "POST /channels/10/messages" -> JsonParser.parseString("{\"id\":\"30\"}");
            // The refused pin does not stop the update; the new id 30 is still saved.
            case "PUT /channels/10/messages/pins/30" -> throw new DiscordRest.Failure(403);
            default -> throw new DiscordRest.Failure(500);
        };
        var layout = new DiscordLayout(discord, new DiscordSettings(true, "token", "123", false, false, "", ""), root);
        layout.updateStatus("LIVE 3 players");
        assertTrue(Files.readString(root.resolve("discord-layout-123.json")).contains("\"message:server-status\": \"30\""));
        // The second update edits message 30, which the stub answers with 500, and that failure is
        // thrown to the caller.
        assertEquals(500, assertThrows(DiscordRest.Failure.class, () -> layout.updateStatus("LOBBY")).status);
    }

    /**
     * Every peer shares the match and dimension and sits at y 64, z 0, so distance depends on x
     * alone; the squad flag follows whether a squad is given.
     */
    private static VoiceRouting.Peer peer(UUID id, UUID squad, double x) {
        return new VoiceRouting.Peer(id, squad, UUID.randomUUID(), "match", "minecraft:overworld", false, true,
                squad != null, x, 64, 0);
    }
}
