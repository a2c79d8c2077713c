/*
 * Builds the one-line localized objective text for a task from its type and targets. The
 * TaskConfig overload reads the objective fields and handles squad leaders itself. Other types go
 * to the eight-argument switch, while the seven-argument form passes an empty held-item key. Name
 * helpers resolve registry ids to display names and fall back to the raw id or to a generic label.
 */
package com.mivinor.lootrun;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class TaskObjectiveText {
  private TaskObjectiveText() {}

  public static Component summary(TaskConfig task) {
    if (task == null) return Component.m_237119_();
    if ("squad_kill".equals(task.type)) {
      // Targets are clamped to at least 1 and leaders to at least 0. The leader wording is used
      // only when at least one leader is configured.
      int targets = Math.max(1, task.objective.target_count);
      int leaders = Math.max(0, task.objective.leader_count);
      if (leaders > 0) {
        return Text.tr(Text.key("task.objective.squad_kill_leader"), targets, entityName(task.objective.target_entity), leaders, entityName(task.objective.leader_entity));
      }
      return Text.tr(Text.key("task.objective.squad_kill"), targets, entityName(task.objective.target_entity));
    }
    return summary(
        task.type,
        task.objective.target_entity,
        task.objective.target_item,
        task.objective.target_block,
        task.objective.point_block,
        Math.max(1, task.objective.target_count),
        task.objective.activation_time_ticks,
        task.objective.required_held_item);
  }

  public static Component summary(
      String type,
      String targetEntity,
      String targetItem,
      String targetBlock,
      String pointBlock,
      int count,
      int activationTicks) {
    return summary(
        type, targetEntity, targetItem, targetBlock, pointBlock, count, activationTicks, "");
  }

  public static Component summary(
      String type,
      String targetEntity,
      String targetItem,
      String targetBlock,
      String pointBlock,
      int count,
      int activationTicks,
      String requiredHeldItem) {
    // The count is raised to at least 1, so 0 or a negative count still reads as 1.
    int safeCount = Math.max(1, count);
    // A null type is treated as "", which falls through to the unknown-objective text.
    return switch (type == null ? "" : type) {
      case "kill_count" ->
          Text.tr(Text.key("task.objective.kill"), entityName(targetEntity), safeCount);
      case "weapon_kill" ->
          Text.tr(
              Text.key("task.objective.weapon_kill"),
              entityName(targetEntity),
              safeCount,
              stackName(requiredHeldItem));
      case "squad_kill" ->
          Text.tr(Text.key("task.objective.squad_kill"), safeCount, entityName(targetEntity));
      case "hunt" -> Text.tr(Text.key("task.objective.hunt"), entityName(targetEntity));
      case "collect" -> Text.tr(Text.key("task.objective.collect"), itemName(targetItem), safeCount);
      case "extract_item" -> Text.tr(Text.key("task.objective.extract"), itemName(targetItem), safeCount);
      // The hold time is shown in seconds at 20 ticks each, with at least 1. For example, 200
      // ticks shows 10, while 30 or 0 ticks shows 1.
      case "defend" ->
          Text.tr(
              Text.key("task.objective.defend"),
              blockName(pointBlock),
              Math.max(1, activationTicks / 20),
              safeCount);
      case "interact" ->
          Text.tr(Text.key("task.objective.interact"), blockName(targetBlock));
      case "explore" -> Text.tr(Text.key("task.objective.explore"), safeCount);
      case "loot_container" ->
          Text.tr(Text.key("task.objective.loot"), blockName(targetBlock));
      default -> Text.tr(Text.key("task.objective.unknown"));
    };
  }

  /**
   * Only an id that parses and is present in the entity registry gives the entity's own name.
   * Anything else goes to fallback.
   */
  public static Component entityName(String id) {
    ResourceLocation key = ResourceLocation.m_135820_(id == null ? "" : id);
    EntityType<?> type = key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key) ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
    return type == null ? fallback(id, "task.target.entity") : type.m_20676_();
  }

  public static Component itemName(String id) {
    ResourceLocation key = ResourceLocation.m_135820_(id == null ? "" : id);
    Item item = key == null || !ForgeRegistries.ITEMS.containsKey(key) ? null : ForgeRegistries.ITEMS.getValue(key);
    return item == null ? fallback(id, "task.target.item") : item.m_41466_();
  }

  /**
   * "any" or a blank key reads as "any item". A "mod:" key shows the text after the prefix as it
   * was written. A key that TradeConfig cannot resolve to a stack is shown as the raw key.
   */
  public static Component stackName(String key) {
    if (key == null || key.isBlank() || "any".equalsIgnoreCase(key)) {
      return Text.tr(Text.key("task.target.any_item"));
    }
    if (key.toLowerCase(Locale.ROOT).startsWith("mod:")) {
      return Text.tr(Text.key("task.target.mod_item"), key.substring("mod:".length()));
    }
    ItemStack stack = TradeConfig.stackFromKey(key);
    return stack.m_41619_() ? Component.m_237113_(key) : stack.m_41786_();
  }

  public static Component blockName(String id) {
    ResourceLocation key = ResourceLocation.m_135820_(id == null ? "" : id);
    Block block = key == null || !ForgeRegistries.BLOCKS.containsKey(key) ? null : ForgeRegistries.BLOCKS.getValue(key);
    return block == null ? fallback(id, "task.target.block") : block.m_49954_();
  }

  /**
   * A blank or null id gets the generic translated label for its kind. Any other id is shown
   * literally, so a typo stays visible.
   */
  private static Component fallback(String id, String fallbackKey) {
    return id == null || id.isBlank() ? Text.tr(Text.key(fallbackKey)) : Component.m_237113_(id);
  }
}
