// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Plain: turns the mob's head (and pitch) toward the wanted point on tick. */
public class LookControl {
    protected final Mob f_24937_;
    protected double f_24941_, f_24942_, f_24943_;
    protected int lookAtCooldown;

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    /**
     * yMax and xMax are ignored, and the head snaps straight to the point on tick; Minecraft turns
     * it by at most those degrees per tick.
     */
    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24941_ = x;
        f_24942_ = y;
        f_24943_ = z;
        lookAtCooldown = 2;
    }
    public void m_24960_(Entity target, float yMax, float xMax) { m_24950_(target.m_20185_(), target.m_20188_(), target.m_20189_(), yMax, xMax); }
    public void setLookAt(Entity target, float yMax, float xMax) { m_24960_(target, yMax, xMax); }

    public void m_8128_() {
        if (lookAtCooldown <= 0) return;
        lookAtCooldown--;
        double dx = f_24941_ - f_24937_.m_20185_(), dy = f_24942_ - f_24937_.m_20188_(), dz = f_24943_ - f_24937_.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
            f_24937_.m_5616_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
            f_24937_.m_146926_((float) -Math.toDegrees(Math.atan2(dy, flat)));
        }
    }
}
