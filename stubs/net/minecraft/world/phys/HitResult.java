// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type<T> {
        public static class MISS {
        }
    }
}
