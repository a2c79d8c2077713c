/*
 * Drives the trade features through a shared test server: scripted client input via TestHost.run
 * opens the trade terminal screen, buys, edits the catalog and triggers a price rescan, while
 * direct calls check the pricing, selling, unlocking, catalog and permission rules underneath. A
 * @BeforeAll step saves two shop prices that later tests rely on: Items.f_42616_ at 30 and
 * Items.f_42516_ at 4. Helpers earn coins by selling stash items, count stash items, place a
 * terminal block pair in the hideout and build bare recipes. Tests that open a screen close it in
 * a finally block so the next test starts with no screen open.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** Trade terminal, buying, selling, dimension unlocks, the shop catalog editor and JEI price scans. */
class TradeJobsTest {
    /**
     * Set once in prices() and reused by every test and helper, so prices() must run before
     * anything reads it.
     */
    private static MinecraftServer server;

    @BeforeAll
    static void prices() {
        server = TestHost.get().server();
        // The prices are saved to the server's config file rather than only held in memory, so
        // later TradeConfig.load calls and commands see them. With price 30 and the 1.5 buy
        // multiplier, Items.f_42616_ sells for 20 each, which is the basis of earnCoins.
        TradeConfig config = TradeConfig.load(server);
        config.setShopPrice(new ItemStack(Items.f_42616_), 30);
        config.setShopPrice(new ItemStack(Items.f_42516_), 4);
        config.save();
    }

    // ---- the jobs -------------------------------------------------------------------------

    @Test
    void tradeTerminalOpensTheShopWithTheSyncedCatalog() {
        // The player is sent to the hideout first because trading is refused anywhere else, as
        // buyingChecksThePlace... shows.
        String out = TestHost.run("Alice /lootrun hideout", "tick 2");
        placeTradeTerminal(new BlockPos(5, 81, -5));
        try {
            // The clicked block is one above the base, because placeTradeTerminal puts the
            // terminal on top of the base block.
            out = TestHost.run("Alice click-block 5 82 -5", "tick 2", "screen");
            assertTrue(out.contains("TradeConfigPacket"), out);
            assertTrue(out.contains("[screen TradeScreen]") && out.contains("Shop | ") && out.contains("Coins: ") && out.contains("Unlock Scro"), out);
        } finally {
            TestHost.run("key escape");
        }
    }

    @Test
    void buyingOnTheTradeScreenTakesCoinsAndStashesTheItem() {
        ServerPlayer alice = TestHost.get().player("Alice");
        TestHost.run("Alice /lootrun hideout", "tick 2");
        // Two sold items at 20 each give 40 coins, enough for one item priced at 4.
        earnCoins(alice, 2);
        int coins = GameData.load(alice).money;
        int papers = stashCount(alice, Items.f_42516_);
        placeTradeTerminal(new BlockPos(7, 81, -5));
        try {
            // Each scripted step drives the open screen in order: search, type, pick the item,
            // buy, then wait two ticks before the screen dump so the server's coin change has
            // reached the client.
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
        // Sells 2 of the 3 stashed items at index 0: 2 × 20 = 40 coins, leaving 1 in the stash.
        TestHost.run("TrSeller /lootrun trade sell_stash 0 2");
        assertEquals(40, GameData.load(seller).money);
        assertEquals(1, stashCount(seller, Items.f_42616_));
    }

    @Test
    void aDimensionUnlockIsBoughtWithCoins() {
        ServerPlayer scout = joinInHideout("TrScout");
        // Ten items at 20 give 200 coins, exactly the unlock cost, so the balance drops to 0
        // afterwards.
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
            // One script sets a price of 12, hides the item and adds a category. After Done, five
            // ticks pass before the saved file and the price chunk packet are checked.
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
    void theRescanButtonScansJeiRecipesAndTheServerKeepsThem() throws Exception {
        // Registers a recipe that turns three Items.f_42102_ into one Items.f_42517_. With the
        // seed of 2 set below, the scan should price the result at 3 × 2 = 6.
        server.m_129894_().add(recipe("scan_book", new ItemStack(Items.f_42517_),
                Ingredient.m_43929_(Items.f_42102_), Ingredient.m_43929_(Items.f_42102_), Ingredient.m_43929_(Items.f_42102_)));
        TradeConfig config = TradeConfig.load(server);
        config.setManualBaseSeed(new ItemStack(Items.f_42102_), 2);
        config.save();
        TestHost.run("Alice /lootrun hideout", "tick 2");
        placeTradeTerminal(new BlockPos(11, 81, -5));
        try {
            String out = TestHost.run("Alice click-block 11 82 -5", "tick 2", "click Edit", "click Rescan Prices", "tick 3");
            assertTrue(out.contains("Price rescan requested."), out);
            String saved = Files.readString(GeneratedRecipePriceLibrary.path());
            assertTrue(saved.contains("\"minecraft:book|\": 6"), saved);
            assertEquals(6, ItemValueService.quickBaseUnitValue(new ItemStack(Items.f_42517_)));
        } finally {
            // Closing this screen takes a second click on Confirm after escape.
            TestHost.run("key escape", "click Confirm");
        }
    }

    // ---- rules the jobs rest on -----------------------------------------------------------

    @Test
    void quotesFollowShopPricesCategoryRulesWearAndHiding() {
        TradeConfig config = new TradeConfig();
        ItemStack clocks = new ItemStack(Items.f_42524_, 2);
        // With an empty config, an item with no shop price, category rule or recipe value has no
        // price source.
        assertEquals(Text.key("trade.reason.no_price_source"), TradePricingService.quote(server, config, new ItemStack(Items.f_42276_)).buyReasonOrDefault());
        config.setShopPrice(clocks, 30);
        TradeQuote priced = TradePricingService.quote(server, config, clocks);
        // Quotes are for the whole stack: 30 per item × 2 = 60 to buy, and 30 / 1.5 = 20 × 2 = 40
        // to sell.
        assertEquals(60, priced.buyPrice());
        assertEquals(40, priced.sellPrice()); // the shop price over the 1.5 buy multiplier, per item
        TradeConfig.CategoryRule rule = new TradeConfig.CategoryRule();
        rule.base = 9;
        config.categoryRules.put(TradePricingService.categoryKey(clocks), rule);
        // A category rule for the stack's own category replaces the shop price: base 9 × 2 items =
        // 18.
        assertEquals(18, TradePricingService.quote(server, config, clocks).buyPrice());
        config.categoryRules.put("armor", rule);
        // The "armor" rule applies to a single Items.f_42407_, so its buy price is the base of 9.
        assertEquals(9, TradePricingService.quote(server, config, new ItemStack(Items.f_42407_)).buyPrice());
        config.toggleBuyVisibility(clocks, false);
        TradeQuote hidden = TradePricingService.quote(server, config, clocks);
        // Hiding blocks buying only; selling stays allowed and a hidden reason is reported.
        assertFalse(hidden.canBuy());
        assertTrue(hidden.canSell());
        assertEquals(Text.key("trade.reason.hidden"), hidden.cannotBuyReason());
        ItemStack worn = new ItemStack(Items.f_42383_);
        worn.m_41721_(225);
        config.setShopPrice(worn, 150);
        // A damaged stack sells for less: the shop price 150 / 1.5 = 100, scaled by the durability
        // it has left after 225 damage.
        assertEquals(10, TradePricingService.quote(server, config, worn).sellPrice()); // 100, at a tenth of its durability
    }

    @Test
    void buyingChecksThePlaceTheNameTheCoinsHidingAndTheStackSize() {
        ServerPlayer shopper = TestHost.get().join("TrShopper");
        // Checks run in order: place first, then item name, then coins. Each is reached here by
        // fixing the previous failure.
        assertTrue(TestHost.run("TrShopper /lootrun trade buy minecraft:paper 1").contains("Trading is only possible in the hideout."));
        TestHost.run("TrShopper /lootrun hideout", "tick 2");
        assertTrue(TestHost.run("TrShopper /lootrun trade buy minecraft:nothing 1").contains("Unknown item: minecraft:nothing"));
        // Three items at 4 each cost 12, and the new player has no coins yet.
        assertTrue(TestHost.run("TrShopper /lootrun trade buy minecraft:paper 3").contains("Not enough coins: you need 12."));
        // Three sold items at 20 give 60 coins.
        earnCoins(shopper, 3);
        TradeConfig config = TradeConfig.load(server);
        config.setShopPrice(new ItemStack(Items.f_42589_), 5);
        config.toggleBuyVisibility(new ItemStack(Items.f_42524_), false);
        config.setShopPrice(new ItemStack(Items.f_42524_), 5);
        try {
            assertTrue(TestHost.run("TrShopper /lootrun trade buy minecraft:clock 1").contains("You can't buy Clock: hidden from trade"));
            TestHost.run("TrShopper /lootrun trade buy minecraft:potion 5");
        } finally {
            // Toggling buy visibility again with the same argument undoes the hide, since the
            // toggle works against the default, as catalogEdits... shows. This keeps the clock
            // buyable for later tests.
            config.toggleBuyVisibility(new ItemStack(Items.f_42524_), false);
        }
        assertEquals(1, stashCount(shopper, Items.f_42589_)); // a potion stacks to one
        // Asking for 5 potions buys only 1 because the stack size is one: 60 − 5 = 55.
        assertEquals(55, GameData.load(shopper).money);
        assertEquals(0, LootRunMod.buyItemStack(shopper, LootRunItems.scroll("minecraft:the_end")));
    }

    @Test
    void sellingChecksTheIndexCapsTheCountAndKeepsWhatHasNoPrice() {
        ServerPlayer peddler = joinInHideout("TrPeddler");
        GameData data = GameData.load(peddler);
        data.addStackToStash(new ItemStack(Items.f_42616_, 2));
        data.addStackToStash(new ItemStack(Items.f_42276_));
        // Index 5 is past the two stash entries, so the sale is refused.
        assertTrue(TestHost.run("TrPeddler /lootrun trade sell_stash 5").contains("That stash item is no longer there."));
        assertTrue(TestHost.run("TrPeddler /lootrun trade sell_stash 1").contains("You can't sell Grass Block: no known price"));
        // The count 64 is capped to the 2 present: 2 × 20 = 40.
        TestHost.run("TrPeddler /lootrun trade sell_stash 0 64");
        assertEquals(40, data.money);
        data.addStackToStash(new ItemStack(Items.f_42616_, 2));
        // The trade screen sells a selection in one batch and skips what cannot be sold.
        assertEquals(1, LootRunMod.sellStashIndices(peddler, List.of(0, 1), 1));
        assertEquals(60, data.money);
        assertEquals(1, stashCount(peddler, Items.f_42276_));
    }

    @Test
    void unlockingChecksThePlaceTheDimensionTheCoinsAndWhatIsOwned() {
        ServerPlayer wanderer = TestHost.get().join("TrWanderer");
        assertTrue(TestHost.run("TrWanderer /lootrun trade unlock minecraft:the_end").contains("Trading is only possible in the hideout."));
        TestHost.run("TrWanderer /lootrun hideout", "tick 2");
        // An id that is not a dimension on the server is refused before coins are checked.
        assertTrue(TestHost.run("TrWanderer /lootrun trade unlock foo:bar").contains("foo:bar is not available on this server."));
        assertTrue(TestHost.run("TrWanderer /lootrun trade unlock minecraft:the_end").contains("Not enough coins: you need 200."));
        // Twelve items at 20 give 240 coins; the refused unlock below must leave all of them.
        earnCoins(wanderer, 12);
        GameData.load(wanderer).unlockDimension("minecraft:the_end");
        assertTrue(TestHost.run("TrWanderer /lootrun trade unlock minecraft:the_end").contains("minecraft:the_end is already unlocked."));
        assertEquals(240, GameData.load(wanderer).money);
    }

    @Test
    void theTradeMenuOnlyStaysOpenInTheHideout() {
        ServerPlayer visitor = TestHost.get().join("TrVisitor");
        TradeMenu menu = new TradeMenu(1, visitor.m_150109_());
        // The menu is created while the player is outside the hideout. The same menu object then
        // reports valid once the player is in it.
        assertFalse(menu.m_6875_(visitor));
        TestHost.run("TrVisitor /lootrun hideout", "tick 2");
        assertTrue(menu.m_6875_(visitor));
    }

    @Test
    void catalogEditsToggleAgainstTheDefaultAndKeepCategoriesTidy() {
        TradeConfig config = new TradeConfig();
        ItemStack clock = new ItemStack(Items.f_42524_);
        ItemStack compass = new ItemStack(Items.f_42522_);
        config.toggleBuyVisibility(clock, false);
        assertEquals(Set.of("minecraft:clock|"), config.hiddenItems);
        // A second toggle with the same value returns to the default and leaves both hidden and
        // shown sets empty, rather than recording an explicit shown entry.
        config.toggleBuyVisibility(clock, false);
        assertTrue(config.hiddenItems.isEmpty() && config.shownItems.isEmpty());
        config.toggleSellVisibility(clock, true);
        assertEquals(Set.of("minecraft:clock|"), config.shownSellItems);
        config.addToCategory("Tools ", List.of(clock));
        // Category names match after trimming and ignoring case, so "Tools " and "tools" are one
        // category. The clock, already present, is not added twice, and items keep their
        // first-added order.
        config.addToCategory("tools", List.of(compass, clock));
        assertEquals(1, config.categories.size());
        assertEquals(List.of("minecraft:clock|", "minecraft:compass|"), config.categories.get(0).items);
        config.toggleCategoryHidden(" TOOLS");
        // The hidden-category key is stored in its trimmed, lower-case form.
        assertEquals(Set.of("tools"), config.hiddenCategories);
        config.removeFromCategory("tools", List.of(clock));
        assertEquals(List.of("minecraft:compass|"), config.categories.get(0).items);
        config.deleteCategory("Tools");
        // Deleting a category also drops it from the hidden set.
        assertTrue(config.categories.isEmpty() && config.hiddenCategories.isEmpty());
    }

    @Test
    void recipePricesStartFromAuthoredSeedsAndAScanOverridesTheServersOwn() {
        TradeConfig config = TradeConfig.load(server);
        config.setManualBaseSeed(new ItemStack(Items.f_42048_), 5);
        config.setManualBaseSeed(new ItemStack(Items.f_42102_), 2);
        config.save();
        // Two Items.f_42524_ come from one slot accepting either Items.f_42048_ or Items.f_42102_,
        // plus one slot of Items.f_42048_.
        server.m_129894_().add(recipe("floor_clock", new ItemStack(Items.f_42524_, 2),
                Ingredient.m_43929_(Items.f_42048_, Items.f_42102_), Ingredient.m_43929_(Items.f_42048_)));
        // Only the server's tables are asked here, not the client's copy of synced prices.
        ItemValueService.clearJeiCache();
        // Clearing the JEI cache first keeps client-side values from standing in for the server's
        // own recipe floors computed here.
        ItemValueService.refreshServerRecipeFloors(server, true);
        ItemStack clock = new ItemStack(Items.f_42524_);
        // The cheaper choice for the first slot is 2, and the second slot costs 5, giving 7 for
        // two clocks. 7 / 2 = 3.5, rounded up to 4.
        assertEquals(4, ItemValueService.stackValue(clock)); // the cheaper 2 plus 5, over two clocks, rounded up
        // A scanned value of 9 overrides the computed 4 and is written to the generated price
        // library.
        ItemValueService.setGeneratedRecipeValues(server, Map.of("minecraft:clock|", 9), true);
        assertEquals(9, ItemValueService.stackValue(clock));
        assertEquals(Map.of("minecraft:clock|", 9), GeneratedRecipePriceLibrary.load(server));
        // New seeds: the scanned prices were added up from the old ones, so they are dropped.
        config.setManualBaseSeed(new ItemStack(Items.f_42048_), 8);
        config.save();
        ItemValueService.refreshServerRecipeFloors(server, true);
        // With the seed raised to 8: 2 + 8 = 10 over two clocks = 5. The library is emptied
        // because its values were built on the old seeds.
        assertEquals(5, ItemValueService.stackValue(clock));
        assertTrue(GeneratedRecipePriceLibrary.load(server).isEmpty());
    }

    @Test
    void onlyTheWorldOwnerOrACreativeOperatorMayScanPrices() {
        // The ":op" suffix makes this player an operator; it still cannot scan until it is in
        // creative mode.
        ServerPlayer operator = TestHost.get().join("PriceScanOp:op");
        ServerPlayer guest = TestHost.get().join("PriceScanGuest");
        assertTrue(LootRunPermissions.canScanJeiPrices(TestHost.get().player("Alice")));
        assertFalse(LootRunPermissions.canScanJeiPrices(operator));
        operator.m_143403_(GameType.CREATIVE);
        guest.m_143403_(GameType.CREATIVE);
        assertTrue(LootRunPermissions.canScanJeiPrices(operator));
        // Creative mode alone does not grant the right to a non-operator.
        assertFalse(LootRunPermissions.canScanJeiPrices(guest));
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
        // The new items may join an existing stash entry of the same item, so the loop looks up
        // the entry rather than assuming an index.
        data.addStackToStash(new ItemStack(Items.f_42616_, emeralds));
        for (int i = 0; i < data.stash.size(); i++) {
            if (data.stash.get(i).toStack().m_150930_(Items.f_42616_)) {
                // Sells the given number from the first matching entry and stops; with a price of
                // 30 each item earns 20 coins.
                data.sellStashItem(server, i, emeralds);
                return;
            }
        }
    }

    /**
     * Sums the stack sizes of every stash entry matching the item, so merged and split entries
     * both count.
     */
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
        // The terminal is placed on top of a map terminal base one block higher. Tests click that
        // upper position, and each test uses its own x so the terminals do not overlap.
        hideout.m_7731_(base, LootRunBlocks.MAP_TERMINAL_BASE.get().m_49966_(), 3);
        hideout.m_7731_(base.m_7494_(), LootRunBlocks.TRADE_TERMINAL.get().m_49966_(), 3);
    }

    /**
     * Builds a minimal recipe for price tests with only ingredients, result and id defined. Its
     * match check returns false, so it never matches a real container, and its id sits in the
     * "lootrun" namespace under the given name.
     */
    private static Recipe<Container> recipe(String id, ItemStack result, Ingredient... slots) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        ingredients.addAll(List.of(slots));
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
