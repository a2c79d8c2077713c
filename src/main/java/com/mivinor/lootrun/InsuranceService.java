/*
 * Lets a player mark stacks in their own inventory as insured through an open menu, up to a limit
 * from the server config. The mark is a boolean tag plus an owner UUID string on the stack.
 * toggleInsurance checks the slot, then adds or removes the mark and syncs the inventory. The
 * count helpers check ownership through isInsuredBy, so the limit counts only the player's own
 * insured stacks.
 */
package com.mivinor.lootrun;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

final class InsuranceService {
    private InsuranceService() {
    }

    static void toggleInsurance(ServerPlayer player, int menuSlotIndex) {
        // The index refers to the slot list of the menu the player has open, so out-of-range
        // values are ignored.
        if (player == null || menuSlotIndex < 0 || menuSlotIndex >= player.f_36096_.f_38839_.size()) {
            return;
        }
        Slot slot = player.f_36096_.f_38839_.get(menuSlotIndex);
        // Only slots backed by the player's own inventory can be toggled; slots of other
        // containers in the same menu are skipped.
        if (slot == null || slot.f_40218_ != player.m_150109_() || !slot.m_6657_()) {
            return;
        }

        ItemStack stack = slot.m_7993_();
        // Raid task tools and the extraction beacon are never insured.
        if (stack.m_41619_() || LootRunMod.isRaidTaskTool(stack) || stack.m_150930_(LootRunItems.EXTRACTION_BEACON.get())) {
            return;
        }
        UUID playerId = player.m_20148_();
        if (isInsuredBy(stack, playerId)) {
            setInsured(stack, playerId, false);
            player.m_5661_(Text.tr(Text.key("message.insurance_removed")), true);
        } else {
            int maxItems = maxInsuredItems(player);
            // The limit counts stacks, not items: with a maximum of 3 and three insured stacks, a
            // fourth is refused even if it holds one item.
            if (insuredStackCount(player) >= maxItems) {
                player.m_5661_(Text.tr(Text.key("message.insurance_limit"), maxItems), true);
                return;
            }
            setInsured(stack, playerId, true);
            player.m_5661_(Text.tr(Text.key("message.insurance_added"), insuredStackCount(player), maxItems), true);
        }
        // Marks the slot changed and then syncs, so the client sees the new tag straight away.
        slot.m_6654_();
        LootRunMod.syncPlayerInventory(player);
    }

    static boolean isInsured(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41782_() && stack.m_41783_() != null
                && stack.m_41783_().m_128471_("lootrunInsured");
    }

    static boolean isInsuredBy(ItemStack stack, UUID playerId) {
        if (!isInsured(stack) || playerId == null) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        String owner = tag == null ? "" : tag.m_128461_("lootrunInsuranceOwner");
        // A stack marked insured but with a blank owner counts as owned by every player.
        return owner.isBlank() || owner.equals(playerId.toString());
    }

    static void setInsured(ItemStack stack, UUID playerId, boolean insured) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        if (!insured) {
            // Removing is done by RaidInventoryService, which is what removes the insurance tags.
            RaidInventoryService.stripInsuranceTags(stack);
            return;
        }
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_("lootrunInsured", true);
        tag.m_128359_("lootrunInsuranceOwner", playerId.toString());
    }

    static int insuredStackCount(Player player) {
        if (player == null) {
            return 0;
        }
        int count = 0;
        Inventory inventory = player.m_150109_();
        // Adds up the three stack lists of the inventory; each insured stack counts once, whatever
        // its size.
        count += insuredStackCount(inventory.f_35974_, player.m_20148_());
        count += insuredStackCount(inventory.f_35975_, player.m_20148_());
        count += insuredStackCount(inventory.f_35976_, player.m_20148_());
        return count;
    }

    static int maxInsuredItems(ServerPlayer player) {
        // Reads the limit from the config each time it is called, and gives 0 for a null player.
        return player == null ? 0 : ExtractionConfig.load(player.m_20194_()).maxInsuredItems;
    }

    static int insuredStackCount(Iterable<ItemStack> stacks, UUID playerId) {
        int count = 0;
        for (ItemStack stack : stacks) {
            if (isInsuredBy(stack, playerId)) {
                count++;
            }
        }
        return count;
    }
}
