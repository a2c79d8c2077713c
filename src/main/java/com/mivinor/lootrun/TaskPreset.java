/*
 * Immutable preset data: ids, text keys, icon, category, base rewards and a positioned flag.
 */
package com.mivinor.lootrun;

public record TaskPreset(
        String id,
        String type,
        String nameKey,
        String descriptionKey,
        String icon,
        String defaultCategory,
        int baseCoins,
        int baseReputation,
        boolean positioned
) {
}
