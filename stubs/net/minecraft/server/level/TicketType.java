// Plain stand-in for the host's (Minecraft's) TicketType: a kind of chunk-loading ticket and how long it lasts.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    /** POST_TELEPORT: keeps chunks loaded for a few ticks after a teleport, keyed by entity id. */
    public static final TicketType<Integer> f_9448_ = new TicketType<>("post_teleport", Integer::compareTo, 5L);

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    /** timeout: ticks a ticket lasts (0 = until removed). */
    public long m_9467_() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
