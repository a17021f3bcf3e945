package dev.warfare.client;

public final class LobbyHudPolicy {
  /** The vanilla HUD is shown only when both flags allow it. */
  public static boolean vanilla(boolean hudEnabled, boolean vanilla) {
    return hudEnabled && vanilla;
  }

  private LobbyHudPolicy() {}
}
