// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F);

    /**
     * The grow amount is dropped here; Minecraft keeps it for each axis.
     */
    public CubeDeformation(float grow) {}
}
