// Plain stand-in for the host's (Minecraft's) ServerChunkCache: a server level's chunks and loading tickets.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** addRegionTicket: keeps the chunks around pos loaded (timed tickets expire on their own). */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        long expiresAt = type.m_9467_() > 0 ? level.m_46467_() + type.m_9467_() : Long.MAX_VALUE;
        tickets.add(new Ticket(type, pos, distance, value, expiresAt));
    }

    /** hasChunk: the flat world has every chunk ready at once. */
    public boolean m_5563_(int chunkX, int chunkZ) {
        // Always true here, unlike Minecraft, which answers true only for loaded chunks.
        return true;
    }

    /** getChunkNow: the chunk at full status. */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.m_6325_(chunkX, chunkZ);
    }

    /** host: drops expired tickets. */
    void tick() {
        long now = level.m_46467_();
        tickets.removeIf(ticket -> ticket.expiresAt <= now);
    }

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value, long expiresAt) {
    }
}
