package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Populates the Lost Cities city raid with Simple Enemy units, the same units the guard config
 * lists for extraction guards. It does nothing unless the Simple Enemy mod is loaded and its
 * guards are enabled, as ExtractionGuardCompat requires for the guards themselves.
 *
 * <p>Each raiding player in the city raid gets a few units spawned some distance away, topped up
 * every little while. They are also recorded as the player's spawned entities, so the cleanup
 * that removes extraction guards at the end of a raid removes them too.
 */
final class SimpleEnemyCitySpawns {
    private static final String SIMPLE_ENEMY_MOD_ID = "simpleenemymod";
    private static final int INTERVAL_TICKS = 200;
    private static final int MAX_UNITS_PER_PLAYER = 3;
    private static final int MIN_DISTANCE = 24;
    private static final int MAX_DISTANCE = 40;

    /** Units spawned for each player, so the cap counts only those still in the level. */
    private static final Map<UUID, List<UUID>> SPAWNED = new HashMap<>();

    private SimpleEnemyCitySpawns() {
    }

    static void tick(MinecraftServer server) {
        // Passes only when the server's counter is a multiple of INTERVAL_TICKS (200), and the mod
        // check runs before any config is read.
        if (server == null || server.m_129921_() % INTERVAL_TICKS != 0 || !ModList.get().isLoaded(SIMPLE_ENEMY_MOD_ID)) {
            return;
        }
        ServerLevel level = server.m_129880_(ExtractionDimensions.CITY_RAID);
        ExtractionConfig config = ExtractionConfig.load(server);
        if (level == null || !config.simpleEnemyGuardsEnabled || LootRunServerLoad.busy()) {
            return;
        }
        List<EntityType<?>> types = resolveTypes(config.simpleEnemyGuardEntities);
        // Unlike the guards, these units never fall back to the general guard list.
        if (types.isEmpty()) {
            return;
        }
        // A copy of the player list is iterated, so changes to the level's list during spawning do
        // not disturb the loop.
        for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
            GameData data = GameData.load(player);
            if (!data.isActiveSession()) {
                // Forgetting the units here lets the next session count from zero; the entities
                // themselves are left to the raid cleanup.
                SPAWNED.remove(player.m_20148_());
                continue;
            }
            topUp(level, player, data, types);
        }
    }

    private static void topUp(ServerLevel level, ServerPlayer player, GameData data, List<EntityType<?>> types) {
        List<UUID> units = SPAWNED.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>());
        units.removeIf(id -> {
            Entity entity = level.m_8791_(id);
            return entity == null || !entity.m_6084_();
        });
        // At most one unit is spawned per interval, so filling all 3 slots takes at least three
        // intervals, 600 ticks.
        if (units.size() >= MAX_UNITS_PER_PLAYER) {
            return;
        }
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        // The +1 makes MAX_DISTANCE reachable: 24 plus 0 to 16 gives 24 to 40 blocks.
        int distance = MIN_DISTANCE + level.f_46441_.m_188503_(MAX_DISTANCE - MIN_DISTANCE + 1);
        BlockPos feet = player.m_20183_();
        // For example, angle 0 and distance 30 put the unit 30 blocks along +x with z unchanged.
        int x = feet.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
        int z = feet.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
        // Unloaded or unsafe columns are skipped; the next interval tries another direction.
        BlockPos pos = LootRunMod.safeSurfacePos(level, x, z);
        if (pos == null) {
            return;
        }
        EntityType<?> type = types.get(level.f_46441_.m_188503_(types.size()));
        Entity entity = type.m_262496_(level, pos, MobSpawnType.EVENT);
        // A failed spawn records nothing, leaving the slot free for the next interval.
        if (entity != null) {
            units.add(entity.m_20148_());
            data.spawnedEntityUuids.add(entity.m_20148_().toString());
            data.save();
        }
    }

    private static List<EntityType<?>> resolveTypes(List<String> entityIds) {
        List<EntityType<?>> types = new ArrayList<>();
        if (entityIds == null) {
            return types;
        }
        for (String entityId : entityIds) {
            ResourceLocation id = ResourceLocation.m_135820_(entityId);
            // Ids that do not parse or are not registered are dropped without a message.
            EntityType<?> type = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }
}
