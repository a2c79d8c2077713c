/*
 * Wires the client side on two event buses. On the mod bus, setup installs packet handlers, starts
 * the rarity-core compat, binds the trade and stash menus to their screens and attaches the map
 * terminal renderer. The same bus fills the dimension-unlock creative tab and registers the raid
 * HUD above the crosshair. On the Forge bus, each client tick feeds the trade catalog cache and
 * keeps the compat layer in step with the catalog version.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.ClientPacketDispatch;
import com.mivinor.lootrun.LootRunBlockEntities;
import com.mivinor.lootrun.LootRunItems;
import com.mivinor.lootrun.LootRunMenus;
import com.mivinor.lootrun.LootRunModCompat;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "lootrun", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LootRunClient {
    private LootRunClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the body on the main thread after parallel setup, so these
        // registrations into shared screen and renderer tables happen in one place and in this
        // order.
        event.enqueueWork(() -> {
            ClientPacketDispatch.install(ClientPacketHandlers.INSTANCE);
            LootRunModCompat.bootstrapRarityCoreRuntimeCompatibility();
            MenuScreens.m_96206_(LootRunMenus.TRADE_MENU.get(), TradeScreen::new);
            MenuScreens.m_96206_(LootRunMenus.STASH_MENU.get(), StashScreen::new);
            BlockEntityRenderers.m_173590_(LootRunBlockEntities.MAP_TERMINAL.get(), MapTerminalBlockEntityRenderer::new);
        });
    }

    @SubscribeEvent
    public static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the dimension-unlock tab gets scrolls; every other tab returns untouched.
        if (!event.getTabKey().equals(LootRunItems.DIMENSION_UNLOCKS.getKey())) {
            return;
        }
        for (String dimension : ClientGameData.availableDimensions()) {
            event.m_246342_(LootRunItems.scroll(dimension));
        }
        // The battle scroll is added only when this Level constant's dimension id is among the
        // available dimensions, and it comes after the per-dimension scrolls.
        if (ClientGameData.availableDimensions().contains(Level.f_46430_.m_135782_().toString())) {
            event.m_246342_(LootRunItems.scroll("lootrun:ender_dragon_battle"));
        }
    }

    @SubscribeEvent
    public static void onRegisterGuiOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "raid_hud", (gui, graphics, partialTick, width, height) -> {
            // The HUD draws nothing while this flag on the client options is set.
            if (gui.getMinecraft().f_91066_.f_92062_) {
                return;
            }
            RaidHudOverlay.render(graphics, gui.getMinecraft(), width, height);
        });
    }

    @Mod.EventBusSubscriber(modid = "lootrun", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        /**
         * Counts END-phase ticks since the last compat check; both a catalog change and a periodic
         * check reset it.
         */
        private static int rarityCoreRuntimeCheckTicks;
        /**
         * -1 means no version seen yet, so the first END tick triggers a refresh unless the
         * catalog version is itself -1.
         */
        private static int rarityCorePriceCatalogVersion = -1;

        private ForgeEvents() {
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // The cache sees both phases of every tick; the compat work below runs only in END.
            TradeCatalogCache.onClientTick(event);
            if (event.phase == TickEvent.Phase.END) {
                int currentPriceCatalogVersion = TradeCatalogCache.catalogVersion();
                // On a version change, refresh comes before ensure so the ensure step works on the
                // new catalog, and the periodic counter restarts.
                if (currentPriceCatalogVersion != rarityCorePriceCatalogVersion) {
                    rarityCorePriceCatalogVersion = currentPriceCatalogVersion;
                    LootRunModCompat.refreshRarityCoreRuntimeCompatibility();
                    LootRunModCompat.ensureRarityCoreRuntimeCompatibility();
                    rarityCoreRuntimeCheckTicks = 0;
                }
            }
            // After a version change sets the counter to 0, the same tick bumps it to 1, so the
            // next routine check comes 99 ticks later; otherwise it fires every 100 END ticks.
            if (event.phase == TickEvent.Phase.END && ++rarityCoreRuntimeCheckTicks >= 100) {
                rarityCoreRuntimeCheckTicks = 0;
                LootRunModCompat.ensureRarityCoreRuntimeCompatibility();
            }
        }
    }
}
