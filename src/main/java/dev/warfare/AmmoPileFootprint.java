package dev.warfare;

import net.minecraft.core.Direction;

/** The way an admin-placed ammo pile faces, from the yaw stored with its point. */
final class AmmoPileFootprint {
    private AmmoPileFootprint() {
    }

    /** Like a pile placed by hand, it faces back toward whoever stood at the point looking along the yaw. */
    static Direction facing(float yaw) {
        // This is the opposite of the direction the yaw looks along.
        return Direction.m_122364_(yaw).m_122424_();
    }
}
