/*
 * Registers the trade and stash menu types with Forge under the "lootrun" namespace. Each MenuType
 * is built from its menu class's constructor reference, which serves as the factory for that menu
 * type.
 */
package com.mivinor.lootrun;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LootRunMenus {
   public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "lootrun");
   public static final RegistryObject<MenuType<TradeMenu>> TRADE_MENU = MENUS.register("trade_menu", () -> {
      return new MenuType(TradeMenu::new, FeatureFlags.f_244332_);
   });
   public static final RegistryObject<MenuType<StashMenu>> STASH_MENU = MENUS.register("stash_menu", () -> {
      return new MenuType(StashMenu::new, FeatureFlags.f_244332_);
   });

   private LootRunMenus() {
   }
}
