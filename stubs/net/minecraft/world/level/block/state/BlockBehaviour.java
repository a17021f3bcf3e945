// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public abstract static class BlockStateBase {
    }

    public static class Properties {
        float destroyTime;
        boolean hasCollision = true;
        boolean liquid;
        boolean air;
        MapColor mapColor = MapColor.f_283906_;

        public static Properties m_284310_() {return new Properties();}

        /**
         * The resistance is ignored here; the real strength setter also stores explosion
         * resistance.
         */
        public Properties m_60913_(float destroyTime, float resistance) {
            this.destroyTime = destroyTime;
            return this;
        }
        public Properties m_60978_(float strength) {return m_60913_(strength, strength);}
        public Properties m_60910_() {hasCollision = false; return this;}
        /**
         * This does nothing here; the real noOcclusion marks the block as not occluding.
         */
        public Properties m_60955_() {return this;}
        public Properties m_284180_(MapColor color) {mapColor = color; return this;}
        /** Marks the properties of a fluid block (stand-in helper). */
        public Properties liquid() {liquid = true; hasCollision = false; return this;}
        /** Marks the properties of air (stand-in helper). */
        public Properties air() {air = true; hasCollision = false; return this;}
        public boolean isAir() {return air;}
        public boolean isLiquid() {return liquid;}
        public boolean collides() {return hasCollision;}
        public MapColor color() {return mapColor;}
        public float destroyTime() {return destroyTime;}
    }
}
