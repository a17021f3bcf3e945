/*
 * Tests the client's pure rule classes: the death interlude clock, death audio filtering, menu
 * music fading and eligibility, the mortar chase camera, and character culling. Each test gets the
 * shared Minecraft instance with its Screen, LocalPlayer and ClientLevel fields saved, and gets
 * CharacterVisibility cleared before and after, so visibility results kept from another test
 * cannot change the outcome here. The culling tests build a level with a stone wall in front of
 * the camera and place remote players behind it, beside it or far away.
 */
package dev.warfare.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Death interlude, death audio, menu music fade, mortar chase camera and character culling rules. */
class ClientRulesTest {
    /**
     * One shared instance for the whole client; tests overwrite its fields, so each test saves and
     * restores them.
     */
    final Minecraft minecraft = Minecraft.m_91087_();
    Screen screen;
    LocalPlayer localPlayer;
    ClientLevel level;

    @BeforeEach
    void saveClient() {
        // Saved before client() replaces them with a fresh level, a new local player and a null
        // screen.
        screen = minecraft.f_91080_;
        localPlayer = minecraft.f_91074_;
        level = minecraft.f_91073_;
        CharacterVisibility.clear();
    }

    @AfterEach
    void restoreClient() {
        // Puts back the exact objects saved in saveClient, so later tests see the client as it
        // was.
        minecraft.f_91080_ = screen;
        minecraft.f_91074_ = localPlayer;
        minecraft.f_91073_ = level;
        CharacterVisibility.clear();
    }

    @Test
    void interludeRunsThreeSecondsAndStartsOncePerReset() {
        // begin(100) starts the interlude, and begin(200) is refused while it runs. active stays
        // true up to 100 + DURATION - 1 and is false from 100 + DURATION. Even after it has ended,
        // begin is refused until reset(). After reset, active(150) is false. A new begin(500) is
        // still active at 600, so DURATION exceeds 100.
        var clock = new DeathInterludeClock();
        assertTrue(clock.begin(100));
        assertFalse(clock.begin(200));
        assertTrue(clock.active(100 + DeathInterludeClock.DURATION - 1));
        assertFalse(clock.active(100 + DeathInterludeClock.DURATION));
        assertFalse(clock.begin(100 + DeathInterludeClock.DURATION * 2));

        clock.reset();
        assertFalse(clock.active(150));
        assertTrue(clock.begin(500));
        assertTrue(clock.active(600));
    }

    @Test
    void deathAudioLetsOnlyTheRingingSoundThrough() {
        // begin(null) throws. The first begin records ringing and returns true, and a later
        // begin(other) returns false. After that, only ringing is allowed. end returns true once
        // and false on a second call, and afterwards anything is allowed again. retain is true
        // only for (true, false) among the three cases checked.
        var state = new DeathAudioState<Object>();
        Object ringing = new Object();
        Object other = new Object();
        assertTrue(state.allows(other));
        assertThrows(NullPointerException.class, () -> state.begin(null));

        assertTrue(state.begin(ringing));
        assertFalse(state.begin(other));
        assertTrue(state.active());
        assertTrue(state.allows(ringing));
        assertFalse(state.allows(other));

        assertTrue(state.end());
        assertFalse(state.end());
        assertTrue(state.allows(other));
        assertTrue(DeathAudioState.retain(true, false));
        assertFalse(DeathAudioState.retain(true, true));
        assertFalse(DeathAudioState.retain(false, false));
    }

    @Test
    void menuMusicFadesWithClampedStepsAndStopsAtOnceWhenBlocked() {
        var music = new MenuMusicState();
        // The first update has no earlier time to measure from, so it yields 0 but still marks the
        // music active.
        assertEquals(0F, music.update(true, false, 0L));
        assertTrue(music.active());
        // A one-second stall counts as 0.25 s of fade-in.
        assertEquals(0.25 / 0.9, music.update(true, false, 1_000_000_000L), 1e-6);
        // Fading out for 50 ms lowers the volume by 0.05 / 0.22, from about 0.278 to about 0.051.
        // The next 50 ms would go below zero, so it returns 0 and the music stops being active.
        assertEquals(0.25 / 0.9 - 0.05 / 0.22, music.update(false, false, 1_050_000_000L), 1e-6);
        assertTrue(music.active());
        assertEquals(0F, music.update(false, false, 1_100_000_000L));
        assertFalse(music.active());

        music.update(true, false, 2_000_000_000L);
        music.update(true, false, 2_200_000_000L);
        // The second argument set to true drops the volume straight to 0 and deactivates the
        // music, whatever fade-in had built up.
        assertEquals(0F, music.update(true, true, 2_250_000_000L));
        assertFalse(music.active());
        // The clock restarts after a block, so the first step afterwards is 0.
        assertEquals(0F, music.update(true, false, 9_000_000_000L));
        // Fifty milliseconds after the restarted clock gives 0.05 / 0.9, about 0.056.
        assertEquals(0.05 / 0.9, music.update(true, false, 9_050_000_000L), 1e-6);
    }

    @Test
    void menuMusicPlaysOnMenusOnlyWhileNotDeployedOrBlocked() {
        // In the cases checked, eligible is true only when the first two flags are true, at least
        // one of the third and fourth is true, and the last two are false.
        assertTrue(MenuMusicState.eligible(true, true, true, false, false, false));
        assertTrue(MenuMusicState.eligible(true, true, false, true, false, false));
        assertFalse(MenuMusicState.eligible(true, true, false, false, false, false));
        assertFalse(MenuMusicState.eligible(false, true, true, false, false, false));
        assertFalse(MenuMusicState.eligible(true, false, true, false, false, false));
        assertFalse(MenuMusicState.eligible(true, true, true, true, true, false));
        assertFalse(MenuMusicState.eligible(true, true, true, true, false, true));
    }

    @Test
    void mortarCameraTurnsTheShortWayAndStaysEightBlocksBehind() {
        var straight = new MortarChase(0, 0);
        // With the shell at the origin and yaw 0, the camera sits at z = -8, eight blocks behind
        // along the negative z axis.
        var first = straight.update(0, 0, 0, 0, 0, 0, 0, 0, 0, 0.05);
        assertEquals(0, first.x(), 1e-9);
        assertEquals(-8, first.z(), 1e-9);
        // The shell comes back toward the camera; smoothing alone would leave it ~2 blocks ahead.
        var pushed = straight.update(0, 0, -20, 0, 0, 0, 0, 0, 0, 0.1);
        // The shell at z = -20 has passed the camera at -8. The camera is placed at -28 to stay
        // eight blocks behind, rather than easing toward it.
        assertEquals(-28, pushed.z(), 1e-6);

        var chase = new MortarChase(0, 0);
        // On its first update the chase takes the shell's yaw of 350 as is, with no smoothing from
        // the initial 0.
        assertEquals(350F, chase.update(0, 0, 0, 0, 0, 0, 350, 0, 0, 0.05).yaw());
        // dt is capped at 0.1 s; 350 -> 10 turns +20 degrees, not -340.
        var turned = chase.update(0, 0, 0, 0, 0, 0, 10, 0, 0, 5.0);
        // The step is 20 degrees from 350 to 370, times 1 - e^(-1.2), which is about 0.699. That
        // gives about 363.98 rather than a value wrapped near 4.
        assertEquals(350 + 20 * (1 - Math.exp(-12 * 0.1)), turned.yaw(), 1e-3);
    }

    @Test
    void charactersBehindTerrainOrBeyondRangeAreNotRendered() {
        var world = client();
        Vec3 camera = new Vec3(0, 1.6, 0);
        // The ray from (0, 1.6, 0) to (40, 1.6, 10) crosses z = 5 at x = 20, past the wall's end
        // at x = 12, so the player is seen. The player at x = 0 is straight behind the wall and
        // hidden.
        assertTrue(CharacterVisibility.visible(player(world, 40, 10), camera));
        assertFalse(CharacterVisibility.visible(player(world, 0, 10), camera));
        // The default player range is 512 blocks.
        assertTrue(CharacterVisibility.visible(player(world, 0, -511.9), camera));
        // At z = -511.9 the player is just inside the 512-block range; at exactly -512 it is out
        // of range.
        assertFalse(CharacterVisibility.visible(player(world, 0, -512), camera));
    }

    @Test
    void raysRunOutAfterSixUncachedCharactersPerTickAndThenShowThem() {
        var world = client();
        Vec3 camera = new Vec3(0, 1.6, 0);
        List<RemotePlayer> hidden = new ArrayList<>();
        // Seven players at x = -3..3, z = 10 are all behind the wall, since each ray crosses z = 5
        // between x = -1.5 and 1.5.
        for (int x = -3; x <= 3; x++) hidden.add(player(world, x, 10));

        for (int i = 0; i < 6; i++) assertFalse(CharacterVisibility.visible(hidden.get(i), camera), "entity " + i);
        // The first six use up this tick's rays and come out hidden. The seventh gets no ray and
        // is shown, while player 0 is still answered as hidden without a new ray.
        assertTrue(CharacterVisibility.visible(hidden.get(6), camera));
        assertFalse(CharacterVisibility.visible(hidden.get(0), camera));

        world.tick();
        // After world.tick(), the seventh player is traced and comes out hidden.
        assertFalse(CharacterVisibility.visible(hidden.get(6), camera));
    }

    /** A client level with a stone wall across z = 5 (x -12..12, y -2..6) and a local player at the origin. */
    private ClientLevel client() {
        var world = new ClientLevel(Level.f_46428_);
        for (int x = -12; x <= 12; x++)
            for (int y = -2; y <= 6; y++) world.m_7731_(new BlockPos(x, y, 5), Blocks.f_50069_.m_49966_(), 3);
        // Installs the new level and local player on the shared Minecraft and clears its screen;
        // restoreClient puts the saved ones back.
        minecraft.f_91073_ = world;
        minecraft.f_91074_ = new LocalPlayer(world, new GameProfile(UUID.randomUUID(), "Viewer"), null);
        minecraft.f_91080_ = null;
        return world;
    }

    private static RemotePlayer player(ClientLevel world, double x, double z) {
        var player = new RemotePlayer(world, new GameProfile(UUID.randomUUID(), "Target"));
        // The height 1.6 matches the camera height the tests use, so the rays run level.
        player.m_6034_(x, 1.6, z);
        return player;
    }
}
