/*
 * Turns a weapon's ownership, selection, permission and the player's level and credits into the
 * flags, status text and background colour that WeaponCard renders.
 */
package dev.warfare.client;

public final class WeaponCardStyle {
  public record State(boolean locked, boolean levelMet, boolean creditsMet,
      boolean buyable, String status, int background) {}

  public static State state(boolean owned, boolean selected, boolean allowed,
      int level, int credits, int requiredLevel, int cost) {
    boolean levelMet = level >= requiredLevel;
    boolean creditsMet = credits >= cost;
    // Example: not owned, allowed, level 3 against 5 and 500 credits against 300 gives levelMet
    // false, creditsMet true, buyable false and status "LOCKED".
    boolean buyable = !owned && allowed && levelMet && creditsMet;
    return new State(!owned, levelMet, creditsMet, buyable,
        !allowed ? "HEAVY ONLY" : owned ? (selected ? "SELECTED" : "OWNED")
            : levelMet && creditsMet ? "BUY" : "LOCKED",
        !owned ? 0xFF12170F : selected ? 0xFF28301F : 0xFF1B2016);
  }

  /**
   * Reserves 70 pixels for the icon and the status mark: 150 gives 80 and widths up to 70 give 0.
   */
  public static int labelWidth(int cardWidth) {
    return Math.max(0, cardWidth - 70);
  }

  private WeaponCardStyle() {}
}
