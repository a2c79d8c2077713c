/*
 * Puts a player into and out of a map-editing mode. begin checks that the player may edit and that
 * nobody else is editing or playing in the map's level. It then stores the map id, game mode and
 * inventory in a compound under the player's persistent data, fills the inventory with marker
 * tools, places marker blocks at the stored points and teleports the player to the map's arrival
 * anchor. finish reverses this: it removes those marker blocks, saves the template, restores
 * inventory and game mode and drops the compound. A non-blank currentMap result is what the
 * editing tools and events treat as "this player is editing".
 */
package com.mivinor.lootrun;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class CustomMapEditor {
    /**
     * Key of the persistent-data compound; its presence with a MapId is the editing state, so
     * finish removes it only after everything it holds has been restored.
     */
    private static final String TAG = "LootRunMapEditor";

    private CustomMapEditor() {}

    /**
     * Returns false without changing anything when any precondition fails: no player or server,
     * the m_7500_ check fails, the player is already editing, or the player's GameData has an
     * active session.
     */
    public static boolean begin(ServerPlayer player, String mapId) {
        if (player == null || player.m_20194_() == null || !player.m_7500_() || !currentMap(player).isBlank()
                || GameData.load(player).isActiveSession())
            return false;
        // The map id must resolve to a dimension, a loaded level and an arrival anchor; any null
        // stops here before the player's state is touched.
        ResourceKey<Level> dimension = CustomMapManager.dimension(player.m_20194_(), mapId);
        ServerLevel level = dimension == null ? null : player.m_20194_().m_129880_(dimension);
        BlockPos spawn = dimension == null ? null : CustomMapManager.safeArrivalAnchor(level);
        if (level == null || spawn == null) return false;
        // Only one editor at a time, and never while a session is running in that map
        if (level.m_6907_().stream().anyMatch(other -> GameData.load(other).isActiveSession() || !currentMap(other).isBlank()))
            return false;
        // Snapshot taken before the inventory is cleared; finish reads GameMode back with SURVIVAL
        // as fallback and loads Inventory into the cleared inventory.
        CompoundTag edit = new CompoundTag();
        edit.m_128359_("MapId", mapId);
        edit.m_128359_("GameMode", player.f_8941_.m_9290_().m_46405_());
        edit.m_128365_("Inventory", player.m_150109_().m_36026_(new ListTag()));
        player.getPersistentData().m_128365_(TAG, edit);
        player.m_150109_().m_6211_();
        player.m_143403_(GameType.CREATIVE);
        player.m_150109_().m_6836_(0, new ItemStack(LootRunItems.EXTRACTION_MARKER_TOOL.get()));
        player.m_150109_().m_6836_(1, new ItemStack(LootRunItems.MAP_SPAWN_MARKER_TOOL.get()));
        // Slots 2 to 6 hold one chest tool per loot config entry, in config order; with seven
        // entries only the first five get a slot, and with none those slots stay empty.
        int chestSlot = 2;
        for (MapLootChestConfig.Entry entry : MapLootChestConfig.load(player.m_20194_())) {
            if (chestSlot >= 7) break;
            player.m_150109_().m_6836_(chestSlot++, MapLootChestItem.stack(entry));
        }
        ItemStack taskPoint = new ItemStack(LootRunItems.TASK_POINT_MARKER_TOOL.get());
        taskPoint.m_41714_(Text.tr("item.lootrun.task_point_marker_tool.default"));
        player.m_150109_().m_6836_(7, taskPoint);
        player.m_150109_().m_6836_(8, new ItemStack(LootRunItems.EXIT_MAP_EDITOR.get()));
        // Show the configured points as marker blocks while editing
        for (BlockPos point : CustomMapManager.extractionPoints(player.m_20194_(), dimension)) {
            // A marker is placed only where the current state passes m_247087_; finish later
            // clears a point only if its block still matches the marker block, so pre-existing
            // blocks there stay.
            if (level.m_8055_(point).m_247087_()) level.m_7731_(point, LootRunBlocks.EXTRACTION_MARKER.get().m_49966_(), 3);
        }
        for (BlockPos point : CustomMapManager.spawnPoints(player.m_20194_(), dimension)) {
            if (level.m_8055_(point).m_247087_()) level.m_7731_(point, Blocks.f_50336_.m_49966_(), 3);
        }
        for (List<BlockPos> points : CustomMapManager.taskPoints(player.m_20194_(), dimension).values()) {
            for (BlockPos point : points) {
                if (level.m_8055_(point).m_247087_()) level.m_7731_(point, Blocks.f_50340_.m_49966_(), 3);
            }
        }
        // Half-block offsets put the player at the centre of the anchor block: anchor (10, 64, -3)
        // gives (10.5, 64, -2.5).
        player.m_8999_(level, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        LootRunMod.syncPlayerInventory(player);
        player.m_5661_(Text.tr(Text.key("message.custom_map_edit_started")), false);
        return true;
    }

    /**
     * Does nothing when the player is not editing or there is no server; teleportHome chooses
     * whether the player is sent to the hideout afterwards.
     */
    public static void finish(ServerPlayer player, boolean teleportHome) {
        String mapId = currentMap(player);
        if (mapId.isBlank() || player.m_20194_() == null) return;
        // Read before cleanup; the compound is removed only after inventory and game mode have
        // been restored from it.
        CompoundTag edit = player.getPersistentData().m_128469_(TAG);
        ResourceKey<Level> dimension = CustomMapManager.dimension(player.m_20194_(), mapId);
        ServerLevel level = dimension == null ? null : player.m_20194_().m_129880_(dimension);
        // If the dimension or level no longer resolves, marker cleanup and template saving are
        // skipped, but the inventory and game mode are still restored.
        if (level != null) {
            // Remove the marker blocks before the template is saved
            for (BlockPos point : CustomMapManager.extractionPoints(player.m_20194_(), dimension)) {
                if (level.m_8055_(point).m_60713_(LootRunBlocks.EXTRACTION_MARKER.get())) level.m_7471_(point, false);
            }
            for (BlockPos point : CustomMapManager.spawnPoints(player.m_20194_(), dimension)) {
                if (level.m_8055_(point).m_60713_(Blocks.f_50336_)) level.m_7471_(point, false);
            }
            for (List<BlockPos> points : CustomMapManager.taskPoints(player.m_20194_(), dimension).values()) {
                for (BlockPos point : points) {
                    if (level.m_8055_(point).m_60713_(Blocks.f_50340_)) level.m_7471_(point, false);
                }
            }
            CustomMapManager.saveEditedTemplate(player.m_20194_(), mapId);
        }
        player.m_150109_().m_6211_();
        player.m_150109_().m_36035_(edit.m_128437_("Inventory", 10));
        player.m_143403_(GameType.m_46402_(edit.m_128461_("GameMode"), GameType.SURVIVAL));
        player.getPersistentData().m_128473_(TAG);
        if (teleportHome) ExtractionDimensions.teleport(player, ExtractionDimensions.HIDEOUT);
        LootRunMod.syncPlayerInventory(player);
        player.m_5661_(Text.tr(Text.key("message.custom_map_edit_finished")), false);
    }

    /**
     * Returns an empty string for a null player or when the compound is absent with the expected
     * type, so callers can test isBlank.
     */
    public static String currentMap(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128425_(TAG, 10)
                ? player.getPersistentData().m_128469_(TAG).m_128461_("MapId")
                : "";
    }
}
