package dev.warfare;

/**
 * Scales the damage a SuperbWarfare vehicle takes after its own damage modifier: gun bullets
 * are reduced against armour, explosives are raised.
 */
public final class VehicleGunDamage {
    /** Share of the modified damage a bullet deals to a vehicle. */
    private static final float BULLET = 0.25F;

    /** Factor on the modified damage of an explosive source. */
    private static final float EXPLOSIVE = 1.5F;

    /** TacZ bullet damage types (tacz:bullet and its variants); an explosion-tagged type is never a bullet. */
    public static boolean isBullet(String namespace, String path, boolean explosionTagged) {
        // "bullet" and "bullet_heavy" both match. path must not be null.
        return !explosionTagged && "tacz".equals(namespace) && path.startsWith("bullet");
    }

    public static float explosive(float damage) {
        // Example: 20 becomes 30. A negative result is clamped to 0.
        return Math.max(0.0F, damage * EXPLOSIVE);
    }

    public static float reduce(float damage) {
        // Example: 20 becomes 5.
        return Math.max(0.0F, damage * BULLET);
    }

    private VehicleGunDamage() {}
}
