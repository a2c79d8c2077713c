/*
 * Routes players between the LootRun hideout and raid dimensions and keeps the hideout's fallback
 * platform built. Raid ids are resolved through a fixed alias table or parsed as resource ids,
 * then filtered by isAvailable, which gates only the city raid dimension on the Lost Cities mod.
 * teleport finds the server level for a key and places the player at the fixed hideout spawn or at
 * a surface position in the destination. ensureHideout prefers a custom template and otherwise
 * lays a square floor, places four terminals, and then asks the light engine to recheck every
 * block it changed.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.fml.ModList;

/** Centralizes LootRun hideout and raid dimension routing. */
public final class ExtractionDimensions {
    public static final String LOST_CITIES_MOD_ID = "lostcities";
    public static final String ENDER_DRAGON_BATTLE = "lootrun:ender_dragon_battle";
    public static final ResourceKey<Level> HIDEOUT = key("hideout");
    public static final ResourceKey<Level> CITY_RAID = key("city_raid");
    /**
     * Several aliases share one key: "end" and the dragon battle id map to the same level key, and
     * six city spellings all map to CITY_RAID, so their availability is decided by that one key.
     */
    private static final Map<String, ResourceKey<Level>> RAIDS = Map.of(
            "overworld", Level.f_46428_,
            "nether", Level.f_46429_, "end", Level.f_46430_,
            ENDER_DRAGON_BATTLE, Level.f_46430_,
            "city", CITY_RAID, "city_raid", CITY_RAID,
            "lostcity", CITY_RAID, "lost_city", CITY_RAID,
            "lostcities", CITY_RAID, "lostcities:lostcity", CITY_RAID);
    private static final BlockPos HIDEOUT_SPAWN = new BlockPos(0, 80, 0);
    /**
     * The platform spans -32..32 on both axes, which is 65 by 65 = 4225 floor positions; the outer
     * ring of 256 of them gets the trim block.
     */
    private static final int HIDEOUT_PLATFORM_RADIUS = 32;

    private ExtractionDimensions() {}

    public static boolean isDragonBattleEntry(String id) { return ENDER_DRAGON_BATTLE.equals(id); }

    /**
     * The dragon battle entry keeps its own id even though it resolves to the same key as "end",
     * so its unlock stays separate. Any other entry unlocks by its destination's location string,
     * which lets aliases of one dimension share an unlock; with no destination the raw map id is
     * used.
     */
    public static String unlockKey(String mapId, ResourceKey<Level> destination) {
        if (isDragonBattleEntry(mapId)) return ENDER_DRAGON_BATTLE;
        return destination == null ? mapId : destination.m_135782_().toString();
    }

    public static boolean isUnlockableEntry(String id) {
        ResourceLocation dimension = ResourceLocation.m_135820_(id);
        if (dimension == null) return false;
        String value = dimension.toString();
        // Read as dragon battle OR (available AND none of the excluded ids), so the dragon battle
        // id is accepted without the availability check; ids that fail to parse are rejected
        // above.
        return isDragonBattleEntry(value) || isAvailable(dimension) && !dimension.equals(HIDEOUT.m_135782_())
                && !"minecraft:overworld".equals(value) && !"lootrun:overworld".equals(value)
                && !"lootrun:terrain".equals(value) && !"lootrun:worldgen".equals(value)
                && !"lootrun:lost_city".equals(value);
    }

    /** Resolves a raid alias or a dimension resource id to an available dimension key. */
    public static ResourceKey<Level> raid(String id) {
        ResourceKey<Level> alias = RAIDS.get(id);
        // A known alias never falls through to raw parsing, so "city" without Lost Cities loaded
        // returns null rather than being tried as a resource id.
        if (alias != null) return isAvailable(alias) ? alias : null;
        ResourceLocation rawId = ResourceLocation.m_135820_(id);
        // Any parsable id other than the city raid passes isAvailable, so a name with no matching
        // level still gets a key here and is only rejected by the server-level lookup in teleport.
        if (rawId != null && isAvailable(rawId)) {
            return ResourceKey.m_135785_(Registries.f_256858_, rawId);
        }
        return null;
    }

    public static boolean isAvailable(ResourceKey<Level> dimension) {
        return dimension != null && isAvailable(dimension.m_135782_());
    }

    public static boolean isAvailable(ResourceLocation dimension) {
        if (dimension == null) return false;
        if (CITY_RAID.m_135782_().equals(dimension)) return ModList.get().isLoaded(LOST_CITIES_MOD_ID);
        return true;
    }

    /**
     * Every level except the hideout counts as a raid, including vanilla dimensions.
     */
    public static boolean isRaid(Level level) {
        return !level.m_46472_().equals(HIDEOUT);
    }

    public static boolean teleport(ServerPlayer player, ResourceKey<Level> destination) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        // Each failure (no server, unavailable key, no loaded level) returns false before the
        // player is moved.
        if (!isAvailable(destination)) return false;
        ServerLevel level = server.m_129880_(destination);
        if (level == null) {
            return false;
        }
        BlockPos spawn = destination.equals(HIDEOUT) ? hideoutSpawn(level) : safeSpawn(level);
        // Adding 0.5 on x and z centres the player on the block and adding 1.0 puts them one block
        // above it; the hideout spawn (0, 80, 0) gives 0.5, 81.0, 0.5. The player's current
        // rotation values are passed through unchanged.
        player.m_8999_(level, spawn.m_123341_() + 0.5, spawn.m_123342_() + 1.0, spawn.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        return true;
    }

    public static BlockPos hideoutRespawnPos() {
        return HIDEOUT_SPAWN.m_7494_();
    }

    public static String displayName(ResourceKey<Level> dimension) {
        return dimension.m_135782_().m_135815_();
    }

    private static BlockPos safeSpawn(ServerLevel level) {
        BlockPos shared = level.m_220360_();
        // Uses the level's shared spawn column and asks the MOTION_BLOCKING_NO_LEAVES heightmap
        // for the surface position in it, starting from the level's minimum height.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(shared.m_123341_(), level.m_141937_(), shared.m_123343_()));
    }

    private static BlockPos hideoutSpawn(ServerLevel level) {
        return HIDEOUT_SPAWN;
    }

    /**
     * The fallback platform is only built when the custom template call returns false.
     */
    public static void ensureHideout(ServerLevel level) {
        if (HideoutTemplateManager.ensureCustomTemplate(level)) {
            return;
        }
        ensureHideoutPlatform(level);
    }

    private static void ensureHideoutPlatform(ServerLevel level) {
        int y = HIDEOUT_SPAWN.m_123342_();
        var floor = Blocks.f_152555_.m_49966_();
        var trim = Blocks.f_152589_.m_49966_();
        // Captured before the floor loop edits any block, so whether all four terminals are
        // force-placed depends on the spawn block's state before this pass.
        boolean initializeTerminals = chunkLoaded(level, HIDEOUT_SPAWN) && level.m_8055_(HIDEOUT_SPAWN).m_60795_();
        List<BlockPos> changedBlocks = new ArrayList<>();
        for (int x = -HIDEOUT_PLATFORM_RADIUS; x <= HIDEOUT_PLATFORM_RADIUS; x++) {
            for (int z = -HIDEOUT_PLATFORM_RADIUS; z <= HIDEOUT_PLATFORM_RADIUS; z++) {
                boolean edge = Math.abs(x) == HIDEOUT_PLATFORM_RADIUS || Math.abs(z) == HIDEOUT_PLATFORM_RADIUS;
                BlockPos floorPos = new BlockPos(x, y, z);
                // Positions in chunks that are not loaded are skipped without being loaded, and
                // only positions failing the state check are overwritten, so repeated calls leave
                // existing floor alone. Both the floor block and the one above it are queued for
                // relighting.
                if (chunkLoaded(level, floorPos) && !level.m_8055_(floorPos).m_60804_(level, floorPos)) {
                    level.m_7731_(floorPos, edge ? trim : floor, 3);
                    changedBlocks.add(floorPos.m_7949_());
                    changedBlocks.add(floorPos.m_7494_().m_7949_());
                }
            }
        }

        // These placements ignore the current blocks; the checks below then only re-place a
        // terminal whose base block, terminal block or block entity does not match.
        if (initializeTerminals) {
            placeHideoutTerminal(level, new BlockPos(-3, y + 1, -5), LootRunBlocks.STASH_TERMINAL.get().m_49966_(), changedBlocks);
            placeHideoutTerminal(level, new BlockPos(0, y + 1, -5), LootRunBlocks.TRADE_TERMINAL.get().m_49966_(), changedBlocks);
            placeHideoutTerminal(level, new BlockPos(3, y + 1, -5), LootRunBlocks.MAP_TERMINAL.get().m_49966_(), changedBlocks);
            placeHideoutTerminal(level, new BlockPos(6, y + 1, -5), LootRunBlocks.TASK_TERMINAL.get().m_49966_(), changedBlocks);
        }

        BlockPos stashTerminalBase = new BlockPos(-3, y + 1, -5);
        if (chunkLoaded(level, stashTerminalBase)
                && !isHideoutTerminal(level, stashTerminalBase, LootRunBlocks.STASH_TERMINAL.get())) {
            placeHideoutTerminal(level, stashTerminalBase, LootRunBlocks.STASH_TERMINAL.get().m_49966_(), changedBlocks);
        }

        BlockPos tradeTerminalBase = new BlockPos(0, y + 1, -5);
        if (chunkLoaded(level, tradeTerminalBase)
                && !isHideoutTerminal(level, tradeTerminalBase, LootRunBlocks.TRADE_TERMINAL.get())) {
            placeHideoutTerminal(level, tradeTerminalBase, LootRunBlocks.TRADE_TERMINAL.get().m_49966_(), changedBlocks);
        }

        // Same test as isHideoutTerminal with the map terminal, written out inline.
        BlockPos mapTerminalBase = new BlockPos(3, y + 1, -5);
        if (chunkLoaded(level, mapTerminalBase)
                && (!level.m_8055_(mapTerminalBase).m_60713_(LootRunBlocks.MAP_TERMINAL_BASE.get())
                || !level.m_8055_(mapTerminalBase.m_7494_()).m_60713_(LootRunBlocks.MAP_TERMINAL.get())
                || !(level.m_7702_(mapTerminalBase.m_7494_()) instanceof MapTerminalBlockEntity))) {
            placeHideoutTerminal(level, mapTerminalBase, LootRunBlocks.MAP_TERMINAL.get().m_49966_(), changedBlocks);
        }

        BlockPos taskTerminalBase = new BlockPos(6, y + 1, -5);
        if (chunkLoaded(level, taskTerminalBase)
                && !isHideoutTerminal(level, taskTerminalBase, LootRunBlocks.TASK_TERMINAL.get())) {
            placeHideoutTerminal(level, taskTerminalBase, LootRunBlocks.TASK_TERMINAL.get().m_49966_(), changedBlocks);
        }

        refreshHideoutLighting(level, changedBlocks);
    }

    /**
     * Always writes the shared terminal base block below the given terminal state, and queues the
     * base, the terminal and the block above it for relighting.
     */
    private static void placeHideoutTerminal(ServerLevel level, BlockPos basePos, BlockState terminalState,
            List<BlockPos> changedBlocks) {
        if (!chunkLoaded(level, basePos)) return;
        level.m_7731_(basePos, LootRunBlocks.MAP_TERMINAL_BASE.get().m_49966_(), 3);
        level.m_7731_(basePos.m_7494_(), terminalState, 3);
        changedBlocks.add(basePos.m_7949_());
        changedBlocks.add(basePos.m_7494_().m_7949_());
        changedBlocks.add(basePos.m_6630_(2).m_7949_());
    }

    private static boolean isHideoutTerminal(ServerLevel level, BlockPos basePos, Block terminal) {
        if (!chunkLoaded(level, basePos)) return false;
        return level.m_8055_(basePos).m_60713_(LootRunBlocks.MAP_TERMINAL_BASE.get())
                && level.m_8055_(basePos.m_7494_()).m_60713_(terminal)
                && level.m_7702_(basePos.m_7494_()) instanceof MapTerminalBlockEntity;
    }

    private static boolean chunkLoaded(ServerLevel level, BlockPos pos) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, 16 blocks per chunk;
        // for a terminal at x = -3, z = -5 both give chunk -1, and the platform edge x = 32 gives
        // chunk 2.
        return level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Rechecks lighting at every changed hideout block position. */
    private static void refreshHideoutLighting(ServerLevel level, List<BlockPos> changedBlocks) {
        if (changedBlocks.isEmpty()) {
            return;
        }
        for (BlockPos pos : changedBlocks) {
            level.m_5518_().m_7174_(pos);
        }
    }

    /**
     * Builds a level key in the lootrun namespace, so key("hideout") names lootrun:hideout.
     */
    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_("lootrun:" + path));
    }
}
