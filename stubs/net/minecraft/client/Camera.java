// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Position and rotation of the view: at the eyes of the entity it is set up on, looking its way; nothing is rendered. */
public class Camera {
    private final Quaternionf f_90559_ = new Quaternionf();
    private final Vector3f f_90554_ = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f f_90555_ = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f f_90556_ = new Vector3f(1.0F, 0.0F, 0.0F);
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float xRot;
    private float yRot;

    /** Each frame: the view moves to the entity's eyes and takes its rotation; forward, up and left turn with it. */
    public void setup(Entity entity) {
        position = entity.m_146892_();
        xRot = entity.m_146909_();
        yRot = entity.m_146908_();
        f_90559_.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
        f_90554_.set(0.0F, 0.0F, 1.0F).rotate(f_90559_);
        f_90555_.set(0.0F, 1.0F, 0.0F).rotate(f_90559_);
        f_90556_.set(1.0F, 0.0F, 0.0F).rotate(f_90559_);
    }

    public Vec3 m_90583_() { return position; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public Quaternionf m_253121_() { return f_90559_; }
    public Vector3f m_253058_() { return f_90554_; }
    public Vector3f m_253028_() { return f_90555_; }
    public Vector3f m_252775_() { return f_90556_; }
    /**
     * Always NONE here, whereas Minecraft reports lava, water or powder snow at the camera.
     */
    public FogType m_167685_() { return FogType.NONE; }
}
