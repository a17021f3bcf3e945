/*
 * Checks the pure functions behind menu motion, title and update screen layout, weapon card states
 * and contested zone visuals. Each test passes fixed inputs and compares exact results; times are
 * in nanoseconds.
 */
package dev.warfare.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Layout, motion and card rules of the menus, title screen, update screen and HUD zones. */
class ClientPresentationTest {
    @Test
    void motionSettlesOverEightyAndOneSixtyMillisecondsAndRestartsOnChange() {
        var motion = new UiMotionState();
        Object menu = new Object();
        // The first settle for a menu records t = 1 s and returns 0; 80 ms later it reaches 0.875,
        // and after a full second 1.
        assertEquals(0F, motion.settle(menu, 0, 1_000_000_000L, false));
        assertEquals(0.875F, motion.settle(menu, 0, 1_080_000_000L, false), 1e-6);
        assertEquals(1F, motion.settle(menu, 0, 2_000_000_000L, false));
        // A new key or a new menu object restarts the motion at 0.
        assertEquals(0F, motion.settle(menu, 1, 2_000_000_000L, false));
        assertEquals(0F, motion.settle(new Object(), 1, 2_100_000_000L, false));
        // With the last flag true, settle returns 1 at once even on a key change.
        assertEquals(1F, motion.settle(menu, 2, 3_000_000_000L, true));

        // reveal clamps: 0.105 with 72 gives 0, 1.5 gives 1, while 0.5 with 96 stays 0.5.
        assertEquals(0F, UiMotionState.reveal(0.105F, 72), 1e-6);
        assertEquals(0.5F, UiMotionState.reveal(0.5F, 96), 1e-6);
        assertEquals(1F, UiMotionState.reveal(1.5F, 72), 1e-6);
    }

    @Test
    void colourMixAndApproachFollowTheirDocumentedCurves() {
        // Each channel, alpha included, is mixed on its own: 0x00 to 0xFF at 0.5 gives 0x80; at
        // 0.25 alpha rises to 0x40 and red falls to 0xBF.
        assertEquals(0xFF808080, UiMotionState.mix(0xFF000000, 0xFFFFFFFF, 0.5F));
        assertEquals(0x40BF0000, UiMotionState.mix(0x00FF0000, 0xFF000000, 0.25F));
        // A factor of 2 is clamped to 1, giving the target colour.
        assertEquals(0xFF000000, UiMotionState.mix(0x00FF0000, 0xFF000000, 2F));

        // 45 ms of elapsed time moves 1 - e^-1 of the way, and 10 s gives the same as 250 ms, so
        // long gaps are capped.
        assertEquals(1 - Math.exp(-1), UiMotionState.approach(0F, 1F, 45_000_000L), 1e-6);
        assertEquals(UiMotionState.approach(0F, 1F, 250_000_000L), UiMotionState.approach(0F, 1F, 10_000_000_000L));
        // A negative elapsed time leaves the value unchanged.
        assertEquals(0.3F, UiMotionState.approach(0.3F, 1F, -5L));
    }

    @Test
    void titleButtonsSitUnderTheLogoAndStayOnScreen() {
        assertEquals(new TitleMenuLayout.Bounds(110, 96, 260, 33, 8), TitleMenuLayout.buttons(480, 270));
        var logo = TitleMenuLayout.logo(480, 270);
        // The 84 pixel logo is centred: (480 - 84) / 2 = 198.
        assertEquals(new TitleMenuLayout.Bounds(198, 0, 84, 84, 0), logo);
        // Buttons start 12 pixels below the logo: 0 + 84 + 12 = 96.
        assertEquals(96, logo.y() + logo.height() + 12);

        assertEquals(new TitleMenuLayout.Bounds(30, 68, 260, 13, 4), TitleMenuLayout.buttons(320, 150));
        // On a 20 pixel tall screen the button top is clamped to 0.
        assertEquals(0, TitleMenuLayout.buttons(100, 20).y());

        // The corner icon sits 8 pixels in: 480 - 20 - 8 = 452; it grows to 24 on a 600 high
        // screen and shrinks to 16 on a 60 high one.
        assertEquals(new TitleMenuLayout.Bounds(452, 8, 20, 20, 0), TitleMenuLayout.discord(480, 120));
        assertEquals(24, TitleMenuLayout.discord(480, 600).width());
        assertEquals(16, TitleMenuLayout.discord(480, 60).width());
    }

    @Test
    void updateScreenFrameKeepsMarginsAndIsCappedAndCentred() {
        // Small screens keep 12 and 8 pixel margins: 400 - 24 = 376, 200 - 16 = 184.
        assertEquals(new ClientUpdateLayout.Frame(12, 8, 376, 184), ClientUpdateLayout.frame(400, 200));
        // Large screens cap the frame at 520 by 250 and centre it: (1000 - 520) / 2 = 240, (600 -
        // 250) / 2 = 175.
        assertEquals(new ClientUpdateLayout.Frame(240, 175, 520, 250), ClientUpdateLayout.frame(1000, 600));
    }

    @Test
    void weaponCardLockAndPurchaseStates() {
        var heavyOwned = WeaponCardStyle.state(true, true, false, 10, 500, 1, 0);
        assertEquals("HEAVY ONLY", heavyOwned.status());
        assertFalse(heavyOwned.locked());
        assertFalse(WeaponCardStyle.state(false, false, false, 10, 500, 1, 0).buyable());

        assertEquals("SELECTED", WeaponCardStyle.state(true, true, true, 1, 0, 5, 100).status());
        assertEquals(0xFF28301F, WeaponCardStyle.state(true, true, true, 1, 0, 5, 100).background());
        var owned = WeaponCardStyle.state(true, false, true, 1, 0, 5, 100);
        assertEquals("OWNED", owned.status());
        assertFalse(owned.buyable());

        // Level 5 of 5 and credits 100 of 100 meet both bounds inclusively, so the card is buyable
        // though still locked.
        var exact = WeaponCardStyle.state(false, false, true, 5, 100, 5, 100);
        assertTrue(exact.buyable());
        assertTrue(exact.locked());
        assertEquals("BUY", exact.status());
        // One credit short gives LOCKED with the level met and the credits not.
        var poor = WeaponCardStyle.state(false, false, true, 5, 99, 5, 100);
        assertEquals("LOCKED", poor.status());
        assertTrue(poor.levelMet());
        assertFalse(poor.creditsMet());
        assertFalse(poor.buyable());
        assertFalse(WeaponCardStyle.state(false, false, true, 4, 100, 5, 100).levelMet());

        // 70 pixels are taken off the width, clamped at 0: 245 gives 175 and 50 gives 0.
        assertEquals(0, WeaponCardStyle.labelWidth(50));
        assertEquals(175, WeaponCardStyle.labelWidth(245));
    }

    @Test
    void contestedZonePulsesSteadiesWhilePendingAndIsPlainOtherwise() {
        // An uncontested zone has no pulse, no outline and keeps its own colour.
        assertEquals(0F, ContestedZoneVisual.intensity(false, true, 0));
        assertEquals(0xFF1B2016, ContestedZoneVisual.color(0xFF1B2016, false, false, 0));
        assertEquals(0, ContestedZoneVisual.outline(false, true, 0));

        // While pending the intensity holds at 0.65 whatever the time.
        assertEquals(0.65F, ContestedZoneVisual.intensity(true, true, 625_000_000L));
        // Otherwise it pulses between 0.35 and 1 over a 1.25 s period: 0 gives 0.35, ±625 ms gives
        // 1, and 1.25 s returns to 0.35.
        assertEquals(0.35F, ContestedZoneVisual.intensity(true, false, 0), 1e-6);
        assertEquals(1F, ContestedZoneVisual.intensity(true, false, 625_000_000L), 1e-6);
        assertEquals(1F, ContestedZoneVisual.intensity(true, false, -625_000_000L), 1e-6);
        assertEquals(0.35F, ContestedZoneVisual.intensity(true, false, 1_250_000_000L), 1e-6);

        // At the peak the outline has RGB 0xD7AE66 and alpha 230.
        int outline = ContestedZoneVisual.outline(true, false, 625_000_000L);
        assertEquals(0xD7AE66, outline & 0xFFFFFF);
        assertEquals(230, outline >>> 24);
        assertEquals(0xFF40403C, ContestedZoneVisual.color(0xFF000000, true, true, 0));
    }
}
