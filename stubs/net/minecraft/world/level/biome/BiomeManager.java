// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.biome;

public class BiomeManager {
    /** Obfuscates a world seed for biome lookups (a stable mix of the seed). */
    public static long m_47877_(long seed) {
        // Vanilla hashes the seed with SHA-256 instead.
        long x = seed * 0x9E3779B97F4A7C15L;
        x ^= x >>> 32;
        x *= 0xBF58476D1CE4E5B9L;
        return x ^ x >>> 29;
    }
}
