/*
 * Moves a player into and out of an edit session for one custom map. begin checks eligibility and
 * saves the player's map id, game mode and inventory under the TAG compound in persistent data. It
 * then switches the player to creative, installs the author loadout, places visible marker blocks
 * at the stored extraction, spawn and task points, and teleports the player to the map's arrival
 * anchor. finish reverses this: it clears those marker blocks, saves the edited template, restores
 * the saved inventory and game mode, and removes TAG. currentMap reads TAG, and other code uses it
 * to test whether a player is editing; a blank result means they are not.
 */
package com.mivinor.lootrun.custommap.editor;

import com.mivinor.lootrun.CustomMapManager;
import com.mivinor.lootrun.ExtractionDimensions;
import com.mivinor.lootrun.GameData;
import com.mivinor.lootrun.LootRunBlocks;
import com.mivinor.lootrun.LootRunMod;
import com.mivinor.lootrun.Text;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class CustomMapEditor {
    /**
     * A compound under this key in a player's persistent data marks an open edit session. Removing
     * it ends the session as far as currentMap is concerned.
     */
    private static final String TAG = "LootRunMapEditor";

    private CustomMapEditor() {
    }

    public static boolean begin(ServerPlayer player, String mapId) {
        // begin changes nothing and returns false on any failed check. Checks cover a null player
        // or server, m_7500_() being false, an edit already open, and an active GameData session.
        if (player == null || player.m_20194_() == null || !player.m_7500_() || !currentMap(player).isBlank() || GameData.load(player).isActiveSession()) {
            return false;
        }
        ResourceKey<Level> dimension = CustomMapManager.dimension(player.m_20194_(), mapId);
        if (dimension == null || !CustomMapManager.canEnter(player.m_20194_(), dimension)) {
            return false;
        }
        ServerLevel level = dimension == null ? null : player.m_20194_().m_129880_(dimension);
        BlockPos arrival = dimension == null ? null : CustomMapManager.safeArrivalAnchor(level);
        if (level == null || arrival == null) {
            return false;
        }
        // begin refuses if any player already in the target level is in an active session or
        // editing. This keeps one editor per map and no editing during a run there.
        if (level.m_6907_().stream()
                .anyMatch(other -> GameData.load(other).isActiveSession() || !currentMap(other).isBlank())) {
            return false;
        }

        // The record is written before the mode change and loadout install, because install clears
        // the inventory. finish can only restore what is stored here under Inventory and GameMode.
        CompoundTag edit = new CompoundTag();
        edit.m_128359_("MapId", mapId);
        edit.m_128359_("GameMode", player.f_8941_.m_9290_().m_46405_());
        edit.m_128365_("Inventory", player.m_150109_().m_36026_(new ListTag()));
        player.getPersistentData().m_128365_(TAG, edit);

        player.m_143403_(GameType.CREATIVE);
        CustomMapEditorLoadout.install(player);
        // A marker is placed only where the current state passes m_247087_(), so existing blocks
        // at a stored point are not overwritten. finish later removes only blocks that match these
        // same marker types.
        for (BlockPos extraction : CustomMapManager.extractionPoints(player.m_20194_(), dimension)) {
            if (level.m_8055_(extraction).m_247087_()) {
                level.m_7731_(extraction, LootRunBlocks.EXTRACTION_MARKER.get().m_49966_(), 3);
            }
        }
        for (BlockPos spawn : CustomMapManager.spawnPoints(player.m_20194_(), dimension)) {
            if (level.m_8055_(spawn).m_247087_()) {
                level.m_7731_(spawn, Blocks.f_50336_.m_49966_(), 3);
            }
        }
        for (List<BlockPos> positions : CustomMapManager.taskPoints(player.m_20194_(), dimension).values()) {
            for (BlockPos task : positions) {
                if (level.m_8055_(task).m_247087_()) {
                    level.m_7731_(task, Blocks.f_50340_.m_49966_(), 3);
                }
            }
        }
        // The player lands centred on the anchor block. An anchor at 10, 64, -3 gives a target of
        // 10.5, 64, -2.5, and the current yaw and pitch are kept.
        player.m_8999_(
                level,
                arrival.m_123341_() + 0.5D,
                arrival.m_123342_(),
                arrival.m_123343_() + 0.5D,
                player.m_146908_(),
                player.m_146909_());
        LootRunMod.syncPlayerInventory(player);
        player.m_5661_(Text.tr(Text.key("message.custom_map_edit_started")), false);
        return true;
    }

    /**
     * finish does nothing for a player who is not editing. If the map's level cannot be found,
     * marker cleanup and the template save are skipped, but inventory, game mode and TAG are still
     * restored.
     */
    public static void finish(ServerPlayer player, boolean teleportHome) {
        String mapId = currentMap(player);
        if (mapId.isBlank() || player.m_20194_() == null) {
            return;
        }
        CompoundTag edit = player.getPersistentData().m_128469_(TAG);
        ResourceKey<Level> dimension = CustomMapManager.dimension(player.m_20194_(), mapId);
        ServerLevel level = dimension == null ? null : player.m_20194_().m_129880_(dimension);
        if (level != null) {
            for (BlockPos extraction : CustomMapManager.extractionPoints(player.m_20194_(), dimension)) {
                // Only positions still holding the marker block are cleared, so a block the editor
                // put in its place stays. The clearing comes before saveEditedTemplate, so the
                // template is saved without the markers.
                if (level.m_8055_(extraction).m_60713_(LootRunBlocks.EXTRACTION_MARKER.get())) {
                    level.m_7471_(extraction, false);
                }
            }
            for (BlockPos spawn : CustomMapManager.spawnPoints(player.m_20194_(), dimension)) {
                if (level.m_8055_(spawn).m_60713_(Blocks.f_50336_)) {
                    level.m_7471_(spawn, false);
                }
            }
            for (List<BlockPos> positions : CustomMapManager.taskPoints(player.m_20194_(), dimension).values()) {
                for (BlockPos task : positions) {
                    if (level.m_8055_(task).m_60713_(Blocks.f_50340_)) {
                        level.m_7471_(task, false);
                    }
                }
            }
            CustomMapManager.saveEditedTemplate(player.m_20194_(), mapId);
        }
        // The current editor inventory is discarded, then the saved list of compound entries (NBT
        // type 10) is loaded back. The game mode is looked up from its saved name, with
        // GameType.SURVIVAL passed as the fallback.
        player.m_150109_().m_6211_();
        player.m_150109_().m_36035_(edit.m_128437_("Inventory", 10));
        player.m_143403_(GameType.m_46402_(edit.m_128461_("GameMode"), GameType.SURVIVAL));
        // TAG is removed only after everything else is restored. After this, currentMap returns ""
        // and another begin is allowed.
        player.getPersistentData().m_128473_(TAG);
        if (teleportHome) {
            ExtractionDimensions.teleport(player, ExtractionDimensions.HIDEOUT);
        }
        LootRunMod.syncPlayerInventory(player);
        player.m_5661_(Text.tr(Text.key("message.custom_map_edit_finished")), false);
    }

    public static String currentMap(ServerPlayer player) {
        // A compound (NBT type 10) must be stored under TAG; anything else, including a null
        // player, counts as not editing.
        if (player == null || !player.getPersistentData().m_128425_(TAG, 10)) {
            return "";
        }
        return player.getPersistentData().m_128469_(TAG).m_128461_("MapId");
    }
}
