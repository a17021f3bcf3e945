// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.event.level;

public class LevelEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
