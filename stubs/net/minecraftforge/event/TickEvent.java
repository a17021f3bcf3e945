// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent {
    }
    public static class Phase {
    }
    public static class RenderTickEvent {
    }
    public static class ServerTickEvent {
    }
}
