package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mivinor.lootrun.client.LootRunJeiPlugin;

import mezz.jei.library.runtime.JeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/** Trade terminal, buying, selling, dimension unlocks, the shop catalog editor and JEI price scans. */
class TradeJobsTest {
    private static MinecraftServer server;

    @BeforeAll
    static void prices() {
        server = TestHost.get().server();
        TradeConfig config = TradeConfig.load(server);
        config.setShopPrice(new ItemStack(Items.f_42616_), 30);
        config.setShopPrice(new ItemStack(Items.f_42516_), 4);
        config.save();
    }

    // ---- the jobs -------------------------------------------------------------------------

    @Test
    void tradeTerminalOpensTheShopWithTheSyncedCatalog() {
        String out = TestHost.run("Alice /lootrun hideout", "tick 2");
        placeTradeTerminal(new BlockPos(5, 81, -5));
        try {
            out = TestHost.run("Alice click-block 5 82 -5", "tick 2", "screen");
            assertTrue(out.contains("TradeConfigPacket"), out);
            assertTrue(out.contains("[screen TradeScreen] Shop") && out.contains("Coins: ") && out.contains("Unlock Scro"), out);
        } finally {
            TestHost.run("key escape");
        }
    }

    @Test
    void buyingOnTheTradeScreenTakesCoinsAndStashesTheItem() {
        ServerPlayer alice = TestHost.get().player("Alice");
        TestHost.run("Alice /lootrun hideout", "tick 2");
        earnCoins(alice, 2);
        int coins = GameData.load(alice).money;
        int papers = stashCount(alice, Items.f_42516_);
        placeTradeTerminal(new BlockPos(7, 81, -5));
        try {
            String out = TestHost.run("Alice click-block 7 82 -5", "tick 2", "click Search...", "type paper", "click Paper", "click Buy", "tick 2", "screen");
            assertTrue(out.contains("Coins: " + (coins - 4)), out);
            assertEquals(coins - 4, GameData.load(alice).money);
            assertEquals(papers + 1, stashCount(alice, Items.f_42516_));
        } finally {
            TestHost.run("key escape");
        }
    }

    @Test
    void sellingFromTheStashPaysItsPrice() {
        ServerPlayer seller = joinInHideout("TrSeller");
        GameData.load(seller).addStackToStash(new ItemStack(Items.f_42616_, 3));
        TestHost.run("TrSeller /lootrun trade sell_stash 0 2");
        assertEquals(40, GameData.load(seller).money);
        assertEquals(1, stashCount(seller, Items.f_42616_));
    }

    @Test
    void aDimensionUnlockIsBoughtWithCoins() {
        ServerPlayer scout = joinInHideout("TrScout");
        earnCoins(scout, 10);
        String out = TestHost.run("TrScout /lootrun trade unlock minecraft:the_nether");
        assertTrue(out.contains("minecraft:the_nether"), out);
        assertTrue(GameData.load(scout).canEnterDimension("minecraft:the_nether"));
        assertEquals(0, GameData.load(scout).money);
    }

    @Test
    void theCatalogIsEditedOnTheTradeScreenAndSaved() throws Exception {
        TestHost.run("Alice /lootrun hideout", "tick 2");
        placeTradeTerminal(new BlockPos(9, 81, -5));
        try {
            String out = TestHost.run("Alice click-block 9 82 -5", "tick 2", "click Edit", "click Search...", "type compass", "click Compass",
                    "click Set Price", "type 12", "key enter", "click Hide", "click New Category", "type Navigation", "key enter",
                    "click Done", "tick 5", "screen");
            assertTrue(out.contains("GeneratedPriceChunkPacket"), out);
            String saved = Files.readString(TradeConfig.savePath(server));
            assertTrue(saved.contains("\"minecraft:compass|\": 12") && saved.contains("\"name\": \"Navigation\""), saved);
            assertTrue(TradeConfig.load(server).hiddenItems.contains("minecraft:compass|"), saved);
        } finally {
            TestHost.run("key escape");
        }
    }

    @Test
    void aJeiScanPricesRecipesAndTheServerKeepsThem() throws Exception {
        ServerPlayer alice = TestHost.get().player("Alice");
        server.m_129894_().add(recipe("scan_book", new ItemStack(Items.f_42517_), Items.f_42102_, Items.f_42102_, Items.f_42102_));
        TradeConfig config = TradeConfig.load(server);
        config.setManualBaseSeed(new ItemStack(Items.f_42102_), 2);
        config.save();
        TestHost.run("Alice /lootrun hideout", "tick 2");
        LootRunNetwork.syncTradeConfig(alice);
        Minecraft minecraft = Minecraft.m_91087_();
        LootRunJeiPlugin plugin = new LootRunJeiPlugin();
        plugin.onRuntimeAvailable(new JeiRuntime(minecraft.f_91073_.m_7465_(), minecraft.f_91073_.m_9598_()));
        try {
            String out = TestHost.run("tick 90");
            assertTrue(out.contains("GeneratedPriceChunkPacket"), out);
            String saved = Files.readString(GeneratedRecipePriceLibrary.path());
            assertTrue(saved.contains("\"minecraft:book|\": 6"), saved);
            assertEquals(6, ItemValueService.quickBaseUnitValue(new ItemStack(Items.f_42517_)));
        } finally {
            plugin.onRuntimeUnavailable();
        }
    }

    // ---- helpers --------------------------------------------------------------------------

    private static ServerPlayer joinInHideout(String name) {
        ServerPlayer player = TestHost.get().join(name);
        TestHost.run(name + " /lootrun hideout", "tick 2");
        return player;
    }

    /** Coins come from selling stash items: emeralds at 30 sell for 20 each. */
    private static void earnCoins(ServerPlayer player, int emeralds) {
        GameData data = GameData.load(player);
        data.addStackToStash(new ItemStack(Items.f_42616_, emeralds));
        for (int i = 0; i < data.stash.size(); i++) {
            if (data.stash.get(i).toStack().m_150930_(Items.f_42616_)) {
                data.sellStashItem(server, i, emeralds);
                return;
            }
        }
    }

    private static int stashCount(ServerPlayer player, Item item) {
        int count = 0;
        for (GameData.ItemEntry entry : GameData.load(player).stash) {
            ItemStack stack = entry.toStack();
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private static void placeTradeTerminal(BlockPos base) {
        ServerLevel hideout = server.m_129880_(ExtractionDimensions.HIDEOUT);
        hideout.m_7731_(base, LootRunBlocks.MAP_TERMINAL_BASE.get().m_49966_(), 3);
        hideout.m_7731_(base.m_7494_(), LootRunBlocks.TRADE_TERMINAL.get().m_49966_(), 3);
    }

    private static Recipe<Container> recipe(String id, ItemStack result, Item... inputs) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        for (Item input : inputs) {
            ingredients.add(Ingredient.m_43929_(input));
        }
        return new Recipe<>() {
            @Override
            public boolean m_5818_(Container container, Level level) {
                return false;
            }

            @Override
            public ItemStack m_8043_(RegistryAccess registryAccess) {
                return result.m_41777_();
            }

            @Override
            public ResourceLocation m_6423_() {
                return new ResourceLocation("lootrun", id);
            }

            @Override
            public NonNullList<Ingredient> m_7527_() {
                return ingredients;
            }
        };
    }
}
