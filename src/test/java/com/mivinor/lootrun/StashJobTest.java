/*
 * Exercises the stash through the shared TestHost. Commands, clicks and key presses go in as text
 * lines to TestHost.run, and its printed output (chat lines, screen names, hover text) is searched
 * for the expected lines. StashMenu and GameData are also called directly and their state is
 * asserted. Each test after the first two joins its own player through openStash, which sends that
 * player to the hideout, waits 40 ticks, replaces the player's stash and opens it. The cases cover
 * where the stash may open, deposit and withdraw, filters, scrolling, the deposit delay,
 * per-player stashes, sort modes and closing on leaving the hideout.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.mivinor.lootrun.client.ClientGameData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class StashJobTest {
    @Test
    void stashOpensOnlyInTheHideout() {
        // StashAway joins but is never sent to the hideout, so its stash command must be refused
        // with the chat line asserted below.
        TestHost.get().join("StashAway");
        TestHost.get().player("Alice").m_150109_().m_6211_();
        String away = TestHost.run("StashAway /lootrun stash");
        // Each run ends with escape so that the next run starts with no screen open.
        String home = TestHost.run("Alice /lootrun hideout", "tick 40", "Alice hotbar 0", "Alice /lootrun stash", "screen", "key escape");
        // Clicking y 80 places the two-cell terminal at y 81 and 82, and the second click uses its
        // top cell; the Stash button there must open the same StashScreen.
        String fromTrade = TestHost.run("Alice /give Alice lootrun:trade_terminal", "Alice click-block -11 80 -4",
                "Alice click-block -11 82 -4", "click Stash", "key escape");
        assertTrue(away.contains("[chat StashAway] The stash can only be opened in the hideout."), away);
        assertTrue(home.contains("[screen StashScreen]"), home);
        assertTrue(fromTrade.contains("[screen StashScreen]"), fromTrade);
    }

    @Test
    void depositSortAndWithdrawInTheStashScreen() throws Exception {
        ServerPlayer alice = TestHost.get().player("Alice");
        alice.m_150109_().m_6211_();
        // The stash starts empty, so the names asserted below come only from this test's deposits.
        GameData.load(alice).replaceStashStacks(List.of());
        TestHost.run("Alice /lootrun hideout", "tick 40", "Alice /give Alice minecraft:stone 64",
                "Alice /give Alice minecraft:paper 5", "Alice /give Alice minecraft:emerald 3", "Alice /lootrun stash");
        // Shift-clicks three player-side slots, which this test expects to hold the given stacks,
        // to deposit them. The two ticks let the deposits land before the ⌚ button is pressed,
        // after which the screen line must show Az.
        String out = TestHost.run("click-slot 81 shift", "click-slot 82 shift", "click-slot 83 shift", "tick 2", "click ⌚", "tick 2", "screen");
        int paper = -1;
        // Scans the stash slots in order for the first one whose hover text names Paper; the loop
        // stops as soon as one is found, and paper stays -1 if none matches.
        for (int slot = 0; slot < StashMenu.SIZE && paper < 0; slot++) {
            paper = TestHost.run("hover-slot " + slot).contains("Inventory | Paper |") ? slot : -1;
        }
        // Shift-clicking that stash slot withdraws the 5 paper, which is why only Stone and
        // Emerald are left in the stash.
        TestHost.run("click-slot " + paper + " shift", "tick 2", "key escape");

        List<ItemStack> stash = GameData.load(alice).stashStacks();
        List<String> names = new ArrayList<>();
        stash.forEach(stack -> names.add(stack.m_41786_().getString()));
        assertTrue(out.contains("[screen StashScreen] Az"), out);
        assertEquals(List.of("Stone", "Emerald"), names);
        assertEquals(5, count(alice, Items.f_42516_));
        assertEquals(0, count(alice, Items.f_41905_));
        // The client's copy of the stash must be as long as the server's, so the change has
        // reached the client.
        assertEquals(stash.size(), ClientGameData.stash().size());
        // The deposit must also be written to the player's save file at GameData.playerSavePath.
        assertTrue(Files.readString(GameData.playerSavePath(TestHost.get().server(), alice.m_20148_())).contains("minecraft:emerald"));
        alice.m_150109_().m_6211_();
    }

    @Test
    void filterEditsLandOnTheMatchingStacksOnly() {
        ServerPlayer player = openStash("StashFilter", new ItemStack(Items.f_42516_, 4), new ItemStack(Items.f_41905_, 9),
                new ItemStack(Items.f_42516_, 7));
        StashMenu menu = (StashMenu) player.f_36096_;
        // With the filter on, visible slot 1 shows the second matching stack (7), not the 9-stack
        // that sits between the matches in the real stash.
        menu.setFilter(List.of(new ItemStack(Items.f_42516_)));
        assertEquals(7, menu.f_38839_.get(1).m_7993_().m_41613_());
        // Withdrawing visible slot 0 must take the 4-stack from its real position, leaving the 7
        // first and the other item second.
        menu.withdrawStashSlot(0);
        player.m_6915_();

        List<ItemStack> stash = GameData.load(player).stashStacks();
        assertEquals(2, stash.size());
        assertEquals(7, stash.get(0).m_41613_());
        assertSame(Items.f_41905_, stash.get(1).m_41720_());
        assertEquals(4, count(player, Items.f_42516_));
    }

    @Test
    void aStackPickedUpAndPutBackLosesNothingBeyondTheWindow() {
        List<ItemStack> papers = new ArrayList<>();
        for (int i = 1; i <= 60; i++) {
            papers.add(new ItemStack(Items.f_42516_, i));
        }
        ServerPlayer player = openStash("StashPicker", papers.toArray(ItemStack[]::new));
        StashMenu menu = (StashMenu) player.f_36096_;
        menu.m_150399_(5, 0, ClickType.PICKUP, player);
        menu.m_150399_(5, 0, ClickType.PICKUP, player);
        player.m_6915_();

        int total = 0;
        for (ItemStack stack : GameData.load(player).stashStacks()) {
            total += stack.m_41613_();
        }
        // Sixty stacks holding 1 to 60 items sum to 60 * 61 / 2 = 1830. Picking up visible slot 5
        // and clicking it again must keep that total, so no stack outside the visible window is
        // lost.
        assertEquals(60 * 61 / 2, total);
    }

    @Test
    void scrollingIsClampedAndNeedsMoreThanThreeFullRows() {
        List<ItemStack> bows = new ArrayList<>();
        for (int i = 0; i < 28; i++) {
            bows.add(new ItemStack(Items.f_42411_));
        }
        ServerPlayer player = openStash("StashScroll", bows.toArray(ItemStack[]::new));
        StashMenu menu = (StashMenu) player.f_36096_;
        // 28 stacks fill three rows of 9 (27) with one left over, so there is exactly one extra
        // row and maxScrollRow is 1.
        assertEquals(1, menu.maxScrollRow());
        // Row 5 is past the end, so it is clamped down to the maximum, 1.
        menu.setScrollRow(5);
        assertEquals(1, menu.scrollRow());
        // At row 1 the view starts at stack 9, leaving 28 - 9 = 19 stacks for slots 0 to 18, so
        // slot 18 is filled and slot 19 is empty.
        assertTrue(menu.f_38839_.get(18).m_6657_());
        assertFalse(menu.f_38839_.get(19).m_6657_());
        GameData.load(player).replaceStashStacks(bows.subList(0, 27));
        // Reapplying an empty filter after cutting the stash to 27 stacks recomputes the bounds:
        // there is no row left to scroll, so the scroll row falls back to 0.
        menu.setFilter(List.of());
        assertEquals(0, menu.maxScrollRow());
        assertEquals(0, menu.scrollRow());
        player.m_6915_();
    }

    @Test
    void depositsWaitForTheNextTickAndEachPlayerKeepsHisOwnStash() {
        ServerPlayer player = openStash("StashDepositor");
        ServerPlayer other = openStash("StashNeighbour");
        player.m_150109_().m_36054_(new ItemStack(Items.f_42616_, 2));
        StashMenu menu = (StashMenu) player.f_36096_;
        // The slot after the stash slots and 27 more player slots, where the test expects the 2
        // added items to sit.
        menu.depositPlayerSlot(StashMenu.SIZE + 27);
        // The deposit is queued, so the stash stays empty until ticks run.
        assertEquals(0, GameData.load(player).stashEntryCount());
        TestHost.run("tick 2");
        assertEquals(1, GameData.load(player).stashEntryCount());
        // The neighbour's stash is still empty, so each player has a separate stash.
        assertEquals(0, GameData.load(other).stashEntryCount());
        assertTrue(menu.f_38839_.get(0).m_6657_());
    }

    @Test
    void sortModesOrderByNameCountOrTime() {
        GameData data = new GameData();
        data.addStackToStashUnsaved(new ItemStack(Items.f_42516_, 9));
        data.addStackToStashUnsaved(new ItemStack(Items.f_41905_, 2));
        data.addStackToStashUnsaved(new ItemStack(Items.f_42616_, 30));
        // modifiedAt is set by hand so the time sort has fixed values: 300, 100 and 200 for the 9,
        // 2 and 30 stacks.
        data.stash.get(0).modifiedAt = 300L;
        data.stash.get(1).modifiedAt = 100L;
        data.stash.get(2).modifiedAt = 200L;
        data.sortStash("name", false);
        assertEquals(List.of(30, 9, 2), counts(data));
        // A second argument of true sorts in descending order: 30, 9, 2 here, and 2, 9, 30 with
        // false.
        data.sortStash("count", true);
        assertEquals(List.of(30, 9, 2), counts(data));
        data.sortStash("count", false);
        assertEquals(List.of(2, 9, 30), counts(data));
        // Descending by time, 300 then 200 then 100, gives the counts 9, 30, 2.
        data.sortStash("time", true);
        assertEquals(List.of(9, 30, 2), counts(data));
    }

    @Test
    void theStashClosesWhenThePlayerLeavesTheHideout() {
        ServerPlayer player = openStash("StashLeaver");
        // Moves the player out of the hideout level; a single tick must be enough for the stash
        // menu to close.
        player.m_8999_(TestHost.get().server().m_129783_(), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        TestHost.run("tick 1");
        assertFalse(player.f_36096_ instanceof StashMenu);
    }

    /**
     * Adds up the sizes of the inventory stacks that match the item; every other stack adds 0.
     */
    private static int count(ServerPlayer player, Item item) {
        int count = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            count += stack.m_150930_(item) ? stack.m_41613_() : 0;
        }
        return count;
    }

    /**
     * Returns the stack sizes in stash order, which is the form the sort assertions compare.
     */
    private static List<Integer> counts(GameData data) {
        List<Integer> counts = new ArrayList<>();
        data.stashStacks().forEach(stack -> counts.add(stack.m_41613_()));
        return counts;
    }

    /** A fresh player in the hideout with the given stash, looking at it. */
    private static ServerPlayer openStash(String name, ItemStack... stash) {
        ServerPlayer player = TestHost.get().join(name);
        TestHost.run(name + " /lootrun hideout", "tick 40");
        // The stash is replaced after the player arrives and before the stash opens, so the menu
        // opens on exactly the given stacks.
        GameData.load(player).replaceStashStacks(List.of(stash));
        TestHost.run(name + " /lootrun stash");
        // Fails the calling test at once if the command did not open a StashMenu.
        assertTrue(player.f_36096_ instanceof StashMenu);
        return player;
    }
}
