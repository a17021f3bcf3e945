/*
 * Gives client-side combat feedback from network combat events. receive sorts each event into a
 * kill feed, a list of the local player's recent hits or a wound timestamp. It acts only when a
 * player, a world and a deployed ClientState exist, and it adds blood particles when the HUD is
 * shown. render drops expired entries each frame, then draws feed rows at the top right, hit
 * markers and damage numbers around the crosshair, and a red edge splatter after the player is
 * wounded. All state is static and shared, and reset clears it.
 */
package dev.warfare.client;

import dev.warfare.Network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.DustParticleOptions;

import org.joml.Vector3f;

public final class CombatHud {
    /**
     * One received event plus the wall-clock millis when it arrived; every age is measured from
     * this time.
     */
    private record Entry(Network.Combat event, long time) {
    }

    /**
     * Newest first, capped at four kill-feed entries.
     */
    private static final Deque<Entry> feed = new ArrayDeque<>();
    /**
     * Newest first, capped at three hits made by the local player.
     */
    private static final Deque<Entry> hits = new ArrayDeque<>();
    private static final Random random = new Random();
    /**
     * Millis when the local player was last a victim; 0 means not since the last reset.
     */
    private static long wounded;

    public static void receive(Network.Combat event) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || ClientState.state == null || !ClientState.state.deployed()) return;
        long now = System.currentTimeMillis();
        // Kind 1 is a kill-feed entry
        if (event.kind() == 1) {
            // Kill-feed events return here, so they never count as hits or wounds and never spawn
            // particles.
            feed.addFirst(new Entry(event, now));
            while (feed.size() > 4) feed.removeLast();
            return;
        }
        // One event can count as both a hit and a wound when the attacker and the victim are the
        // local player.
        if (event.attacker() == minecraft.f_91074_.m_19879_()) {
            hits.addFirst(new Entry(event, now));
            while (hits.size() > 3) hits.removeLast();
        }
        if (event.victim() == minecraft.f_91074_.m_19879_()) wounded = now;
        // Particles are skipped when Hud is disabled or the f_92062_ option is set, but hit and
        // wound tracking has already happened by this point.
        if (!Hud.enabled || minecraft.f_91066_.f_92062_) return;
        // Headshots use larger dust (1.15 instead of 0.85), and kills spawn 16 particles instead
        // of 10.
        DustParticleOptions blood = new DustParticleOptions(
                new Vector3f(0.58f, 0.035f, 0.025f), event.headshot() ? 1.15f : 0.85f);
        for (int i = 0; i < (event.killed() ? 16 : 10); i++) {
            minecraft.f_91073_.m_7106_(blood,
                    event.x() + (random.nextDouble() - .5) * .3,
                    event.y() + (random.nextDouble() - .5) * .18,
                    event.z() + (random.nextDouble() - .5) * .3,
                    (random.nextDouble() - .5) * .16,
                    random.nextDouble() * .1,
                    (random.nextDouble() - .5) * .16);
        }
    }

    private static int alpha(int rgb, float value) {
        // Clamps value to 0..1, scales it to 0..255 and places it in the top byte above the low 24
        // bits of rgb. For example, 0.5f gives an alpha of 127.
        return ((int) (Math.max(0f, Math.min(1f, value)) * 255f) << 24) | rgb & 0xffffff;
    }

    public static void render(GuiGraphics graphics, int width, int height) {
        long now = System.currentTimeMillis();
        // Expiry happens only here, so entries are pruned only while render is being called.
        feed.removeIf(entry -> now - entry.time > 7000);
        hits.removeIf(entry -> now - entry.time > 650);

        var minecraft = Minecraft.m_91087_();
        int centerX = width / 2, centerY = height / 2;
        int position = 0;
        for (Entry item : feed) {
            Network.Combat event = item.event;
            long age = now - item.time;
            // Rows stay fully opaque for 5.5 s, then fade linearly over the last 1.5 s. At age
            // 6250 ms, fade is 0.5.
            float fade = Math.min(1f, (7000 - age) / 1500f);
            int feedWidth = Math.min(224, width - 16);
            // New rows slide in from 18 pixels to the right over the first 180 ms. At 90 ms the
            // offset is 9.
            int x = width - feedWidth - 8 + (int) (18f * Math.max(0, 1f - age / 180f));
            // Rows stack downward from y 61 in 29-pixel steps, the same step feedHeight uses.
            int y = 61 + position++ * 29;
            // Names and accents are coloured by comparing team numbers with the local team from
            // ClientState.
            int friendly = ClientState.state.team();
            boolean involved = event.attacker() == minecraft.f_91074_.m_19879_()
                    || event.victim() == minecraft.f_91074_.m_19879_();
            int accent = event.headshot() ? Ui.ACCENT
                    : event.attackerTeam() == friendly ? Ui.FRIEND : Ui.ENEMY;

            graphics.m_280509_(x, y, x + feedWidth, y + 25,
                    alpha(726302, (involved ? .65f : .45f) * fade));
            graphics.m_280509_(x, y, x + 2, y + 25, alpha(accent, fade));
            graphics.m_280509_(x + 2, y + 24, x + feedWidth, y + 25,
                    alpha(4215909, .40f * fade));

            // Each name gets half of the row width left after 38 pixels of margin and centre mark.
            // At the full 224 width, that is 93 pixels.
            int nameLimit = (feedWidth - 38) / 2;
            String attacker = Ui.fit(event.attackerName(), nameLimit);
            String victim = Ui.fit(event.victimName(), nameLimit);
            // A negative attacker team marks a non-player cause, drawn muted and labelled WORLD.
            Ui.text(graphics, attacker, x + 8, y + 4, alpha(
                    event.attackerTeam() < 0 ? Ui.MUTED
                            : event.attackerTeam() == friendly ? Ui.FRIEND : Ui.ENEMY,
                    fade));
            Ui.text(graphics, victim, x + feedWidth - 7 - minecraft.f_91062_.m_92895_(victim), y + 4,
                    alpha(event.victimTeam() == friendly ? Ui.FRIEND : Ui.ENEMY, fade));
            // Draws a small arrow in the accent colour at the row centre: a 9-pixel shaft plus
            // four columns that narrow into a head.
            int sigil = x + feedWidth / 2;
            graphics.m_280509_(sigil - 5, y + 7, sigil + 4, y + 8, alpha(accent, fade));
            for (int i = 0; i < 4; i++) {
                graphics.m_280509_(sigil + 1 + i, y + 4 + i, sigil + 2 + i,
                        y + 11 - i, alpha(accent, fade));
            }
            String label = event.headshot() ? "HEADSHOT"
                    : event.attackerTeam() < 0 ? "WORLD" : "ELIMINATED";
            int labelWidth = minecraft.f_91062_.m_92895_(label);
            Ui.text(graphics, Ui.fit(causeName(event.weapon()), feedWidth - labelWidth - 28),
                    x + 8, y + 15, alpha(Ui.MUTED, fade));
            Ui.text(graphics, label,
                    x + feedWidth - 7 - labelWidth, y + 15,
                    alpha(event.headshot() ? Ui.ACCENT : Ui.MUTED, fade));
        }

        int pop = 0;
        for (Entry item : hits) {
            Network.Combat event = item.event;
            long age = now - item.time;
            int color = alpha(event.killed() ? 15761510 : event.headshot() ? Ui.ACCENT : Ui.INK,
                    1f - age / 650f);
            // Only the newest hit (pop 0), and only in its first 280 ms, draws the corner marks
            // and the HEADSHOT or ELIMINATED text.
            if (pop == 0 && age < 280) {
                // Arms 6 to 10 place 2x2 squares diagonally outward in all four corners, forming
                // short diagonal strokes around the centre.
                for (int arm = 6; arm < 11; arm++) {
                    graphics.m_280509_(centerX - arm, centerY - arm,
                            centerX - arm + 2, centerY - arm + 2, color);
                    graphics.m_280509_(centerX + arm - 1, centerY - arm,
                            centerX + arm + 1, centerY - arm + 2, color);
                    graphics.m_280509_(centerX - arm, centerY + arm - 1,
                            centerX - arm + 2, centerY + arm + 1, color);
                    graphics.m_280509_(centerX + arm - 1, centerY + arm - 1,
                            centerX + arm + 1, centerY + arm + 1, color);
                }
                if (event.headshot() || event.killed()) {
                    graphics.m_280137_(minecraft.f_91062_,
                            event.killed() ? (event.headshot() ? "HEADSHOT KILL" : "ELIMINATED")
                                    : "HEADSHOT",
                            centerX, centerY + 20, color);
                }
            }
            // Damage is rounded with a minimum of 1. Each older hit sits 16 pixels further right,
            // and each number rises one pixel per 45 ms.
            Ui.text(graphics, "" + Math.max(1, Math.round(event.damage())),
                    centerX + 19 + pop * 16, centerY - 20 - (int) (age / 45), color);
            pop++;
        }

        long woundAge = now - wounded;
        // The wounded > 0 check excludes the reset state. The splatter fades from 0.65 alpha to 0
        // over 650 ms.
        if (wounded > 0 && woundAge < 650) {
            int splatter = alpha(9115158, (1f - woundAge / 650f) * .65f);
            for (int i = 0; i < 12; i++) {
                // Even indices go on the left edge and odd ones on the right, with fixed offsets
                // so the pattern repeats every frame. For example, i = 2 gives x = 5 + 26 % 25 =
                // 6.
                int x = i % 2 == 0 ? 5 + i * 13 % 25 : width - 8 - i * 17 % 25;
                // Heights start at y 55 and wrap within height - 120, never less than 1.
                int y = 55 + i * 37 % Math.max(1, height - 120);
                int size = 2 + i % 4;
                graphics.m_280509_(x - size, y - size, x + size, y + size, splatter);
                graphics.m_280509_(x - size + 1, y + size, x + size - 1,
                        y + size + 5, splatter);
            }
        }
    }

    public static int feedHeight() {
        long now = System.currentTimeMillis();
        // Counts only entries younger than 7 s, even before render prunes them, and multiplies by
        // the 29-pixel row step.
        return (int) feed.stream().filter(item -> now - item.time < 7000).count() * 29;
    }

    private static String causeName(String cause) {
        return switch (cause) {
            case "player", "mob" -> "Melee";
            case "fall" -> "Fall";
            case "inFire", "onFire", "lava" -> "Fire";
            case "drown" -> "Drowning";
            case "outOfWorld" -> "Void";
            // Causes not listed are shown under their raw name.
            default -> cause;
        };
    }

    public static void reset() {
        feed.clear();
        hits.clear();
        wounded = 0;
    }

    private CombatHud() {
    }
}
