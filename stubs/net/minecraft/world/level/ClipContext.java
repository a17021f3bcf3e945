// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
        public static class COLLIDER {
        }
    }
    public static class Fluid {
        public static class NONE {
        }
    }
}
