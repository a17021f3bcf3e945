// Stand-in for Minecraft 1.20.1 (blaze3d): only the members this mod calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER
}
