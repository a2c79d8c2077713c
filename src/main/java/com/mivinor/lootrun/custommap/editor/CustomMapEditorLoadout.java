/*
 * Replaces a player's inventory with the editor tools in fixed hotbar slots. These are the
 * extraction marker, the spawn marker, the first configured loot chest preset, a task-point marker
 * carrying default text, and the exit tool. The slot constants are package-visible to the other
 * editor classes.
 */
package com.mivinor.lootrun.custommap.editor;

import com.mivinor.lootrun.LootRunItems;
import com.mivinor.lootrun.MapLootChestConfig;
import com.mivinor.lootrun.Text;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only; the slots from FIRST_LOOT_CHEST_SLOT up to LAST_LOOT_CHEST_SLOT, 2 to 6, are the
 * loot chest range, and install fills only slot 2.
 */
final class CustomMapEditorLoadout {
    static final int EXTRACTION_SLOT = 0;
    static final int SPAWN_SLOT = 1;
    static final int FIRST_LOOT_CHEST_SLOT = 2;
    static final int LAST_LOOT_CHEST_SLOT = 6;
    static final int TASK_POINT_SLOT = 7;
    static final int EXIT_SLOT = 8;

    private CustomMapEditorLoadout() {
    }

    static void install(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        // The inventory is cleared first. CustomMapEditor.begin saves it beforehand, and this is
        // what lets finish bring it back.
        player.m_150109_().m_6211_();
        // Keep the author tools in a fixed hotbar order.
        player.m_150109_().m_6836_(EXTRACTION_SLOT, new ItemStack(LootRunItems.CUSTOM_MAP_EXTRACTION_MARKER_TOOL.get()));
        player.m_150109_().m_6836_(SPAWN_SLOT, new ItemStack(LootRunItems.CUSTOM_MAP_SPAWN_MARKER_TOOL.get()));
        List<MapLootChestConfig.Entry> presets = MapLootChestConfig.load(player.m_20194_());
        // Slot 2 is filled only when MapLootChestConfig has at least one entry, and it always uses
        // entry 0; with no presets, that slot stays empty.
        if (!presets.isEmpty()) {
            player.m_150109_().m_6836_(FIRST_LOOT_CHEST_SLOT, MapLootChestItem.stack(presets.get(0)));
        }
        ItemStack taskMarker = new ItemStack(LootRunItems.AUTHOR_TASK_POINT_MARKER_TOOL.get());
        taskMarker.m_41714_(Text.tr("item.lootrun.task_point_marker_tool.default"));
        player.m_150109_().m_6836_(TASK_POINT_SLOT, taskMarker);
        player.m_150109_().m_6836_(EXIT_SLOT, new ItemStack(LootRunItems.CUSTOM_MAP_EXIT_TOOL.get()));
    }

}
