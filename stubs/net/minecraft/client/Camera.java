// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Position and rotation of the view; nothing is rendered. */
public class Camera {
    private final Quaternionf f_90559_ = new Quaternionf();
    private final Vector3f f_90554_ = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f f_90555_ = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f f_90556_ = new Vector3f(1.0F, 0.0F, 0.0F);
    private final Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float xRot;
    private float yRot;

    public Vec3 m_90583_() { return position; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public Quaternionf m_253121_() { return f_90559_; }
    public Vector3f m_253058_() { return f_90554_; }
    public Vector3f m_253028_() { return f_90555_; }
    public Vector3f m_252775_() { return f_90556_; }
    public FogType m_167685_() { return FogType.NONE; }
}
