/*
 * Toggles spawn points for the player's current custom map. Using the tool on a marker removes the
 * marker block and its spawn entry. Using it on the top face of another block places a marker
 * above it and registers that spot, with each result message sent to the player. Client calls
 * succeed without acting, and a player with no map open gets FAIL.
 */
package com.mivinor.lootrun.custommap.editor;

import com.mivinor.lootrun.CustomMapManager;
import com.mivinor.lootrun.Text;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

public final class MapSpawnMarkerItem extends Item {
   public MapSpawnMarkerItem(Properties properties) {
      super(properties);
   }

   /**
    * A clicked marker is used directly, while any other block shifts to the neighbour on the
    * clicked face. Because of that shift, clicking the top of a block with a marker on it also
    * finds and removes that marker.
    */
   public InteractionResult m_6225_(UseOnContext context) {
      if (!(context.m_43723_() instanceof ServerPlayer player)) {
         return InteractionResult.SUCCESS;
      } else {
         String mapId = CustomMapEditor.currentMap(player);
         if (mapId.isBlank()) {
            return InteractionResult.FAIL;
         } else {
            BlockPos clicked = context.m_8083_();
            BlockPos pos = context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50336_) ? clicked : clicked.m_121945_(context.m_43719_());
            CustomMapManager.Result result;
            // Clicking an existing marker removes it; otherwise a new one is placed on top of the clicked block
            if (context.m_43725_().m_8055_(pos).m_60713_(Blocks.f_50336_)) {
               // The block is removed before the map entry, both at the same pos, so the world and
               // the stored spawn list change together.
               context.m_43725_().m_7471_(pos, false);
               result = CustomMapManager.removeSpawnPoint(player.m_20194_(), mapId, pos);
               player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
               return InteractionResult.CONSUME;
            } else if (context.m_43719_() == Direction.UP && context.m_43725_().m_8055_(pos).m_247087_()) {
               context.m_43725_().m_7731_(pos, Blocks.f_50336_.m_49966_(), 3);
               result = CustomMapManager.addSpawnPoint(player.m_20194_(), mapId, pos);
               player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
               return InteractionResult.CONSUME;
            } else {
               return InteractionResult.FAIL;
            }
         }
      }
   }

   /**
    * Returns true for every stack.
    */
   public boolean m_5812_(ItemStack stack) {
      return true;
   }
}
