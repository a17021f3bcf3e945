// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft;

import java.net.URI;

public class Util {
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }
    /**
     * Always UNKNOWN here, where Minecraft detects the host platform.
     */
    public static OS m_137581_() { return OS.UNKNOWN; }

    public enum OS {
        UNKNOWN;

        /** No desktop here: the link is printed instead of opened. */
        public void m_137648_(URI uri) { System.out.println("open " + uri); }
    }
}
