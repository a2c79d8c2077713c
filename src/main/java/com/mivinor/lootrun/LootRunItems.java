/*
 * Declares the mod's items and one creative tab through Forge deferred registers under the
 * "lootrun" namespace, with each item built by a supplier only when its registry is filled. The
 * scroll helper turns a dimension id string into an unlock scroll stack. The creative-tab hook
 * adds this class's hideout tool, together with terminal and marker items from LootRunBlocks, to
 * two vanilla tabs. RegistryObject values resolve only after registration, so both helpers depend
 * on that having happened first.
 */
package com.mivinor.lootrun;

import com.mivinor.lootrun.authoring.TaskPointMarkerItem;
import com.mivinor.lootrun.custommap.editor.ExitMapEditorItem;
import com.mivinor.lootrun.custommap.editor.ExtractionMarkerItem;
import com.mivinor.lootrun.custommap.editor.MapLootChestItem;
import com.mivinor.lootrun.custommap.editor.MapSpawnMarkerItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Item.Properties;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LootRunItems {
   /**
    * Holds every item supplier below; none of these items is constructed until this register is
    * attached and the item registry is populated.
    */
   public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "lootrun");
   public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "lootrun");
   public static final RegistryObject<Item> EXTRACTION_BEACON = ITEMS.register("extraction_beacon", () -> {
      return new Item(new Properties().m_41487_(16));
   });
   public static final RegistryObject<Item> EXTRACTION_TERMINAL = ITEMS.register("extraction_terminal", () -> {
      return new ExtractionTerminalItem(new Properties().m_41487_(1));
   });
   /**
    * Typed as DimensionUnlockItem rather than Item so scroll can call forDimension on the result
    * without a cast.
    */
   public static final RegistryObject<DimensionUnlockItem> DIMENSION_UNLOCK_SCROLL = ITEMS.register("dimension_unlock_scroll", () -> {
      return new DimensionUnlockItem(new Properties().m_41487_(1));
   });
   public static final RegistryObject<Item> CUSTOM_MAP_EXTRACTION_MARKER_TOOL = ITEMS.register("extraction_marker_tool", () -> {
      return new ExtractionMarkerItem(new Properties().m_41487_(1));
   });
   public static final RegistryObject<Item> CUSTOM_MAP_EXIT_TOOL = ITEMS.register("exit_map_editor", () -> {
      return new ExitMapEditorItem(new Properties().m_41487_(1));
   });
   public static final RegistryObject<Item> CUSTOM_MAP_LOOT_CHEST_TOOL = ITEMS.register("map_loot_chest_tool", () -> {
      return new MapLootChestItem(new Properties().m_41487_(1));
   });
   public static final RegistryObject<Item> CUSTOM_MAP_SPAWN_MARKER_TOOL = ITEMS.register("map_spawn_marker_tool", () -> {
      return new MapSpawnMarkerItem(new Properties().m_41487_(1));
   });
   public static final RegistryObject<Item> AUTHOR_TASK_POINT_MARKER_TOOL = ITEMS.register("task_point_marker_tool", () -> {
      return new TaskPointMarkerItem(new Properties().m_41487_(1));
   });
   public static final RegistryObject<Item> HIDEOUT_TEMPLATE_TOOL = ITEMS.register("hideout_template_tool", () -> {
      return new HideoutTemplateToolItem(new Properties().m_41487_(1));
   });
   /**
    * The supplier given to m_257737_ builds its stack through scroll, so DIMENSION_UNLOCK_SCROLL
    * must already be registered by the time that supplier runs.
    */
   public static final RegistryObject<CreativeModeTab> DIMENSION_UNLOCKS = TABS.register("dimension_unlocks", () -> {
      return CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.lootrun.dimension_unlocks")).m_257737_(() -> {
         return scroll("minecraft:the_nether");
      }).m_257501_((parameters, output) -> {
      }).m_257652_();
   });

   private LootRunItems() {
   }

   /**
    * An id that parses, such as "minecraft:the_nether", is passed to forDimension. When parsing
    * yields null, the result is a plain scroll stack with no dimension applied.
    */
   public static ItemStack scroll(String dimensionId) {
      ResourceLocation dimension = ResourceLocation.m_135820_(dimensionId);
      return dimension == null ? new ItemStack(DIMENSION_UNLOCK_SCROLL.get()) : DIMENSION_UNLOCK_SCROLL.get().forDimension(dimension);
   }

   /**
    * The event carries the key of the one tab being built, and each check adds entries only when
    * that key matches. The four terminal block items go to one vanilla tab, and the hideout tool
    * and spawn marker go to another.
    */
   public static void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
      if (CreativeModeTabs.f_256791_.equals(event.getTabKey())) {
         event.m_246326_(LootRunBlocks.STASH_TERMINAL_ITEM.get());
         event.m_246326_(LootRunBlocks.TRADE_TERMINAL_ITEM.get());
         event.m_246326_(LootRunBlocks.MAP_TERMINAL_ITEM.get());
         event.m_246326_(LootRunBlocks.TASK_TERMINAL_ITEM.get());
      }

      if (CreativeModeTabs.f_256869_.equals(event.getTabKey())) {
         event.m_246326_(HIDEOUT_TEMPLATE_TOOL.get());
         event.m_246326_(LootRunBlocks.HIDEOUT_SPAWN_MARKER_ITEM.get());
      }

   }
}
