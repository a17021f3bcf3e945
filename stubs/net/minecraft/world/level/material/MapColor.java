// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283906_ = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);

    /** The colour as 0xRRGGBB. */
    public final int f_283871_;

    public MapColor(int col) {
        this.f_283871_ = col;
    }
}
