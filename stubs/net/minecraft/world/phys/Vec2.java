// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 f_82462_ = new Vec2(0, 0);
    public final float f_82470_, f_82471_;
    public final float x, y;

    public Vec2(float x, float y) { this.f_82470_ = this.x = x; this.f_82471_ = this.y = y; }
}
