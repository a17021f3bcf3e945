// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Plain: steps the mob straight toward the wanted position at its movement speed. */
public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_, f_24976_, f_24977_;
    protected double f_24978_;
    protected boolean hasWanted;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x;
        f_24976_ = y;
        f_24977_ = z;
        f_24978_ = speed;
        hasWanted = true;
    }

    /**
     * This stub moves the mob by setting its position one speed step closer, with no collision;
     * Minecraft turns it at most 90 degrees and sets its forward speed.
     */
    public void m_8126_() {
        if (!hasWanted) return;
        double dx = f_24975_ - f_24974_.m_20185_(), dy = f_24976_ - f_24974_.m_20186_(), dz = f_24977_ - f_24974_.m_20189_();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = f_24974_.m_21133_(Attributes.f_22279_) * f_24978_;
        if (distance > 1.0E-4) f_24974_.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        if (distance <= step || step <= 0.0) {
            if (step > 0.0) f_24974_.m_6034_(f_24975_, f_24976_, f_24977_);
            hasWanted = false;
        } else {
            double scale = step / distance;
            f_24974_.m_6034_(f_24974_.m_20185_() + dx * scale, f_24974_.m_20186_() + dy * scale, f_24974_.m_20189_() + dz * scale);
        }
        f_24974_.m_5618_(f_24974_.m_146908_());
    }
}
