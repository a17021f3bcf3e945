// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, int damage, float speed, Item.Properties properties) {
        // Damage and speed are dropped; the game turns them into attack attribute modifiers.
        super(tier, properties);
    }
}
