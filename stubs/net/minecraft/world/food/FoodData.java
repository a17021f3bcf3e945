// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.food;

public class FoodData {
    /**
     * Both drop the level; the game's FoodData stores it.
     */
    public void m_38705_(int level) {}
    public void m_38717_(float level) {}
}
