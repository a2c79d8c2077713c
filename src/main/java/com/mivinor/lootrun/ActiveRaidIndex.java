/*
 * Keeps a cached snapshot of active raid sessions, built from each online player's GameData and
 * indexed three ways: by session id, by dimension and by player UUID. The tick hook and the
 * lookups sessionFor and sessionsIn all run the same staleness check, so the snapshot is rebuilt
 * at most once every 5 server ticks and lookups in between reuse it. A rebuild groups players by
 * session id into mutable builders, then freezes each builder into an immutable RaidSession and
 * fills all three maps from the same records. Calling clear empties the maps and resets the tick
 * marker, so the next lookup rebuilds.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class ActiveRaidIndex {
    /**
     * Insertion order follows the order rebuild first met each session in the player list, so
     * sessions() returns them in that order.
     */
    private static final Map<String, RaidSession> BY_SESSION = new LinkedHashMap<>();
    private static final Map<ResourceKey<Level>, List<RaidSession>> BY_DIMENSION = new HashMap<>();
    private static final Map<UUID, RaidSession> BY_PLAYER = new HashMap<>();
    private static final int REBUILD_INTERVAL_TICKS = 5;
    /**
     * Integer.MIN_VALUE marks "never built"; shouldRebuild treats it as stale, and clear()
     * restores it.
     */
    private static int lastRebuildTick = Integer.MIN_VALUE;

    private ActiveRaidIndex() {
    }

    static void tick(MinecraftServer server) {
        if (server != null && shouldRebuild(server.m_129921_())) {
            rebuild(server);
        }
    }

    public static RaidSession sessionFor(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        // The lookup may trigger a rebuild first; otherwise the answer can be up to 4 ticks old.
        ensureCurrent(player.m_20194_());
        return BY_PLAYER.get(player.m_20148_());
    }

    public static boolean hasActiveRaid(ServerLevel level) {
        return !sessionsIn(level).isEmpty();
    }

    static List<RaidSession> sessions() {
        // Returns an unmodifiable copy, so callers cannot change the index through it.
        return List.copyOf(BY_SESSION.values());
    }

    public static boolean hasActiveCustomMapRuntime(ServerLevel level) {
        return level != null && CustomMapManager.isCustomDimension(level.m_46472_()) && hasActiveRaid(level);
    }

    public static List<RaidSession> sessionsIn(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        ensureCurrent(level.m_7654_());
        // The list returned is the index's own ArrayList for that dimension, not a copy; a rebuild
        // drops it from the map and builds new lists rather than clearing the old one.
        return BY_DIMENSION.getOrDefault(level.m_46472_(), List.of());
    }

    static RaidZone activeZoneAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        // The first session whose zone contains pos wins; sessions with no center set give a null
        // zone and are skipped.
        for (RaidSession session : sessionsIn(level)) {
            RaidZone zone = session.zone();
            if (zone != null && zone.contains(pos)) {
                return zone;
            }
        }
        return null;
    }

    static void clear() {
        BY_SESSION.clear();
        BY_DIMENSION.clear();
        BY_PLAYER.clear();
        lastRebuildTick = Integer.MIN_VALUE;
    }

    private static void ensureCurrent(MinecraftServer server) {
        if (server != null && shouldRebuild(server.m_129921_())) {
            rebuild(server);
        }
    }

    /**
     * A tick lower than the last rebuild (the counter went backwards) also forces a rebuild.
     * Example: last rebuild at 100, tick 104 gives 4 < 5 and no rebuild, while tick 105 rebuilds.
     */
    private static boolean shouldRebuild(int tick) {
        return lastRebuildTick == Integer.MIN_VALUE
                || tick < lastRebuildTick
                || tick - lastRebuildTick >= REBUILD_INTERVAL_TICKS;
    }

    private static void rebuild(MinecraftServer server) {
        BY_SESSION.clear();
        BY_DIMENSION.clear();
        BY_PLAYER.clear();
        // The tick is recorded before players are read, so a rebuild that throws part way still
        // counts as current until the interval passes.
        lastRebuildTick = server == null ? Integer.MIN_VALUE : server.m_129921_();
        if (server == null) {
            return;
        }
        Map<String, MutableRaidSession> mutable = new LinkedHashMap<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            GameData data = GameData.loadReadOnly(player);
            if (!data.isActiveSession()) {
                continue;
            }
            // A null or blank session id falls back to the player's UUID, so that player forms a
            // one-player session.
            String sessionId = data.sessionId == null || data.sessionId.isBlank() ? player.m_20148_().toString() : data.sessionId;
            // Dimension, map and difficulty come from the first player seen with this session id;
            // later players only add their UUID.
            MutableRaidSession session = mutable.computeIfAbsent(sessionId, ignored -> new MutableRaidSession(sessionId, player.m_284548_().m_46472_(), data.currentMap, data.raidDifficulty()));
            session.addPlayer(player.m_20148_());
            // The center takes X and Z from the first player with raidMapCenterSet, but Y from
            // that player's current position.
            if (!session.centerSet && data.raidMapCenterSet) {
                session.centerSet = true;
                session.center = new BlockPos(data.raidMapCenterX, player.m_20183_().m_123342_(), data.raidMapCenterZ);
            }
            // Spawn is the position of the first player added to the session.
            if (session.spawn == null) {
                session.spawn = player.m_20183_();
            }
        }
        for (MutableRaidSession mutableSession : mutable.values()) {
            RaidSession session = mutableSession.freeze();
            BY_SESSION.put(session.sessionId(), session);
            BY_DIMENSION.computeIfAbsent(session.dimension(), ignored -> new ArrayList<>()).add(session);
            for (UUID playerId : session.players()) {
                BY_PLAYER.put(playerId, session);
            }
        }
    }

    /**
     * Builder used only inside rebuild; it collects players and positions before freeze turns it
     * into a RaidSession.
     */
    private static final class MutableRaidSession {
        private final String sessionId;
        private final ResourceKey<Level> dimension;
        private final String mapId;
        private final int difficulty;
        private final List<UUID> players = new ArrayList<>();
        private boolean centerSet;
        private BlockPos center;
        private BlockPos spawn;

        private MutableRaidSession(String sessionId, ResourceKey<Level> dimension, String mapId, int difficulty) {
            this.sessionId = sessionId;
            this.dimension = dimension;
            this.mapId = mapId == null ? "" : mapId;
            this.difficulty = difficulty;
        }

        private void addPlayer(UUID playerId) {
            // Null ids and repeats are ignored, so each player appears once per session.
            if (playerId != null && !players.contains(playerId)) {
                players.add(playerId);
            }
        }

        private RaidSession freeze() {
            // An unset center or spawn becomes the BlockPos constant f_121853_. The player list is
            // copied so the record cannot see later changes.
            return new RaidSession(sessionId, dimension, mapId, difficulty, centerSet, center == null ? BlockPos.f_121853_ : center.m_7949_(), spawn == null ? BlockPos.f_121853_ : spawn.m_7949_(), List.copyOf(players));
        }
    }

    /**
     * Immutable view of one session; the players list is the unmodifiable copy made by freeze.
     */
    public record RaidSession(String sessionId, ResourceKey<Level> dimension, String mapId, int difficulty,
            boolean centerSet, BlockPos center, BlockPos spawn, List<UUID> players) {
        RaidZone zone() {
            // Without a set center there is no zone, even though center still holds the f_121853_
            // fallback.
            if (!centerSet) {
                return null;
            }
            return new RaidZone(center, spawn, RaidProfile.forDifficulty(difficulty));
        }
    }
}
