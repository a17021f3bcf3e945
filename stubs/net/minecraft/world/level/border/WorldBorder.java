// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.border;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 59_999_968;
    private final List<BorderChangeListener> listeners = new ArrayList<>();

    public void m_61949_(double x, double z) {
        centerX = x;
        centerZ = z;
        for (BorderChangeListener listener : List.copyOf(listeners)) listener.m_6312_(this, x, z);
    }

    public void m_61917_(double size) {
        this.size = size;
        for (BorderChangeListener listener : List.copyOf(listeners)) listener.m_6315_(this, size);
    }

    public double m_61955_() {return Math.max(centerX - size / 2, -29_999_984);}
    public double m_61956_() {return Math.max(centerZ - size / 2, -29_999_984);}
    public double m_61957_() {return Math.min(centerX + size / 2, 29_999_984);}
    public double m_61958_() {return Math.min(centerZ + size / 2, 29_999_984);}

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
    }

    public void m_61929_(BorderChangeListener listener) {listeners.add(listener);}

    public Settings m_61970_() {return new Settings(centerX, centerZ, size);}

    /**
     * This applies only the centre and size; real settings also carry damage, warning and lerp
     * values.
     */
    public void m_61931_(Settings settings) {
        m_61949_(settings.centerX, settings.centerZ);
        m_61917_(settings.size);
    }

    public static class Settings {
        final double centerX;
        final double centerZ;
        final double size;

        Settings(double centerX, double centerZ, double size) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.size = size;
        }
    }
}
