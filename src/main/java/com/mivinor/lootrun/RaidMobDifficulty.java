/*
 * Strengthens hostile mobs inside active raid zones and adds timed bonus spawns around raid
 * players. Natural monster spawns that land in a zone get the zone profile through
 * applySpawnProfile. tick acts on every tenth server tick and tries a bonus wave for each session
 * on its own random schedule kept in a static map. A wave picks a pool of entity types from tags
 * and config lists, places mobs on safe ground at a random distance from one player in the
 * session's dimension, flags them and applies the same profile; clear empties the schedule.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

final class RaidMobDifficulty {
    /**
     * Entity type tags that seed the normal and hard bonus pools; config whitelists add to them
     * and the shared blacklist removes from both.
     */
    private static final TagKey<EntityType<?>> BONUS_SPAWN_TAG = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("lootrun", "raid_bonus_spawn"));
    private static final TagKey<EntityType<?>> HARD_BONUS_SPAWN_TAG = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("lootrun", "raid_bonus_spawn_hard"));
    /**
     * Session id to the server tick of that session's next bonus attempt; entries for sessions no
     * longer listed are dropped at the end of each pass of tick.
     */
    private static final Map<String, Integer> NEXT_BONUS_SPAWN_TICKS = new HashMap<>();

    private RaidMobDifficulty() {
    }

    static void handleSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
    }

    /**
     * Only NATURAL spawns of MONSTER category inside an active zone are changed, so bonus mobs
     * spawned with EVENT never get the profile a second time here.
     */
    static void applySpawnProfile(MobSpawnEvent.FinalizeSpawn event) {
        if (event == null || event.getSpawnType() != MobSpawnType.NATURAL || event.getEntity().m_6095_().m_20674_() != MobCategory.MONSTER) {
            return;
        }
        ServerLevel level = event.getLevel().m_6018_();
        RaidZone zone = ActiveRaidIndex.activeZoneAt(level, event.getEntity().m_20183_());
        if (zone == null) {
            return;
        }
        RaidSpawnConfig config = RaidSpawnConfig.load(level.m_7654_());
        applyProfile(event.getEntity(), zone.profile(), config.settingsForDifficulty(zone.difficulty()));
    }

    static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        RaidSpawnConfig config = RaidSpawnConfig.load(server);
        if (!config.bonusSpawnsEnabled) {
            return;
        }
        int tick = server.m_129921_();
        // Work happens only on ticks divisible by 10, so a due attempt waits for the next such
        // tick.
        if (tick % 10 != 0) {
            return;
        }
        Set<String> activeSessions = new HashSet<>();
        for (ActiveRaidIndex.RaidSession session : ActiveRaidIndex.sessions()) {
            activeSessions.add(session.sessionId());
            RaidZone zone = session.zone();
            if (zone == null) {
                continue;
            }
            ServerLevel level = server.m_129880_(session.dimension());
            ServerPlayer player = anchorPlayer(server, session);
            if (level == null || player == null) {
                continue;
            }
            RaidSpawnConfig.DifficultySettings settings = config.settingsForDifficulty(zone.difficulty());
            if (!settings.enabled()) {
                continue;
            }
            // A session seen for the first time is scheduled one random delay ahead instead of
            // spawning at once.
            int nextTick = NEXT_BONUS_SPAWN_TICKS.computeIfAbsent(session.sessionId(), ignored -> tick + settings.randomDelayTicks(level.f_46441_));
            if (tick < nextTick) {
                continue;
            }
            attemptBonusSpawn(level, player, zone, config, settings);
            // Rescheduled after every attempt, even one that spawned nothing.
            NEXT_BONUS_SPAWN_TICKS.put(session.sessionId(), tick + settings.randomDelayTicks(level.f_46441_));
        }
        // Sessions with no zone or no player are still in activeSessions, so their schedules are
        // kept.
        NEXT_BONUS_SPAWN_TICKS.keySet().removeIf(sessionId -> !activeSessions.contains(sessionId));
    }

    /**
     * Returns the first listed player who is online and in the session's dimension, or null; the
     * order of session.players() decides which player a wave centers on.
     */
    private static ServerPlayer anchorPlayer(MinecraftServer server, ActiveRaidIndex.RaidSession session) {
        if (server == null || session == null) {
            return null;
        }
        for (UUID playerId : session.players()) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null && player.m_284548_().m_46472_().equals(session.dimension())) {
                return player;
            }
        }
        return null;
    }

    static void clear() {
        NEXT_BONUS_SPAWN_TICKS.clear();
    }

    private static void attemptBonusSpawn(ServerLevel level, ServerPlayer player, RaidZone zone, RaidSpawnConfig config, RaidSpawnConfig.DifficultySettings settings) {
        if (level == null || player == null || zone == null || !zone.contains(player.m_20183_())) {
            return;
        }
        // The count uses a box reaching 48 blocks each way, so its corners include monsters up to
        // about 83 blocks away.
        if (nearbyMonsterCount(level, player.m_20183_(), 48.0D) >= settings.maxNearbyMonsters) {
            return;
        }
        // The roll is 0 to 99 and decides whether the hard pool is used.
        List<EntityType<?>> pool = selectBonusSpawnPool(level.f_46441_.m_188503_(100), zone.profile(), config);
        if (pool.isEmpty()) {
            return;
        }
        int targetCount = settings.randomSpawnCount(level.f_46441_);
        int spawned = 0;
        // Attempts allow for misses: a target of 1 gets 8 tries, a target of 3 gets 18.
        int maxAttempts = Math.max(8, targetCount * 6);
        for (int attempt = 0; attempt < maxAttempts && spawned < targetCount; attempt++) {
            // Pick a random point on a ring around the player between the profile's min and max distance
            int distance = zone.profile().bonusSpawnMinDistance() + level.f_46441_.m_188503_(zone.profile().bonusSpawnMaxDistance() - zone.profile().bonusSpawnMinDistance() + 1);
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int x = player.m_20183_().m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = player.m_20183_().m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            // Candidates outside the zone or without safe standing ground are skipped and still
            // use up an attempt.
            if (!zone.contains(x, z)) {
                continue;
            }
            BlockPos pos = LootRunMod.safeSurfacePos(level, x, z);
            if (pos == null || !LootRunMod.isSafeStandingPos(level, pos)) {
                continue;
            }
            EntityType<?> type = pool.get(level.f_46441_.m_188503_(pool.size()));
            Entity entity = type.m_262496_(level, pos, MobSpawnType.EVENT);
            // Entities that are not a Mob are discarded and not counted; mobs get the
            // lootrun_bonus_spawn flag in their persistent data.
            if (entity instanceof Mob mob) {
                mob.getPersistentData().m_128379_("lootrun_bonus_spawn", true);
                applyProfile(mob, zone.profile(), settings);
                spawned++;
            } else if (entity != null) {
                entity.m_146870_();
            }
        }
    }

    private static int nearbyMonsterCount(ServerLevel level, BlockPos center, double radius) {
        // Counts Mob instances whose type category is MONSTER.
        return level.m_6443_(Mob.class, new AABB(center).m_82400_(radius), mob -> mob.m_6095_().m_20674_() == MobCategory.MONSTER).size();
    }

    private static List<EntityType<?>> selectBonusSpawnPool(int roll, RaidProfile profile, RaidSpawnConfig config) {
        List<EntityType<?>> hardPool = hardBonusSpawnPool(config);
        // The hard pool needs a profile permille above zero, a non-empty hard pool and a roll
        // below the percent clamped to 0..100; at 25 percent, rolls 0 to 24 pick it. Otherwise the
        // normal pool is returned, which may be empty.
        if (profile.hardBonusSpawnChancePermille() > 0 && !hardPool.isEmpty() && roll < Math.max(0, Math.min(100, config.hardPoolChancePercent))) {
            return hardPool;
        }
        return normalBonusSpawnPool(config);
    }

    private static List<EntityType<?>> normalBonusSpawnPool(RaidSpawnConfig config) {
        return resolvePool(BONUS_SPAWN_TAG, config == null ? Set.of() : config.whitelistIds(), config == null ? Set.of() : config.blacklistIds());
    }

    private static List<EntityType<?>> hardBonusSpawnPool(RaidSpawnConfig config) {
        return resolvePool(HARD_BONUS_SPAWN_TAG, config == null ? Set.of() : config.hardWhitelistIds(), config == null ? Set.of() : config.blacklistIds());
    }

    /**
     * Tag members come first, then whitelist ids, in a LinkedHashSet so duplicates collapse and
     * the order stays stable for the random pick; the blacklist filters both sources.
     */
    private static List<EntityType<?>> resolvePool(TagKey<EntityType<?>> tag, Set<ResourceLocation> whitelist, Set<ResourceLocation> blacklist) {
        LinkedHashSet<EntityType<?>> pool = new LinkedHashSet<>();
        for (Holder<EntityType<?>> holder : BuiltInRegistries.f_256780_.m_206058_(tag)) {
            EntityType<?> type = holder.m_203334_();
            if (allowedBonusType(type, blacklist)) {
                pool.add(type);
            }
        }
        for (ResourceLocation id : whitelist) {
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
            if (allowedBonusType(type, blacklist)) {
                pool.add(type);
            }
        }
        return new ArrayList<>(pool);
    }

    /**
     * Rejects null, the two excluded types, types without a registry id and anything outside
     * MONSTER category, so non-monster whitelist entries are dropped.
     */
    private static boolean allowedBonusType(EntityType<?> type, Set<ResourceLocation> blacklist) {
        if (type == null || type == EntityType.f_20565_ || type == EntityType.f_20496_) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        return id != null && type.m_20674_() == MobCategory.MONSTER && (blacklist == null || !blacklist.contains(id));
    }

    /**
     * Health and damage bases are multiplied, and follow range too when the profile asks, by
     * permille / 1000 (1500 gives 1.5); health is then set to the new maximum so the scaled value
     * applies at once. Each call multiplies the base again.
     */
    private static void applyProfile(Mob mob, RaidProfile profile, RaidSpawnConfig.DifficultySettings settings) {
        if (mob == null || profile == null || settings == null) {
            return;
        }
        if (profile.monstersIgnoreSunlight()) {
            protectFromSunBurn(mob);
        }
        scaleBaseAttribute(mob, Attributes.f_22276_, settings.healthMultiplier);
        scaleBaseAttribute(mob, Attributes.f_22281_, settings.damageMultiplier);
        if (profile.enhancesFollowRange()) {
            scaleBaseAttribute(mob, Attributes.f_22277_, profile.followRangeMultiplierPermille() / 1000.0D);
        }
        mob.m_21153_(mob.m_21233_());
    }

    private static void protectFromSunBurn(Mob mob) {
        // A helmet is added only to an empty head slot, marked Unbreakable with drop chance 0; an
        // existing head item is left as it is.
        if (mob.m_6844_(EquipmentSlot.HEAD).m_41619_()) {
            ItemStack helmet = new ItemStack(Items.f_42407_);
            helmet.m_41784_().m_128379_("Unbreakable", true);
            mob.m_8061_(EquipmentSlot.HEAD, helmet);
            mob.m_21409_(EquipmentSlot.HEAD, 0.0F);
        }
        mob.m_20095_();
    }

    private static void scaleBaseAttribute(Mob mob, Attribute attribute, double multiplier) {
        // Multipliers of zero or below are ignored rather than zeroing the attribute, and mobs
        // lacking the attribute are skipped.
        if (mob == null || multiplier <= 0.0D) {
            return;
        }
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(instance.m_22115_() * multiplier);
        }
    }
}
