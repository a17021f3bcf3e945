// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.advancements;

public enum FrameType { TASK, CHALLENGE, GOAL }
