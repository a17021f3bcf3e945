/*
 * Draws one weapon entry in a shop grid and turns clicks or key presses into the caller's purchase
 * or selection action. All state comes from a WeaponCardStyle.State built beforehand; the
 * constructor also composes a plain-text description that serves as both the tooltip and the
 * narration. Rendering draws the surface, an icon, the fitted name, a padlock or ownership mark,
 * and a bottom row that shows level and credit requirements for locked cards or the status for
 * owned ones. The action runs only when actionable is true, whatever the active flag says.
 */
package dev.warfare.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

final class WeaponCard extends AbstractWidget {
  private final ItemStack icon;
  private final WeaponCardStyle.State state;
  private final int requiredLevel, cost;
  private final boolean actionable;
  private final Runnable action;
  private final String description;

  WeaponCard(int x, int y, int width, int height, String name, ItemStack icon,
      WeaponCardStyle.State state, int requiredLevel, int cost, boolean active,
      boolean actionable, Runnable action) {
    super(x, y, width, height, Component.m_237113_(name));
    this.icon = icon;
    this.state = state;
    this.requiredLevel = requiredLevel;
    this.cost = cost;
    // The active flag gates keyboard handling, while actionable alone decides whether the action
    // runs.
    this.f_93623_ = active;
    this.actionable = actionable;
    this.action = action;
    // For a locked card with the level met and too few credits this reads "Rifle. LOCKED. Requires
    // level 5 and 300 credits. Level met. More credits needed. " with no purchase hint, since
    // buyable is false.
    description = name + ". " + state.status() + ". "
        + (state.locked()
            ? "Requires level " + requiredLevel + " and " + cost + " credits. "
                + (state.levelMet() ? "Level met. " : "Level not met. ")
                + (state.creditsMet() ? "Credits available. " : "More credits needed. ")
            : "Owned. ")
        + (state.buyable() ? "Activate to review purchase." : "");
    m_257544_(Tooltip.m_257550_(Component.m_237113_(description)));
  }

  @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    int x = m_252754_(), y = m_252907_();
    // The border turns gold when either of these two widget checks holds.
    int border = m_93696_() || m_274382_() ? 0xFFD7AE66 : 0xFF31372B;
    ScreenPresentation.surface(graphics, x, y, f_93618_, f_93619_,
        UiMotion.color(this, state.background(), state.locked() ? 0xFF1C2318 : 0xFF303828), border);
    UiMotion.accent(graphics, x, y, f_93618_, f_93619_, 0xFFD7AE66);
    if (m_93696_()) {
      ScreenPresentation.focus(graphics, x, y, f_93618_, f_93619_, 0xFFD7AE66);
    }
    // The icon is centred vertically: a 40-pixel card places it 10 pixels down.
    Ui.icon(graphics, icon, x + 7, y + (f_93619_ - 20) / 2, 1.25f);
    // The name is cut to WeaponCardStyle.labelWidth, leaving room for the icon on the left and the
    // lock or mark on the right.
    Ui.text(graphics, Ui.fit(m_6035_().getString(), WeaponCardStyle.labelWidth(f_93618_)), x + 33, y + 5, 0xFFEEEEDE);
    if (state.locked()) {
      lock(graphics, x + f_93618_ - 17, y + 6, state.buyable() ? 0xFFD7AE66 : 0xFF9DA395);
    } else {
      // Owned cards show a dot when selected and a tick otherwise.
      Ui.text(graphics, state.status().equals("SELECTED") ? "●" : "✓", x + f_93618_ - 16, y + 5, 0xFFD7AE66);
    }
    if (state.locked()) {
      // Requirement values turn green when met and reddish when not, so the player sees which
      // condition blocks a purchase.
      Ui.text(graphics, "LV " + requiredLevel, x + 33, y + f_93619_ - 12,
          state.levelMet() ? 0xFFA9BB8A : 0xFFD19A7B);
      Ui.text(graphics, cost + " CR", x + 88, y + f_93619_ - 12,
          state.creditsMet() ? 0xFFA9BB8A : 0xFFD19A7B);
      Ui.text(graphics, state.status(), x + f_93618_ - 62, y + f_93619_ - 12,
          state.buyable() ? 0xFFD7AE66 : 0xFF9DA395);
    } else {
      Ui.text(graphics, state.status(), x + 33, y + f_93619_ - 12, 0xFFD7AE66);
    }
  }

  /**
   * Draws a 9 × 11 pixel padlock from filled rectangles: the shackle's top bar and two sides, the
   * body, and a dark keyhole.
   */
  static void lock(GuiGraphics graphics, int x, int y, int color) {
    graphics.m_280509_(x + 2, y, x + 7, y + 1, color);
    graphics.m_280509_(x + 1, y + 1, x + 2, y + 5, color);
    graphics.m_280509_(x + 7, y + 1, x + 8, y + 5, color);
    graphics.m_280509_(x, y + 4, x + 9, y + 11, color);
    graphics.m_280509_(x + 4, y + 6, x + 5, y + 9, 0xFF12170F);
  }

  @Override public void m_5716_(double mouseX, double mouseY) {
    // Runs the action only when actionable is true.
    if (actionable) action.run();
  }

  @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
    // Keys go to the default handling unless the card is active and passes the m_93696_ check.
    if (!f_93623_ || !m_93696_()) return super.m_7933_(keyCode, scanCode, modifiers);
    // Enter, keypad enter or space
    if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
      if (actionable) {
        // The sound plays before the action, since the action may replace the current screen.
        m_7435_(Minecraft.m_91087_().m_91106_());
        action.run();
      }
      // Enter and space are consumed even when the card is not actionable, so they never fall
      // through to other handlers.
      return true;
    }
    return super.m_7933_(keyCode, scanCode, modifiers);
  }

  @Override protected void m_168797_(NarrationElementOutput output) {
    output.m_169146_(NarratedElementType.TITLE, Component.m_237113_(description));
  }
}
