/*
 * Replaces the vanilla title menu with a custom screen whose buttons join a fixed server, open
 * singleplayer world selection, open options or quit. The opening handler swaps any TitleScreen
 * for this class, and init lays out four stacked Ui.Card buttons plus a Discord button from
 * TitleMenuLayout bounds. Rendering draws the backdrop, the logo texture, the widgets and finally
 * the update status from VersionCheck. VersionCheck.tick also uses this screen's presence as its
 * cue to show the update toast.
 */
package dev.warfare.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
public final class WarfareTitleScreen extends Screen {
  private static final ResourceLocation LOGO = new ResourceLocation("warfare", "textures/gui/branding/warfare-logo.png");
  static final String DISCORD_INVITE = "https://discord.gg/exampleinvite";
  static final String SERVER = "warfare.example:25565";

  @SubscribeEvent
  public static void opening(ScreenEvent.Opening event) {
    if (event.getNewScreen() instanceof TitleScreen) {
      event.setNewScreen(new WarfareTitleScreen());
    }
  }

  public WarfareTitleScreen() {
    super(Component.m_237113_("Warfare"));
  }

  @Override protected void m_7856_() {
    var bounds = TitleMenuLayout.buttons(f_96543_, f_96544_);
    int width = bounds.width(), x = bounds.x(), height = bounds.height();
    int y = bounds.y();
    int gap = bounds.gap();
    // Card n is placed at y + n × (height + gap); with height 20 and gap 4 the four cards start at
    // offsets 0, 24, 48 and 72.
    var play = m_142416_(new Ui.Card(x, y, width, height, "Join", "",
        ItemStack.f_41583_, false, true, () -> ConnectScreen.m_278792_(
            this, f_96541_, ServerAddress.m_171864_(SERVER), new ServerData("Warfare", SERVER, false), false))
        .primary(true));
    m_142416_(new Ui.Card(x, y + height + gap, width, height,
        "Singleplayer", "", ItemStack.f_41583_, false, true,
        () -> f_96541_.m_91152_(new SelectWorldScreen(this))));
    m_142416_(new Ui.Card(x, y + 2 * (height + gap), width, height,
        "Settings", "", ItemStack.f_41583_, false, true,
        () -> f_96541_.m_91152_(new TitleOptions(this, f_96541_.f_91066_))));
    m_142416_(new Ui.Card(x, y + 3 * (height + gap), width, height,
        "Quit", "", ItemStack.f_41583_, false, true, f_96541_::m_91395_));
    m_264313_(play);
    // The invite only opens after the player accepts the link confirmation screen.
    m_142416_(new DiscordTitleButton(TitleMenuLayout.discord(f_96543_, f_96544_),
        () -> ConfirmLinkScreen.m_274480_(DISCORD_INVITE, this, true)));
  }

  @Override public boolean m_6913_() { return false; }

  @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    Ui.backdrop(graphics, f_96543_, f_96544_);
    var logo = TitleMenuLayout.logo(f_96543_, f_96544_);
    // Blending is enabled just for the logo so its transparent pixels show the backdrop, then
    // turned off so later drawing is unaffected.
    RenderSystem.enableBlend();
    // The full 1254 × 1254 texture region is scaled into the logo bounds computed for the current
    // screen size.
    graphics.m_280411_(LOGO, logo.x(), logo.y(), logo.width(), logo.height(),
        0.0F, 0.0F, 1254, 1254, 1254, 1254);
    RenderSystem.disableBlend();
    super.m_88315_(graphics, mouseX, mouseY, partialTick);
    // Drawn after the widgets and centred 14 pixels above the bottom edge.
    graphics.m_280137_(f_96547_, VersionCheck.status(), f_96543_ / 2, f_96544_ - 14, 0xFF9DA395);
  }

  /**
   * Being an OptionsScreen subclass, it receives the Warfare updates button added by
   * VersionCheck.settingsOption.
   */
  private static final class TitleOptions extends OptionsScreen {
    TitleOptions(Screen parent, Options options) {
      super(parent, options);
    }
  }
}
