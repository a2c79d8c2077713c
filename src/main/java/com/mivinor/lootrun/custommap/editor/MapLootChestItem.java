/*
 * Turns a clicked block into a loot chest registered for the player's current custom map. stack()
 * builds a tool that carries a loot table id and a display name in its tag. The use handler
 * resolves the map through CustomMapEditor and reads the table id back. It then places or reuses a
 * chest, clears its template contents and records it through CustomMapManager, sending the result
 * message to the player. Sneak-clicking a chest that is already registered opens a table picker
 * over LootRunNetwork instead, and the tooltip reads the same tag key.
 */
package com.mivinor.lootrun.custommap.editor;

import com.mivinor.lootrun.CustomMapManager;
import com.mivinor.lootrun.LootRunItems;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.MapLootChestConfig;
import com.mivinor.lootrun.Text;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class MapLootChestItem extends Item {
   /**
    * stack() and the tooltip use these keys, but the use handler reads the table key by its
    * literal string, so renaming one side alone breaks the lookup.
    */
   public static final String LOOT_TABLE_TAG = "LootRunLootTable";
   public static final String LOOT_NAME_TAG = "LootRunLootName";

   public MapLootChestItem(Properties properties) {
      super(properties);
   }

   /**
    * Presets the tool with one entry's loot table id and name, and sets a translated hover name
    * that wraps the entry name so tools for different tables can be told apart.
    */
   public static ItemStack stack(MapLootChestConfig.Entry entry) {
      ItemStack stack = new ItemStack(LootRunItems.CUSTOM_MAP_LOOT_CHEST_TOOL.get());
      CompoundTag tag = stack.m_41784_();
      tag.m_128359_("LootRunLootTable", entry.lootTable());
      tag.m_128359_("LootRunLootName", entry.name());
      stack.m_41714_(Component.m_237110_("item.lootrun.map_loot_chest_tool.named", new Object[] {Text.taskText(entry.name())}));
      return stack;
   }

   /**
    * Client-side calls return SUCCESS without acting, so all placement happens on the server. It
    * fails when the player has no map open (blank id) or when the table string does not parse as a
    * resource location. An untagged stack reads as an empty string and goes through the same parse
    * check.
    */
   public InteractionResult m_6225_(UseOnContext context) {
      if (!(context.m_43723_() instanceof ServerPlayer player)) {
         return InteractionResult.SUCCESS;
      } else {
         String mapId = CustomMapEditor.currentMap(player);
         if (mapId.isBlank()) {
            return InteractionResult.FAIL;
         } else {
            ItemStack stack = context.m_43722_();
            String table = stack.m_41782_() ? stack.m_41783_().m_128461_("LootRunLootTable") : "";
            ResourceLocation lootTable = ResourceLocation.m_135820_(table);
            if (lootTable == null) {
               return InteractionResult.FAIL;
            } else {
               BlockPos clicked = context.m_8083_();
               // Sneak-clicking an existing chest opens the loot table picker instead of placing
               if (context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50087_) && player.m_6144_()) {
                  // Only chests already registered for this map can be re-targeted; any other
                  // chest fails rather than opening the picker.
                  if (!CustomMapManager.hasLootChest(player.m_20194_(), mapId, clicked)) {
                     return InteractionResult.FAIL;
                  } else {
                     LootRunNetwork.openMapLootTablePicker(player, mapId, clicked);
                     return InteractionResult.CONSUME;
                  }
               } else {
                  // Clicking a chest reuses its position; otherwise the chest goes into the
                  // neighbouring block on the clicked face. For example, clicking the top of a
                  // block at y=64 targets y=65.
                  BlockPos pos;
                  if (context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50087_)) {
                     pos = clicked;
                  } else {
                     pos = clicked.m_121945_(context.m_43719_());
                  }

                  // Unless a chest was clicked, only the UP face is accepted, so side and bottom
                  // clicks fail. The target must then pass the state check below or already be a
                  // chest.
                  if (context.m_43719_() == Direction.UP || context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50087_)) {
                     if (!context.m_43725_().m_8055_(pos).m_247087_() && !context.m_43725_().m_8055_(pos).m_60713_(Blocks.f_50087_)) {
                        return InteractionResult.FAIL;
                     } else {
                        // A new chest takes a facing derived from the context's horizontal
                        // direction. An existing chest keeps its own state and facing, so the
                        // facing passed to addLootChest matches the block in the world.
                        Direction facing = context.m_8125_().m_122424_();
                        BlockState state = Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing);
                        if (context.m_43725_().m_8055_(pos).m_60713_(Blocks.f_50087_)) {
                           state = context.m_43725_().m_8055_(pos);
                           if (state.m_61138_(ChestBlock.f_51478_)) {
                              facing = state.m_61143_(ChestBlock.f_51478_);
                           }
                        }

                        // Flag 3 both updates neighbours and notifies clients. The block is
                        // placed, its template contents are cleared and only then is it
                        // registered, so the chest is empty when the map records it.
                        context.m_43725_().m_7731_(pos, state, 3);
                        CustomMapManager.clearLootChestTemplateContents(context.m_43725_(), pos);
                        CustomMapManager.Result result = CustomMapManager.addLootChest(player.m_20194_(), mapId, pos, lootTable, facing);
                        player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
                        return InteractionResult.CONSUME;
                     }
                  } else {
                     return InteractionResult.FAIL;
                  }
               }
            }
         }
      }
   }

   /**
    * Returns true for every stack, whatever its tag holds.
    */
   public boolean m_5812_(ItemStack stack) {
      return true;
   }

   /**
    * The table line appears only when the stack carries the table tag; the two usage lines are
    * added in every case.
    */
   public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
      CompoundTag tag = stack.m_41783_();
      if (tag != null && tag.m_128441_("LootRunLootTable")) {
         tooltip.add(Text.tr("item.lootrun.map_loot_chest_tool.table", new Object[] {tag.m_128461_("LootRunLootTable")}));
      }

      tooltip.add(Text.tr("item.lootrun.map_loot_chest_tool.place"));
      tooltip.add(Text.tr("item.lootrun.map_loot_chest_tool.select"));
   }
}
