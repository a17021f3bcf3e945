/*
 * Lets the player edit the mod's display settings: terrain view distance, distances for players,
 * bots and vehicles, and toggles for occlusion culling, reduced UI motion and menu music. All
 * edits stay in the screen's fields and sliders until Apply writes them to DisplayConfig and the
 * game options, then returns to the parent screen. Cancel returns to the parent without writing.
 * The widgets are rebuilt on every init, and the values already edited carry over. Values come
 * from the sliders only, because they do nothing when dragged.
 */
package dev.warfare.client;

import dev.warfare.DisplayConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DisplaySettingsScreen extends Screen {
    private final Screen parent;
    private Range terrain;
    private Range players;
    private Range bots;
    private Range vehicles;
    /**
     * The toggles read their config once, when the screen is built, so re-inits keep any unsaved
     * toggle state.
     */
    private boolean menuMusic = DisplayConfig.MENU_MUSIC.get();
    private boolean occlusion;
    private boolean reducedMotion = DisplayConfig.REDUCED_MOTION.get();

    public DisplaySettingsScreen(Screen parent) {
        super(Component.m_237113_("Warfare Display"));
        this.parent = parent;
        this.occlusion = DisplayConfig.OCCLUSION.get();
    }

    @Override
    protected void m_7856_() {
        // A null slider means first init, so values come from config and the game options; on
        // later inits the current slider value is kept.
        int terrainDistance = terrain == null ? f_96541_.f_91066_.m_231984_().m_231551_() : terrain.number();
        int playerDistance = players == null ? DisplayConfig.PLAYERS.get() : players.number();
        int botDistance = bots == null ? DisplayConfig.BOTS.get() : bots.number();
        int vehicleDistance = vehicles == null ? DisplayConfig.VEHICLES.get() : vehicles.number();
        // Sliders are 300 wide and centred; the second column starts at left + 155 with width 145,
        // so the two columns also span 300 with a 10-pixel gap.
        int left = this.f_96543_ / 2 - 150;
        int top = controlsTop(this.f_96544_);
        terrain = m_142416_(new Range(left, top, "Terrain", 2, 32, terrainDistance, " chunks"));
        players = m_142416_(new Range(left, top + 30, "Players", 16, 512, playerDistance, " blocks"));
        bots = m_142416_(new Range(left, top + 60, "Bots", 16, 512, botDistance, " blocks"));
        // The vehicle slider starts at 0, which its label and number() treat as Automatic.
        vehicles = m_142416_(new Range(left, top + 90, "Vehicles", 0, VehicleVisibility.MAX, vehicleDistance, " blocks"));
        vehicles.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "0 = Automatic. Only tracked vehicles in loaded client chunks; server tracking still limits visibility.")));
        m_142416_(Button.m_253074_(label(), button -> { occlusion = !occlusion; button.m_93666_(label()); })
                .m_252987_(left, top + 120, 145, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Reduced UI motion: " + (reducedMotion ? "ON" : "OFF")), button -> {
                    reducedMotion = !reducedMotion;
                    button.m_93666_(Component.m_237113_("Reduced UI motion: " + (reducedMotion ? "ON" : "OFF")));
                })
                .m_252987_(left, top + 145, 145, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Mods folder / Auto Update"), button -> f_96541_.m_91152_(new ClientUpdateScreen(this)))
                .m_252987_(left + 155, top + 145, 145, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Menu music: " + (menuMusic ? "ON" : "OFF")), button -> {
                    menuMusic = !menuMusic;
                    button.m_93666_(Component.m_237113_("Menu music: " + (menuMusic ? "ON" : "OFF")));
                })
                .m_252987_(left + 155, top + 120, 145, 20).m_253136_());
        // Apply persists the mod config, pushes the terrain distance into the game options and
        // calls m_92169_ on them. It also clears CharacterVisibility, so the new distances take
        // effect before control returns to the parent.
        m_142416_(Button.m_253074_(Component.m_237113_("Apply"), button -> {
                    DisplayConfig.PLAYERS.set(players.number());
                    DisplayConfig.BOTS.set(bots.number());
                    DisplayConfig.VEHICLES.set(vehicles.number());
                    DisplayConfig.OCCLUSION.set(occlusion);
                    DisplayConfig.REDUCED_MOTION.set(reducedMotion);
                    DisplayConfig.MENU_MUSIC.set(menuMusic);
                    DisplayConfig.SPEC.save();
                    f_96541_.f_91066_.m_231984_().m_231514_(terrain.number());
                    f_96541_.f_91066_.m_92169_();
                    CharacterVisibility.clear();
                    f_96541_.m_91152_(parent);
                })
                .m_252987_(left, top + 170, 145, 20).m_253136_());
        // Cancel goes through the same close path as the screen, so nothing edited here is
        // written.
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_()).m_252987_(left + 155, top + 170, 145, 20).m_253136_());
    }

    static int controlsTop(int screenHeight) {
        // Keeps the first control below the title, which sits above the centred block.
        return Math.max(30, screenHeight / 2 - 110);
    }

    private Component label() {
        return Component.m_237113_("Occlusion culling: " + (occlusion ? "ON" : "OFF"));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The title sits 15 pixels above where the controls start, clamped to at least 18 from the
        // top.
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, Math.max(18, f_96544_ / 2 - 125), 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Fixed-width integer slider whose label shows the chosen value and unit; its value is read
     * back only through number().
     */
    private static final class Range extends AbstractSliderButton {
        private final String label;
        private final String unit;
        private final int min;
        private final int max;

        Range(int x, int y, String label, int min, int max, int value, String unit) {
            // The starting fraction is clamped to 0..1; Players from 16 to 512 with value 128
            // starts at 112 / 496, about 0.226.
            super(x, y, 300, 20, Component.m_237119_(), Math.max(0D, Math.min(1D, (value - min) / (double) (max - min))));
            this.label = label;
            this.min = min;
            this.max = max;
            this.unit = unit;
            // Sets the label at once, because the slider starts with an empty message.
            m_5695_();
        }

        int number() {
            // Maps the fraction back onto the range and rounds; 0.226 on Players gives 16 +
            // round(112.0) = 128.
            int raw = min + (int) Math.round(f_93577_ * (max - min));
            // The label text picks out the vehicle slider, whose value is passed through
            // VehicleVisibility.normalize.
            return label.equals("Vehicles") ? VehicleVisibility.normalize(raw) : raw;
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237113_(label + ": " + (label.equals("Vehicles") && number() == 0 ? "Automatic" : number() + unit)));
        }

        @Override
        protected void m_5697_() {
        }
    }
}
