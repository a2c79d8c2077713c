/*
 * Chooses which entity type a guard spawns as from configured id lists. When the Simple Enemy
 * option is on and that mod is loaded, its list is tried first; otherwise, or if it yields nothing
 * usable, the general guard list is used, and a fixed vanilla type is the last fallback.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Picks guard entity types, preferring Simple Enemy mod guards when enabled and loaded. */
public final class ExtractionGuardCompat {
    private static final String SIMPLE_ENEMY_MOD_ID = "simpleenemymod";

    private ExtractionGuardCompat() {}

    public static EntityType<?> selectType(ServerLevel level, ExtractionConfig config) {
        if (config.simpleEnemyGuardsEnabled && ModList.get().isLoaded(SIMPLE_ENEMY_MOD_ID)) {
            Optional<EntityType<?>> simpleEnemyType =
                    randomRegisteredEntity(level, config.simpleEnemyGuardEntities);
            if (simpleEnemyType.isPresent()) return simpleEnemyType.get();
        }
        return randomRegisteredEntity(level, config.guardEntities).orElse(EntityType.f_20513_);
    }

    private static Optional<EntityType<?>> randomRegisteredEntity(
            ServerLevel level, List<String> entityIds) {
        // Null or empty lists give no candidate, which sends selectType to the next list.
        if (entityIds == null || entityIds.isEmpty()) return Optional.empty();
        List<EntityType<?>> candidates = new ArrayList<>();
        for (String entityId : entityIds) {
            ResourceLocation id = ResourceLocation.m_135820_(entityId);
            // Ids that do not parse or are not registered are skipped, so a list of only bad ids
            // behaves like an empty one.
            EntityType<?> type = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)
                    ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (type != null) candidates.add(type);
        }
        if (candidates.isEmpty()) return Optional.empty();
        // The choice is uniform over the list entries that remain, so an id listed twice is picked
        // twice as often.
        return Optional.of(candidates.get(level.f_46441_.m_188503_(candidates.size())));
    }
}
