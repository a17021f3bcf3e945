// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.damagesource;

/** msgId and exhaustion as in the game's damage type record. */
public record DamageType(String f_268677_, float f_268462_) {
    public DamageType(String msgId) { this(msgId, 0.1F); }
}
