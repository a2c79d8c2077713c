/*
 * Drives the hideout's item insurance through TestHost command scripts and direct InsuranceService
 * calls, then checks chat and overlay text, tooltip lines and the owner stored on each stack. The
 * first two cases reuse the shared player Alice and whatever the server already holds. The later
 * cases join a player named for that test, so their insured counts start from nothing. Each
 * script's output comes back as one string, searched with contains and passed along as the failure
 * message.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

class InsuranceJobsTest {
    @Test
    void theSlotButtonInsuresAnOwnItem() {
        ServerPlayer alice = TestHost.get().player("Alice");
        alice.m_150109_().m_6211_();
        // Five paper are given, the stash screen opens, and the click on slot 81's corner is the
        // slot button in the test name; the single tick lets the server answer before the hover
        // reads the tooltip asserted below.
        String out = TestHost.run("Alice /lootrun hideout", "tick 40", "Alice /give Alice minecraft:paper 5", "Alice /lootrun stash",
                "click-slot 81 corner", "tick 1", "hover-slot 81", "key escape");
        // Only the text up to the slash is matched, so the check holds for any configured limit
        // after it.
        assertTrue(out.contains("[overlay Alice] Item insured (1/"), out);
        assertTrue(out.contains("Paper | Insured"), out);
        // Ownership is checked against Alice's own UUID, for the stack the test expects in slot 0.
        assertTrue(InsuranceService.isInsuredBy(alice.m_150109_().m_8020_(0), alice.m_20148_()));
        alice.m_150109_().m_6211_();
    }

    @Test
    void chestShiftClickMovesEveryMatchingStackAndTooltipsShowTheSellValue() {
        ServerPlayer alice = TestHost.get().player("Alice");
        alice.m_150109_().m_6211_();
        // A click on the block at y 80 places the chest one block up, at y 81, where the next
        // script opens it and the test later reads it back.
        TestHost.run("Alice /lootrun hideout", "tick 40", "Alice hotbar 0", "Alice /give Alice minecraft:chest", "Alice click-block -11 80 -12");
        alice.m_150109_().m_6211_();
        // One hundred stone cannot fit one stack of 64, so they fill two slots; this lets a single
        // shift-click on chest slot 0 show that every matching stack moves, not only the clicked
        // one.
        String out = TestHost.run("Alice /give Alice minecraft:stone 100", "Alice /give Alice minecraft:paper 5",
                "Alice /give Alice lootrun:dimension_unlock_scroll", "Alice click-block -11 81 -12",
                "click-slot 54 shift", "click-slot 55 shift", "click-slot 56 shift", "hover-slot 57", "click-slot 0 shift", "key escape");
        ChestBlockEntity chest = (ChestBlockEntity) alice.m_9236_().m_7702_(new BlockPos(-11, 81, -12));
        assertTrue(out.contains("[screen ContainerScreen]"), out);
        assertTrue(out.contains("Dimension Unlock Scroll | Sell value: "), out);
        // Both stone stacks have left the chest, while the paper in slot 2 is not stone and must
        // stay.
        assertTrue(chest.m_8020_(0).m_41619_() && chest.m_8020_(1).m_41619_(), out);
        assertSame(Items.f_42516_, chest.m_8020_(2).m_41720_());
        // Stone is summed over every stack, since the 100 that come back may be spread over
        // several slots.
        int stone = 0;
        for (ItemStack stack : alice.m_150109_().f_35974_) {
            stone += stack.m_150930_(Items.f_41905_) ? stack.m_41613_() : 0;
        }
        assertEquals(100, stone);
        alice.m_150109_().m_6211_();
    }

    @Test
    void insuranceIsLimitedPerPlayerAndTogglesOff() {
        ServerPlayer player = TestHost.get().join("InsLimit:op");
        // The limit is read from the service, so the test fits any configured maximum.
        int max = InsuranceService.maxInsuredItems(player);
        // Bows do not stack, so max + 1 of them take max + 1 separate slots, exactly one more than
        // may be insured.
        TestHost.run("InsLimit /give InsLimit minecraft:bow " + (max + 1));
        // Hotbar slots are menu slots 36 to 44 of the inventory menu, then the main rows from 9.
        for (int slot = 0; slot <= max; slot++) {
            // With max 3, slots 0 to 3 map to menu slots 36, 37, 38 and 39, and the fourth toggle
            // is the one refused.
            InsuranceService.toggleInsurance(player, slot < 9 ? 36 + slot : slot);
        }
        // The tick lets the refusal's overlay message reach the output.
        String out = TestHost.run("tick 1");
        assertEquals(max, InsuranceService.insuredStackCount(player));
        assertTrue(out.contains("[overlay InsLimit] You can insure at most " + max + " items."), out);
        // Toggling menu slot 36, the first hotbar slot, a second time takes its insurance off; the
        // stack must then carry no tag at all, not a flag set to false.
        InsuranceService.toggleInsurance(player, 36);
        assertEquals(max - 1, InsuranceService.insuredStackCount(player));
        assertFalse(player.m_150109_().m_8020_(0).m_41782_());
    }

    @Test
    void onlyOrdinaryItemsInOwnSlotsCanBeInsured() {
        ServerPlayer player = TestHost.get().join("InsPicky");
        TestHost.run("InsPicky /lootrun hideout", "tick 40");
        // The stash gets 3 paper, which the stash menu shows in slot 0, a stash slot and not one
        // of the player's own.
        GameData.load(player).replaceStashStacks(List.of(new ItemStack(Items.f_42516_, 3)));
        player.m_150109_().m_36054_(new ItemStack(LootRunItems.EXTRACTION_BEACON.get()));
        TestHost.run("InsPicky /lootrun stash");
        InsuranceService.toggleInsurance(player, 0);
        // StashMenu.SIZE + 27 lies past the stash's slots, in the player's part of the menu, so
        // this toggle can only be refused because of the item there.
        InsuranceService.toggleInsurance(player, StashMenu.SIZE + 27);
        assertFalse(player.f_36096_.f_38839_.get(0).m_7993_().m_41782_());
        assertEquals(0, InsuranceService.insuredStackCount(player));
        player.m_6915_();
    }

    @Test
    void recoveryReturnsOnlyTheOwnersInsuredStacksUntagged() {
        ServerPlayer player = TestHost.get().join("InsRecover");
        ItemStack bow = new ItemStack(Items.f_42411_);
        ItemStack helmet = new ItemStack(Items.f_42407_);
        ItemStack foreign = new ItemStack(Items.f_42516_, 4);
        // The bow and helmet are tagged for this player, and the paper for a random UUID that
        // matches no one here.
        InsuranceService.setInsured(bow, player.m_20148_(), true);
        InsuranceService.setInsured(helmet, player.m_20148_(), true);
        InsuranceService.setInsured(foreign, UUID.randomUUID(), true);
        player.m_150109_().f_35974_.set(0, bow);
        player.m_150109_().f_35974_.set(1, foreign);
        player.m_150109_().f_35974_.set(2, new ItemStack(Items.f_42616_, 2));
        // The helmet goes into a second list of the inventory, so recovery must look beyond the
        // main list.
        player.m_150109_().f_35975_.set(3, helmet);
        // A fresh GameData starts with an empty stash, so the counts below come only from this
        // recovery.
        GameData data = new GameData();

        // Two stacks come back, the bow and the helmet; the paper has another owner and the
        // emeralds carry no flag, so both stay in slots 1 and 2.
        assertEquals(2, RaidInventoryService.recoverInsuredItems(player, data));
        assertEquals(2, data.stashEntryCount());
        // Recovered stacks lose their insurance tag before they reach the stash.
        assertTrue(data.stashStacks().stream().noneMatch(ItemStack::m_41782_));
        assertTrue(player.m_150109_().m_8020_(0).m_41619_() && player.m_150109_().f_35975_.get(3).m_41619_());
        assertSame(Items.f_42516_, player.m_150109_().m_8020_(1).m_41720_());
        assertSame(Items.f_42616_, player.m_150109_().m_8020_(2).m_41720_());
    }

    @Test
    void anOwnerlessFlagCountsForEveryone() {
        ItemStack stack = new ItemStack(Items.f_42616_);
        // The raw flag is written with no owner stored beside it.
        stack.m_41784_().m_128379_(LootRunMod.INSURED_ITEM_TAG, true);
        assertTrue(InsuranceService.isInsuredBy(stack, UUID.randomUUID()));
        // Once an owner is stored, a different random UUID no longer counts as insured.
        InsuranceService.setInsured(stack, UUID.randomUUID(), true);
        assertFalse(InsuranceService.isInsuredBy(stack, UUID.randomUUID()));
    }

    @Test
    void tooltipsAddNothingForUnsellableOrForeignInsuredItems() {
        // The mod's tooltip handler is on the event bus once the host has loaded the mod.
        TestHost.get();
        ItemStack stack = new ItemStack(Items.f_42127_);
        InsuranceService.setInsured(stack, UUID.randomUUID(), true);
        // The tooltip is built for the local client's player, the way the game would show it.
        List<String> lines = stack.m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.f_256752_).stream()
                .map(line -> line.getString()).toList();
        // Only the item name remains: no sell value, because the item cannot be sold, and no
        // insured line, because the owner is someone else.
        assertEquals(List.of("Barrier"), lines);
    }
}
