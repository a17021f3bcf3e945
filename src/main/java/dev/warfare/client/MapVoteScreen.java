/*
 * Shows the map vote for the next battlefield, one button per map with its vote count, spread
 * across pages. The vote state is static: receive() replaces it with each server update, and
 * clientTick() opens the screen once per vote. The announced flag prevents the screen from
 * reopening after the player closes it. Each button sends Network.mapVote with that map's id, and
 * the page number belongs to each screen instance.
 */
package dev.warfare.client;

import dev.warfare.Network;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MapVoteScreen extends Screen {
  /**
   * The default state is not voting, with no maps and no selection.
   */
  private static Network.MapVoteState state = new Network.MapVoteState(false, 0, List.of(), "");
  private static boolean announced;
  private int page;

  public MapVoteScreen() {
    super(Component.m_237113_("Next battlefield"));
  }

  public static void receive(Network.MapVoteState incoming) {
    // Detects the change from not voting to voting before the stored state is replaced.
    boolean opened = !state.voting() && incoming.voting();
    state = incoming;
    Minecraft minecraft = Minecraft.m_91087_();
    // When voting ends, announced is cleared and an open vote screen is closed. An open screen
    // gets its buttons rebuilt with the new counts, through the same call that paging uses.
    if (!incoming.voting()) {
      announced = false;
      if (minecraft.f_91080_ instanceof MapVoteScreen) minecraft.m_91152_(null);
    } else if (minecraft.f_91080_ instanceof MapVoteScreen screen) {
      screen.m_232761_();
    } else if (opened) {
      // A newly started vote lets clientTick open the vote screen again.
      announced = false;
      RespawnTerrain.reset();
    }
  }

  public static void clientTick() {
    Minecraft minecraft = Minecraft.m_91087_();
    // The screen opens only over no screen, a Menu or a RespawnMap, so other screens are not
    // replaced. Setting announced first makes it open once per vote.
    if (state.voting()
        && !announced
        && minecraft.f_91074_ != null
        && (minecraft.f_91080_ == null
            || minecraft.f_91080_ instanceof Menu
            || minecraft.f_91080_ instanceof RespawnMap)) {
      announced = true;
      minecraft.m_91152_(new MapVoteScreen());
    }
  }

  public static void reset() {
    state = new Network.MapVoteState(false, 0, List.of(), "");
    announced = false;
  }

  @Override
  public boolean m_7043_() {
    return false;
  }

  @Override
  protected void m_7856_() {
    // Rows fit the space between the title block and the bottom buttons, clamped from 1 to 8. A
    // height of 300 gives 150 / 26 = 5 rows, and 12 maps then need (12 + 4) / 5 = 3 pages.
    int rows = Math.max(1, Math.min(8, (f_96544_ - 150) / 26));
    int width = Math.min(360, this.f_96543_ - 24);
    int pages = Math.max(1, (state.maps().size() + rows - 1) / rows);
    // Pulls the page back into range when the map list shrinks between rebuilds.
    page = Math.min(page, pages - 1);
    int offset = page * rows;
    for (int index = offset;
        index < Math.min(state.maps().size(), offset + rows);
        index++) {
      Network.VoteMap map = state.maps().get(index);
      // The map whose id equals the selected id gets a check mark.
      String marker = map.id().equals(state.selected()) ? "✓ " : "";
      Button button =
          this.m_142416_(
              Button.m_253074_(
                      Component.m_237113_(
                              Ui.fit(
                                  marker
                                      + map.name()
                                      + " ["
                                      + map.id()
                                      + "] — "
                                      + map.votes()
                                      + " votes",
                                  width - 20)),
                      ignored -> Network.mapVote(map.id()))
                  .m_252987_(this.f_96543_ / 2 - width / 2, 78 + (index - offset) * 26, width, 22)
                  .m_253136_());
      // Each map button's flag follows whether any seconds remain.
      button.f_93623_ = state.remaining() > 0;
    }
    // Paging buttons exist only when there is more than one page. Each click clamps the page and
    // rebuilds the buttons.
    if (pages > 1) {
      this.m_142416_(
          Button.m_253074_(
                  Component.m_237113_("Previous"),
                  ignored -> {
                    page = Math.max(0, page - 1);
                    m_232761_();
                  })
              .m_252987_(this.f_96543_ / 2 - width / 2, f_96544_ - 60, width / 2 - 10, 22)
              .m_253136_());
      this.m_142416_(
          Button.m_253074_(
                  Component.m_237113_("Next"),
                  ignored -> {
                    page = Math.min(pages - 1, page + 1);
                    m_232761_();
                  })
              .m_252987_(this.f_96543_ / 2 + 10, f_96544_ - 60, width / 2 - 10, 22)
              .m_253136_());
    }
    this.m_142416_(
        Button.m_253074_(
                Component.m_237113_("Close — vote with /warfare vote <map_id>"),
                ignored -> this.m_7379_())
            .m_252987_(this.f_96543_ / 2 - width / 2, f_96544_ - 32, width, 22)
            .m_253136_());
  }

  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // The background and header text are drawn first, and super then draws the buttons over them.
    m_280273_(graphics);
    graphics.m_280137_(
        this.f_96547_, "VOTE FOR THE NEXT BATTLEFIELD", this.f_96543_ / 2, 20, 0xFFD7AE66);
    graphics.m_280137_(
        this.f_96547_, state.remaining() + " seconds remaining", this.f_96543_ / 2, 42, 0xFFEEEEDE);
    graphics.m_280137_(
        this.f_96547_,
        Ui.fit("Most votes wins. Ties are random. You can change your vote.", this.f_96543_ - 24),
        this.f_96543_ / 2,
        60,
        0xFF9DA395);
    super.m_88315_(graphics, mouseX, mouseY, partialTick);
  }
}
