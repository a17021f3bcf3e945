// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;

    /**
     * Comparator and timeout are ignored here, unlike Minecraft, which keeps both.
     */
    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int timeout) {
        return new TicketType<>(name, comparator, timeout);
    }

    @Override public String toString() {return name;}
}
