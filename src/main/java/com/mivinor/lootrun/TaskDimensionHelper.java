/*
 * Decides whether a task's dimension rule applies to a dimension id or a filter choice, and turns
 * such rules into display text. Every check first runs the raw string through normalizeValue, so
 * case, spacing and blank input never affect a result. Rules take four forms: "any", one of the
 * two bucket ids, a namespace wildcard such as "minecraft:*", or a single dimension id.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TaskDimensionHelper {
  public static final String ANY = "any";
  public static final String CUSTOM_DIMENSION = "lootrun:custom_dimension";
  public static final String COMPAT_DIMENSION = "lootrun:compat_dimension";

  private TaskDimensionHelper() {}

  /**
   * Each entry is normalized, so a null or blank entry becomes "any". For example, ["
   * Minecraft:Overworld ", ""] becomes ["minecraft:overworld", "any"].
   */
  public static List<String> normalize(List<String> dimensions) {
    List<String> normalized = new ArrayList<>();
    if (dimensions == null || dimensions.isEmpty()) return new java.util.ArrayList<>(List.of(ANY));
    for (String dim : dimensions) normalized.add(normalizeValue(dim));
    if (normalized.isEmpty()) normalized.add(ANY);
    return normalized;
  }

  public static String join(List<String> dimensions) {
    return String.join(", ", normalize(dimensions));
  }

  public static boolean isAny(String dimension) {
    return ANY.equals(normalizeValue(dimension));
  }

  public static boolean isCustomBucket(String dimension) {
    return CUSTOM_DIMENSION.equals(normalizeValue(dimension));
  }

  public static boolean isCompatBucket(String dimension) {
    return COMPAT_DIMENSION.equals(normalizeValue(dimension));
  }

  /**
   * An imported map dimension is an id in the "lootrun" namespace whose path starts with "map_",
   * such as "lootrun:map_3". An id that does not parse gives false.
   */
  public static boolean isLootRunImportedMapDimension(String dimensionId) {
    ResourceLocation id = ResourceLocation.m_135820_(normalizeValue(dimensionId));
    return id != null && "lootrun".equals(id.m_135827_()) && id.m_135815_().startsWith("map_");
  }

  /**
   * Any id that parses counts as compatible unless it is an imported map dimension.
   */
  public static boolean isCompatibleDimensionId(String dimensionId) {
    ResourceLocation id = ResourceLocation.m_135820_(normalizeValue(dimensionId));
    return id != null && !isLootRunImportedMapDimension(id.toString());
  }

  /**
   * Applies one allowed rule to the dimension a player is in.
   */
  public static boolean matchesCurrentDimension(String allowed, String currentDimensionId, boolean customDimensionsRemoved) {
    String rule = normalizeValue(allowed);
    String current = normalizeValue(currentDimensionId);
    if (isAny(rule) || current.isBlank()) return true;
    // When the task has been taken out of custom dimensions, this rejects imported maps before any
    // rule is tried, so even "lootrun:*" will not match "lootrun:map_1".
    if (customDimensionsRemoved && isLootRunImportedMapDimension(current)) return false;
    if (isCustomBucket(rule)) return isLootRunImportedMapDimension(current);
    if (isCompatBucket(rule)) return isCompatibleDimensionId(current);
    // For a wildcard, only the namespace is compared. For example, "minecraft:*" matches
    // "minecraft:the_nether".
    if (rule.endsWith(":*")) {
      ResourceLocation id = ResourceLocation.m_135820_(current);
      return id != null && rule.substring(0, rule.length() - 2).equalsIgnoreCase(id.m_135827_());
    }
    // A rule written without a namespace is checked against the path alone. For example,
    // "overworld" matches "minecraft:overworld".
    if (rule.equals(current)) return true;
    ResourceLocation id = ResourceLocation.m_135820_(current);
    return id != null && rule.equals(id.m_135815_());
  }

  /**
   * When the filter is "any", it matches only tasks that allow any dimension. A task that allows
   * any dimension is hidden under every specific filter. A filter that names a dimension is tested
   * as if it were the player's current dimension.
   */
  public static boolean matchesFilterSelection(String allowed, String selected, boolean customDimensionsRemoved) {
    String filter = normalizeValue(selected);
    if (isAny(filter)) return isAny(allowed);
    if (isAny(allowed)) return false;
    if (isCustomBucket(filter)) return canMatchCustom(allowed, customDimensionsRemoved);
    if (isCompatBucket(filter)) return canMatchCompatible(allowed);
    return matchesCurrentDimension(allowed, filter, customDimensionsRemoved);
  }

  /**
   * Returns true when a rule could ever match an imported map: the custom bucket, a map id itself,
   * or "lootrun:*".
   */
  public static boolean canMatchCustom(String allowed, boolean customDimensionsRemoved) {
    if (customDimensionsRemoved) return false;
    String rule = normalizeValue(allowed);
    if (isCustomBucket(rule)) return true;
    if (isLootRunImportedMapDimension(rule)) return true;
    return rule.endsWith(":*") && "lootrun".equals(rule.substring(0, rule.length() - 2));
  }

  /**
   * Any namespace wildcard counts, because at least one compatible dimension could fall under it.
   */
  public static boolean canMatchCompatible(String allowed) {
    String rule = normalizeValue(allowed);
    if (isCompatBucket(rule)) return true;
    if (isCompatibleDimensionId(rule)) return true;
    return rule.endsWith(":*");
  }

  /**
   * Only a rule that names one concrete, non-map dimension is offered as an exact option in a
   * picker.
   */
  public static boolean shouldExposeExactOption(String dimension) {
    String rule = normalizeValue(dimension);
    return !rule.isBlank()
        && !isAny(rule)
        && !isCustomBucket(rule)
        && !isCompatBucket(rule)
        && !rule.endsWith(":*")
        && isCompatibleDimensionId(rule);
  }

  /**
   * Each case has its own label: the caller's key for "any", fixed keys for the two buckets, and a
   * namespace label for wildcards. An unparseable id is shown as its stripped original text.
   */
  public static Component displayName(String dimension, String anyTranslationKey) {
    String value = normalizeValue(dimension);
    if (isAny(value)) return Component.m_237115_(anyTranslationKey);
    if (isCustomBucket(value)) return Component.m_237115_("lootrun.task_dimension.custom");
    if (isCompatBucket(value)) return Component.m_237115_("lootrun.task_dimension.compat");
    if (value.endsWith(":*")) {
      return Component.m_237110_("lootrun.task_terminal.dimension.namespace_all", value.substring(0, value.length() - 2));
    }
    ResourceLocation id = ResourceLocation.m_135820_(value);
    if (id == null) return Component.m_237113_(dimension == null ? "" : dimension.strip());
    String key = "dimension." + id.m_135827_() + "." + id.m_135815_();
    Component translated = Component.m_237115_(key);
    // When the translation lookup returns the key itself, there is no translation for it. In that
    // case the path is shown with underscores turned into spaces. The namespace is appended unless
    // it is "minecraft": "examplemod:deep_caves" gives "deep caves (examplemod)".
    if (!key.equals(translated.getString())) return translated;
    String path = id.m_135815_().replace('_', ' ');
    return Component.m_237113_(id.m_135827_().equals("minecraft") ? path : path + " (" + id.m_135827_() + ")");
  }

  /**
   * Takes a comma-separated string, such as the one join produces. Each entry is stripped before
   * it is used.
   */
  public static Component displayList(String dimensions, String anyTranslationKey) {
    if (dimensions == null || dimensions.isBlank()) return Component.m_237115_(anyTranslationKey);
    List<String> names = new ArrayList<>();
    for (String dim : dimensions.split(",")) {
      String value = normalizeValue(dim);
      // One "any" entry turns the whole list into "any". A blank entry such as the middle of
      // "a,,b" normalizes to "any" and has the same effect.
      if (isAny(value)) return Component.m_237115_(anyTranslationKey);
      names.add(displayName(value, anyTranslationKey).getString());
    }
    return Component.m_237113_(String.join(", ", names));
  }

  /**
   * Null or blank input becomes "any". Everything else is stripped and lower-cased with the root
   * locale.
   */
  private static String normalizeValue(String value) {
    String normalized = value == null ? "" : value.strip();
    return normalized.isBlank() ? ANY : normalized.toLowerCase(Locale.ROOT);
  }
}
