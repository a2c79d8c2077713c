/*
 * Checks whether a held item stack satisfies a task's required-item key. The key can be "any"
 * (also used when the key is blank), a "mod:<id>" namespace filter, or an item key resolved
 * through TradeConfig. matchesAnyHand runs the same check on both hands.
 */
package com.mivinor.lootrun;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class TaskHeldItemMatcher {
  private TaskHeldItemMatcher() {}

  public static boolean matchesAnyHand(Player player, String requiredKey) {
    if (player == null) return false;
    return matches(player.m_21205_(), requiredKey) || matches(player.m_21206_(), requiredKey);
  }

  public static boolean matches(ItemStack held, String requiredKey) {
    // With no real requirement, any non-empty stack passes and an empty hand fails.
    if (requiredKey == null || requiredKey.isBlank() || "any".equalsIgnoreCase(requiredKey)) {
      return held != null && !held.m_41619_();
    }
    if (held == null || held.m_41619_()) return false;
    // The "mod:" prefix is matched without regard to case, but the trimmed mod id must equal the
    // item's registry namespace exactly.
    if (requiredKey.toLowerCase(Locale.ROOT).startsWith("mod:")) {
      String modId = requiredKey.substring("mod:".length()).trim();
      ResourceLocation key = ForgeRegistries.ITEMS.getKey(held.m_41720_());
      return key != null && key.m_135827_().equals(modId);
    }
    ItemStack required = TradeConfig.stackFromKey(requiredKey);
    if (required.m_41619_()) return false;
    String heldTacz = ItemValueService.taczIdentityKey(held);
    String requiredTacz = ItemValueService.taczIdentityKey(required);
    // If either stack has a TACZ identity key, both must have one and the two must be equal;
    // otherwise the generic stack comparison decides.
    if (heldTacz != null || requiredTacz != null) return heldTacz != null && heldTacz.equals(requiredTacz);
    return ItemStack.m_150942_(held, required);
  }
}
