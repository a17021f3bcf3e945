// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.item;

public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather", 5, 1), CHAIN("chainmail", 15, 2), IRON("iron", 15, 2), GOLD("gold", 7, 2), DIAMOND("diamond", 33, 3),
    TURTLE("turtle", 25, 2), NETHERITE("netherite", 37, 3);

    private static final int[] HEALTH = {13, 15, 16, 11};
    private final int durabilityMultiplier;

    /**
     * Name and protection are dropped; only durability is kept here.
     */
    ArmorMaterials(String name, int durabilityMultiplier, int protection) {
        this.durabilityMultiplier = durabilityMultiplier;
    }

    public int m_266425_(ArmorItem.Type type) {return HEALTH[type.ordinal()] * durabilityMultiplier;}
}
