/*
 * Tests match rules that take time as millisecond arguments, so no real clock runs: the map
 * ballot, squads with their codes, invitations and persistence, pausing, team and bot counts,
 * match length, inventory layout, challenge time, automatic start and lobby damage. SquadRegistry
 * and MatchSettings save under the temp folder, and a fresh instance reads them back. The last
 * test fires Forge living events at LobbyProtection for a player in the lobby level.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchRulesTest {
    @TempDir Path root;

    @Test
    void ballotPicksTheMostVotedMapAndCloses() {
        // Opened at time 0: `remaining` of 56 at 4000 ms shows a 60-second window.
        var ballot = new MapBallot(List.of("alpha", "bravo", "charlie"), 0);
        UUID ann = UUID.randomUUID(), bob = UUID.randomUUID(), cid = UUID.randomUUID();
        assertTrue(ballot.vote(ann, "alpha", 1_000));
        assertTrue(ballot.vote(bob, "bravo", 2_000));
        assertTrue(ballot.vote(cid, "bravo", 3_000));
        assertTrue(ballot.vote(ann, "bravo", 4_000)); // a second vote replaces the first
        // Ann's switch moved her vote, so bravo has 3 and alpha 0.
        assertEquals(3, ballot.count("bravo"));
        assertEquals(0, ballot.count("alpha"));
        assertEquals(56, ballot.remaining(4_000));
        // At 60 000 ms the window has closed, so the vote is refused and 0 seconds remain.
        assertFalse(ballot.vote(bob, "alpha", 60_000));
        assertEquals(0, ballot.remaining(60_000));
        // Bravo has the most votes and wins; the Random is passed in for the choice.
        assertEquals("bravo", ballot.winner(new Random(1)));
    }

    @Test
    void voteForAMapNotOnTheBallotIsRefused() {
        var ballot = new MapBallot(List.of("alpha"), 0);
        UUID ann = UUID.randomUUID();
        assertFalse(ballot.vote(ann, "zulu", 1_000));
        // A refused vote leaves the player's selection as the empty string.
        assertEquals("", ballot.selected(ann));
    }

    @Test
    void squadsFillUpAtFourAndSurviveARestart() throws Exception {
        var squads = new SquadRegistry(root);
        UUID[] players = new UUID[7];
        for (int i = 0; i < players.length; i++) players[i] = UUID.randomUUID();
        // The name is trimmed, and the code is accepted in lower case.
        var first = squads.create(players[0], "  Alpha Team  ");
        assertEquals("Alpha Team", first.name());
        for (int i = 1; i < 4; i++) squads.join(players[i], first.code().toLowerCase());
        // The fifth member is refused with this message, so a squad holds at most four.
        var full = assertThrows(IllegalArgumentException.class, () -> squads.join(players[4], first.code()));
        assertEquals("Squad is full", full.getMessage());
        var second = squads.create(players[4], "Bravo");
        // `invite(leader, target, time)` creates the invitation, and `invite(target, time)` reads
        // the pending one back.
        squads.invite(players[4], players[5], 0);
        assertEquals(second.id(), squads.invite(players[5], 1_000).squad());
        squads.accept(players[5], 1_000);
        squads.invite(players[4], players[6], 0);
        // An invitation sent at 0 can no longer be accepted at 300 000 ms.
        assertThrows(IllegalArgumentException.class, () -> squads.accept(players[6], 5 * 60_000)); // invitation lapsed

        var reloaded = new SquadRegistry(root);
        assertEquals(4, reloaded.of(players[3]).members().size());
        // Members load in join order: the leader, then the invitee.
        assertEquals(List.of(players[4], players[5]), reloaded.of(players[5]).members());
        for (var squad : reloaded.snapshot()) // every saved squad passes the client sync's checks
            new Network.SquadSnapshot(squad.id().toString(), squad.name(), squad.code(), squad.leader().toString(), List.of(), "", "");
        reloaded.leave(players[4]); // the leader leaving closes the squad
        assertNull(reloaded.of(players[5]));
    }

    @Test
    void badSquadCodeOrLongNameIsRefused() throws Exception {
        var squads = new SquadRegistry(root);
        UUID ann = UUID.randomUUID();
        // A malformed code, a 24-character code and a 33-character name are all refused, and Ann
        // ends in no squad.
        assertThrows(IllegalArgumentException.class, () -> squads.join(ann, "not-a-code"));
        assertThrows(IllegalArgumentException.class, () -> squads.join(ann, "0123456789ABCDEF01234567"));
        assertThrows(IllegalArgumentException.class, () -> squads.create(ann, "x".repeat(33)));
        assertNull(squads.of(ann));
    }

    @Test
    void pauseFreezesTheClockAndResumeExtendsTheMatchEnd() {
        var pause = new MatchPause();
        long end = 60_000;
        pause.pause(10_000);
        // While paused, the clock stays at the pause time of 10 000.
        assertEquals(10_000, pause.clock(40_000));
        // `resume` returns the 30 000 ms spent paused, which pushes the end from 60 000 to 90 000.
        end += pause.resume(40_000);
        assertEquals(90_000, end);
        assertFalse(pause.paused());
        // After resume, `clock` returns its argument again.
        assertEquals(50_000, pause.clock(50_000));
    }

    @Test
    void playersJoinTheSmallerTeamWithinTheLimits() {
        assertEquals(1, MatchPopulation.joinTeam(0, 5, 3, false));
        assertEquals(0, MatchPopulation.joinTeam(0, 63, 10, true));
        // Raising the second argument from 63 to 64 turns team 0 into −1, meaning no team.
        assertEquals(-1, MatchPopulation.joinTeam(0, 64, 10, true));
        assertEquals(-1, MatchPopulation.joinTeam(1, 64, 64, false));
        // 12 players in a target of 32 leave room for 20 bots.
        assertEquals(20, MatchPopulation.bots(12, 32));
    }

    @Test
    void matchLengthIsSavedAndOutOfRangeRefused() {
        var world = root.resolve("world");
        // Nothing saved yet loads 60 minutes; 1441 is refused and leaves the saved 25.
        assertEquals(60, MatchSettings.load(world));
        MatchSettings.save(world, 25);
        assertEquals(25, MatchSettings.load(world));
        assertEquals(25 * 60_000L, MatchSettings.millis(25));
        assertThrows(IllegalArgumentException.class, () -> MatchSettings.save(world, 1441));
        assertEquals(25, MatchSettings.load(world));
    }

    @Test
    void savedLayoutPositionsWinAndTheRestKeepKitOrder() {
        var roles = List.of("primary", "secondary", "melee", "primary-ammo.0");
        // Saved positions win (secondary → 0, ammo → 36), primary takes the next free slot 1, and
        // melee, whose flag is false, gets −1.
        int[] slots = InventoryLayout.plan(roles, List.of(true, true, false, true), Map.of("secondary", 0, "primary-ammo.0", 36));
        assertArrayEquals(new int[]{1, 0, -1, 36}, slots);
        assertEquals(40, InventoryLayout.inventorySlot(36));
        // In the merge the second map wins, and secondary is dropped because primary now takes
        // slot 0.
        assertEquals(Map.of("primary", 0, "melee", 2), InventoryLayout.merge(Map.of("secondary", 0, "melee", 2), Map.of("primary", 0)));
    }

    @Test
    void seventySecondsOnTheMoveCreditAMinuteNowAndTheRestOnDrain() {
        var time = new MatchChallengeTime();
        UUID ann = UUID.randomUUID();
        int credited = 0;
        // This makes 71 samples one second (20 ticks) and one block apart; 60 seconds are credited
        // at once and the other 10 are kept for `drain`.
        for (int second = 0; second <= 70; second++) credited += time.sample(ann, true, new Vec3(second, 64, 0), second * 20L);
        assertEquals(60, credited);
        assertEquals(10, time.drain(ann));
    }

    @Test
    void automaticStartPicksOneMapOnlyOnceIdle() {
        var start = new AutomaticMatchStart();
        start.reset();
        // With the second flag true nothing is chosen; once all flags are false the only map is
        // picked and waiting ends.
        assertNull(start.choose(false, true, false, List.of("alpha"), new Random(1)));
        assertEquals("alpha", start.choose(false, false, false, List.of("alpha"), new Random(1)));
        assertFalse(start.waiting());
    }

    @Test
    void aPlayerInTheLobbyCannotBeHurtButKillStillReachesThem() {
        var server = new net.minecraft.server.MinecraftServer(root);
        var lobby = new net.minecraft.server.level.ServerLevel(server, LiveWorldCycle.LOBBY);
        var field = new net.minecraft.server.level.ServerLevel(server, net.minecraft.world.level.Level.f_46428_);
        var ann = new net.minecraft.server.level.ServerPlayer(server, lobby, UUID.randomUUID(), "Ann");
        var bob = new net.minecraft.server.level.ServerPlayer(server, field, UUID.randomUUID(), "Bob");
        // The damage source comes from Bob, who stands in another level, while Ann is in LOBBY.
        var shot = lobby.m_269111_().m_269036_(bob, bob);

        var hurt = new net.minecraftforge.event.entity.living.LivingHurtEvent(ann, shot, 5);
        LobbyProtection.damage(hurt);
        assertTrue(hurt.isCanceled());
        var death = new net.minecraftforge.event.entity.living.LivingDeathEvent(ann, shot);
        ann.m_21153_(0);
        // After health is set to 0, the death is canceled and health is restored to the maximum.
        LobbyProtection.death(death);
        assertTrue(death.isCanceled());
        assertEquals(ann.m_21233_(), ann.m_21223_());

        // Another kind of source, or a target outside the lobby, is not protected.
        assertFalse(LobbyProtection.protectedDamage(ann, lobby.m_269111_().m_287172_()));
        assertFalse(LobbyProtection.protectedDamage(bob, shot));
    }
}
