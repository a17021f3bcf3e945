// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.border;

public interface BorderChangeListener {
    void m_6312_(WorldBorder border, double x, double z);

    void m_6315_(WorldBorder border, double size);

    /**
     * Only centre and size changes are forwarded here; the real delegate forwards more.
     */
    class DelegateBorderChangeListener implements BorderChangeListener {
        private final WorldBorder target;

        public DelegateBorderChangeListener(WorldBorder target) {
            this.target = target;
        }

        public void m_6312_(WorldBorder border, double x, double z) {target.m_61949_(x, z);}

        public void m_6315_(WorldBorder border, double size) {target.m_61917_(size);}
    }
}
