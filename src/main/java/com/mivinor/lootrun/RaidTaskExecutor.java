/*
 * Places objective blocks and spawns hunt targets, squads, defense waves and loot guards for raid
 * tasks, then keeps defense mobs pushing toward their point. Most spawns go through one chain:
 * spawnTaskMobFromEgg calls spawnTaskLivingFromEgg, which calls spawnTaskEntityFromEgg, which
 * resolves a spawn position, requests a chunk ticket and falls back to a default entity type. Each
 * spawned mob is tagged in its persistent data with the raid id and a task-specific key. Its UUID
 * is added both to raid.spawnedEntities and to a per-task set, so cleanup and rollback must remove
 * it from both. Attribute changes are applied before health is refilled to the new maximum.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
final class RaidTaskExecutor {
    private RaidTaskExecutor() {
    }

    /**
     * Does nothing unless the task needs a block and has a resolved runtimePoint, the block id
     * resolves in the Forge registry, and the point's chunk is fully loaded. A missing or unloaded
     * chunk just returns, so a later call can try again once the requested ticket has loaded it.
     */
    static void placeTaskBlock(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (!RaidTaskManager.requiresTaskBlock(task) || task.runtimePoint == null) {
            return;
        }
        // Defend tasks take point_block and every other type takes target_block. A blank value
        // falls back to a chest for loot_container and a lever otherwise.
        String blockId = "defend".equals(task.config.type)
                ? task.config.objective.point_block
                : task.config.objective.target_block;
        if (blockId == null || blockId.isBlank()) {
            blockId = "loot_container".equals(task.config.type) ? "minecraft:chest" : "minecraft:lever";
        }
        ResourceLocation blockLocation = ResourceLocation.m_135820_(blockId);
        Block block = blockLocation == null || !ForgeRegistries.BLOCKS.containsKey(blockLocation)
                ? null
                : ForgeRegistries.BLOCKS.getValue(blockLocation);
        if (block == null) {
            return;
        }
        // The task id is the ticket owner, so every placement for one task shares the same ticket
        // key.
        if (!requestLoaded(level, task.runtimePoint, task.config.id)) {
            return;
        }
        // The previous block state and block entity snapshot go into raid.placedBlocks, and
        // CustomMapRuntime records the position, all before the block is overwritten.
        BlockEntity oldBlockEntity = level.m_7702_(task.runtimePoint);
        raid.placedBlocks.add(new TaskPlacedBlockRecord(task.runtimePoint,
                level.m_8055_(task.runtimePoint),
                oldBlockEntity == null ? null : oldBlockEntity.m_187480_()));
        CustomMapRuntime.record(level, task.runtimePoint);
        level.m_7731_(task.runtimePoint, block.m_49966_(), 3);
        // The loot table is applied only when the placed block has a
        // RandomizableContainerBlockEntity. A target_block without one (the lever fallback, for
        // instance) gets no loot. The seed comes from the level's random source.
        if ("loot_container".equals(task.config.type)) {
            ResourceLocation lootTable = ResourceLocation.m_135820_(task.config.objective.loot_table);
            BlockEntity placedBlockEntity = level.m_7702_(task.runtimePoint);
            if (lootTable != null && placedBlockEntity instanceof RandomizableContainerBlockEntity container) {
                container.m_59626_(lootTable, level.f_46441_.m_188505_());
                LootRunModCompat.markSearchLootChest(container);
                container.m_6596_();
            }
        }
    }

    /**
     * Returns false when there is no runtimePoint or no living entity could be spawned, either
     * from the configured id or from the pig-type fallback. On success it stores the UUID in
     * task.spawnedEntity.
     */
    static boolean spawnHuntTarget(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (task.runtimePoint == null) {
            return false;
        }
        LivingEntity target = spawnTaskLivingFromEgg(level,
                task.config.objective.target_entity,
                EntityType.f_20501_,
                task.runtimePoint);
        if (target == null) {
            return false;
        }
        // These keys let other code map the entity back to its raid and task, and flag it as a
        // task entity.
        target.getPersistentData().m_128359_("lootrun_raid_id", raid.id);
        target.getPersistentData().m_128359_("lootrun_task_id", task.config.id);
        target.getPersistentData().m_128379_("lootrun_task_entity", true);
        // Passes true only when some raid player is currently tracking this task, as computed by
        // trackedTaskIds.
        target.m_146915_(trackedTaskIds(raid).contains(task.config.id));
        if (!task.config.objective.custom_name.isBlank()) {
            target.m_6593_(Text.taskText(task.config.objective.custom_name.replace('\u6402', (char)0xA7)));
            target.m_20340_(true);
        }
        if (target instanceof Mob mobTarget) {
            prepareTaskMob(mobTarget, raid, task, true);
        }
        // A non-positive multiplier leaves health or damage unchanged, and armor_bonus is added on
        // top. strengthenElite then raises these values to its floors, so for elites the floor
        // wins when it is higher.
        scaleAttribute(target, Attributes.f_22276_, task.config.objective.health_multiplier);
        scaleAttribute(target, Attributes.f_22281_, task.config.objective.damage_multiplier);
        addAttribute(target, Attributes.f_22284_, task.config.objective.armor_bonus);
        strengthenElite(target, raid, task);
        // Refills health after max health has been changed, so the target starts at its new
        // maximum rather than its old health.
        target.m_21153_(target.m_21233_());
        task.spawnedEntity = target.m_20148_();
        raid.spawnedEntities.add(target.m_20148_());
        return true;
    }

    /**
     * Spawns leader_count leaders, then target_count members (at least 1), as an all-or-nothing
     * batch. If any spawn fails, everything spawned in this call is discarded and squadSpawned
     * stays false.
     */
    static void spawnSquad(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        int members = Math.max(1, task.config.objective.target_count);
        int leaders = Math.max(0, task.config.objective.leader_count);
        if (task.runtimePoint == null) {
            return;
        }
        BlockPos center = task.runtimePoint;
        List<BlockPos> used = new ArrayList<BlockPos>();
        List<UUID> spawnedNow = new ArrayList<UUID>();
        // The first leader stands on the center itself. The remaining leaders use nearbyMobSpawn
        // with 3 and 9, and members use 3 and 11. Each chosen position goes into used even if the
        // spawn fails, so later picks avoid it.
        for (int i = 0; i < leaders; ++i) {
            BlockPos pos = i == 0 ? center : RaidTaskSpawnResolver.nearbyMobSpawn(level, center, 3, 9, used, 5);
            used.add(pos);
            UUID spawned = RaidTaskExecutor.spawnSquadMob(level, raid, task, pos, true);
            if (spawned == null) continue;
            spawnedNow.add(spawned);
        }
        for (int i = 0; i < members; ++i) {
            // With no leaders, member 0 takes the center. Otherwise every member is placed nearby.
            // For example, 0 leaders and 3 members gives one member on the center and two nearby.
            BlockPos pos = (leaders != 0 || i != 0) ? RaidTaskSpawnResolver.nearbyMobSpawn(level, center, 3, 11, used, 5) : center;
            used.add(pos);
            UUID spawned = RaidTaskExecutor.spawnSquadMob(level, raid, task, pos, false);
            if (spawned == null) continue;
            spawnedNow.add(spawned);
        }
        // For example, with 1 leader and 4 members but only 4 spawned, all 4 are discarded and
        // removed from both the task and raid sets.
        if (spawnedNow.size() < leaders + members) {
            for (UUID id : spawnedNow) {
                Entity entity = level.m_8791_(id);
                if (entity != null) {
                    entity.m_146870_();
                }
                task.squadEntities.remove(id);
                raid.spawnedEntities.remove(id);
            }
            return;
        }
        task.squadSpawned = true;
    }

    /**
     * Spawns target_count mobs (at least 1) in a ring around the point and plays particles and a
     * sound there. Failed spawns are ignored, so a wave can come out smaller than count.
     */
    static void spawnDefenseWave(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (task.runtimePoint == null) {
            return;
        }
        int count = Math.max(1, task.config.objective.target_count);
        PlacementRule defenseSpawn = new PlacementRule();
        // The ring starts at least 20 blocks out and is 18 blocks wide. For radius 12 it runs from
        // 20 to 38; for radius 30 it runs from 30 to 48. The player-spawn avoidance radius matches
        // the inner distance.
        defenseSpawn.min_distance = Math.max(20, task.config.objective.radius);
        defenseSpawn.max_distance = defenseSpawn.min_distance + 18;
        defenseSpawn.avoid_spawn_radius = defenseSpawn.min_distance;
        defenseSpawn.avoid_extraction_radius = 0;
        defenseSpawn.avoid_other_task_radius = 4;

        List<BlockPos> used = new ArrayList<BlockPos>();
        for (int index = 0; index < count; ++index) {
            RaidTaskExecutor.spawnDefenseMob(level, raid, task, defenseSpawn, used);
        }
        level.m_8767_(ParticleTypes.f_123762_, task.runtimePoint.m_123341_() + 0.5,
                task.runtimePoint.m_123342_() + 1.0,
                task.runtimePoint.m_123343_() + 0.5,
                18, 0.7, 0.6, 0.7, 0.03);
        level.m_5594_(null, task.runtimePoint, SoundEvents.f_11736_,
                SoundSource.HOSTILE, 1.0f, 0.75f);
    }

    /**
     * Makes up to four attempts. The first uses nearbyDefenseMobSpawn with the rule's distances.
     * Attempts 1 to 3 use fallbackMobSpawn with 11, 14 and 17 as its distance argument and 10 as
     * its last. An attempt is skipped when the chunk is not yet loaded or nothing spawns. Returns
     * false after four failures.
     */
    static boolean spawnDefenseMob(ServerLevel level,
                                   RaidTaskManager.Raid raid,
                                   RaidTaskManager.TaskState task,
                                   PlacementRule rule,
                                   List<BlockPos> used) {
        BlockPos pos;
        Mob mob;
        for (int attempt = 0; attempt < 4; ++attempt) {
            pos = attempt == 0
                    ? RaidTaskSpawnResolver.nearbyDefenseMobSpawn(level, task.runtimePoint,
                    rule.min_distance, rule.max_distance, used)
                    : RaidTaskSpawnResolver.fallbackMobSpawn(level, task.runtimePoint, used,
                    8 + attempt * 3, 10);
            // The ticket owner adds "_defense_spawn" to the task id, so defense spawns get a
            // ticket key separate from the task block's.
            if (!RaidTaskExecutor.requestLoaded(level, pos, task.config.id + "_defense_spawn")
                    || (mob = RaidTaskExecutor.spawnTaskMobFromEgg(level,
                    task.config.objective.target_entity, EntityType.f_20458_, pos)) == null) continue;
            mob.getPersistentData().m_128359_("lootrun_raid_id", raid.id);
            mob.getPersistentData().m_128359_("lootrun_defend_task_id", task.config.id);
            RaidTaskExecutor.prepareTaskMob(mob, raid, task, false);
            mob.m_146915_(RaidTaskExecutor.trackedTaskIds(raid).contains(task.config.id));
            mob.m_6710_(null);
            used.add(pos);
            // The mob starts pathing to the center of the point's block at speed 1.15, and is
            // recorded in defendEntities so directDefenseMobs can steer it each tick.
            mob.m_21573_().m_26519_(
                    (double)task.runtimePoint.m_123341_() + 0.5,
                    task.runtimePoint.m_123342_(),
                    (double)task.runtimePoint.m_123343_() + 0.5, 1.15);
            task.defendEntities.add(mob.m_20148_());
            raid.spawnedEntities.add(mob.m_20148_());
            return true;
        }
        return false;
    }

    /**
     * Meant to be called repeatedly with a tick counter. Mobs within 7.0 of the point stop moving
     * and attack the beacon once every 20 ticks; mobs farther away are sent back toward the point.
     */
    static void directDefenseMobs(ServerLevel level,
                                  RaidTaskManager.Raid raid,
                                  RaidTaskManager.TaskState task,
                                  int tick) {
        // Iterates over a copy so dead or unloaded mobs can be removed from defendEntities during
        // the loop.
        for (UUID id : new ArrayList<UUID>(task.defendEntities)) {
            Entity entity = level.m_8791_(id);
            // An entity that is missing, not a Mob, or fails the alive check is dropped from both
            // the task and raid sets without being discarded.
            if (!(entity instanceof Mob mob) || !mob.m_6084_()) {
                task.defendEntities.remove(id);
                raid.spawnedEntities.remove(id);
                continue;
            }
            mob.m_6710_(null);
            double distance = mob.m_20275_(
                    (double)task.runtimePoint.m_123341_() + 0.5,
                    (double)task.runtimePoint.m_123342_() + 0.5,
                    (double)task.runtimePoint.m_123343_() + 0.5);
            if (distance <= 7.0) {
                mob.m_21573_().m_26573_();
                // Each mob in range deals 2 damage on the same tick, so three mobs in range remove
                // 6 health every 20 ticks. Health is clamped at 0.
                if (tick % 20 == 0) {
                    mob.m_21011_(InteractionHand.MAIN_HAND, true);
                    task.beaconHealth = Math.max(0, task.beaconHealth - 2);
                    // Maps remaining health to a break stage from 0 to 9. For example, with 50 of
                    // 100 health, ceil(5.0) is 5, giving stage 4. At full health the raw value is
                    // -1 and clamps to 0. At zero health the stage is 9.
                    int stage = Math.max(0, Math.min(9, 9 - (int)Math.ceil(
                            task.beaconHealth * 10.0 / task.beaconMaxHealth)));
                    level.m_6801_(task.breakerId(), task.runtimePoint, stage);
                    level.m_5594_(null, task.runtimePoint,
                            SoundEvents.f_11668_, SoundSource.HOSTILE, 0.35f, 1.5f);
                }
                continue;
            }
            mob.m_21573_().m_26519_(
                    (double)task.runtimePoint.m_123341_() + 0.5,
                    task.runtimePoint.m_123342_(),
                    (double)task.runtimePoint.m_123343_() + 0.5, 1.15);
        }
    }

    /**
     * Discards every defense mob that is still loaded. Every id is removed from the raid set
     * whether or not the entity was found, then the task set is cleared.
     */
    static void cleanupDefenseWave(ServerLevel level,
                                   RaidTaskManager.Raid raid,
                                   RaidTaskManager.TaskState task) {
        for (UUID id : new ArrayList<UUID>(task.defendEntities)) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                entity.m_146870_();
            }
            raid.spawnedEntities.remove(id);
        }
        task.defendEntities.clear();
    }

    /**
     * Runs at most once per task, because lootGuardsSpawned is set before any spawn. A partial
     * failure is not retried.
     */
    static void spawnLootGuards(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (level == null || task.runtimePoint == null || task.lootGuardsSpawned) {
            return;
        }
        task.lootGuardsSpawned = true;
        int count = Math.max(0, task.config.objective.target_count);
        // With a count of zero, or when no guard could be spawned, the loot unlocks at once
        // instead of waiting on guards.
        if (count <= 0) {
            task.lootUnlocked = true;
            return;
        }
        List<BlockPos> used = new ArrayList<BlockPos>();
        for (int i = 0; i < count; ++i) {
            RaidTaskExecutor.spawnLootGuard(level, raid, task, used);
        }
        if (task.lootGuardEntities.isEmpty()) {
            task.lootUnlocked = true;
        }
    }

    /**
     * Spawns one guard 4 to 8 blocks from the point and sends it toward the point at speed 1.1.
     * Returns false on a null argument, a missing runtimePoint or a failed spawn. The position is
     * added to used only on success.
     */
    static boolean spawnLootGuard(ServerLevel level,
                                  RaidTaskManager.Raid raid,
                                  RaidTaskManager.TaskState task,
                                  List<BlockPos> used) {
        if (level == null || raid == null || task == null || task.runtimePoint == null) {
            return false;
        }
        BlockPos pos = RaidTaskSpawnResolver.nearbyMobSpawn(level, task.runtimePoint, 4, 8, used);
        Mob guard = RaidTaskExecutor.spawnTaskMobFromEgg(level, task.config.objective.target_entity, EntityType.f_20501_, pos);
        if (guard == null) {
            return false;
        }
        guard.getPersistentData().m_128359_("lootrun_raid_id", raid.id);
        guard.getPersistentData().m_128359_("lootrun_loot_task_id", task.config.id);
        RaidTaskExecutor.prepareTaskMob(guard, raid, task, false);
        guard.m_146915_(RaidTaskExecutor.trackedTaskIds(raid).contains(task.config.id));
        used.add(pos);
        guard.m_21573_().m_26519_(
                (double)task.runtimePoint.m_123341_() + 0.5,
                task.runtimePoint.m_123342_(),
                (double)task.runtimePoint.m_123343_() + 0.5, 1.1);
        raid.spawnedEntities.add(guard.m_20148_());
        task.lootGuardEntities.add(guard.m_20148_());
        return true;
    }

    /**
     * The level comes from the raid's dimension string. When it cannot be resolved, the particles
     * and sound are skipped but online players still get the action-bar message.
     */
    static void notifyLootUnlocked(RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        ServerLevel level = levelFor(raid);
        if (level != null && task.runtimePoint != null) {
            level.m_8767_(ParticleTypes.f_123810_, task.runtimePoint.m_123341_() + 0.5,
                    task.runtimePoint.m_123342_() + 1.0,
                    task.runtimePoint.m_123343_() + 0.5,
                    18, 0.45, 0.55, 0.45, 0.04);
            level.m_5594_(null, task.runtimePoint, SoundEvents.f_12056_, SoundSource.PLAYERS, 0.8f, 1.2f);
        }
        for (ServerPlayer sp : RaidTaskExecutor.players(raid)) {
            sp.m_5661_(Text.tr(Text.key("message.task_loot_unlocked")), true);
        }
    }

    /**
     * Shows particles and a sound at the current runtimePoint. The message receives the checkpoint
     * number and the total number of points; for example, checkpoint 2 of a 5-point route passes 2
     * and 5.
     */
    static void showExploreCheckpoint(RaidTaskManager.Raid raid, RaidTaskManager.TaskState task, int checkpoint) {
        ServerLevel level = levelFor(raid);
        if (level == null || task.runtimePoint == null) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123810_, task.runtimePoint.m_123341_() + 0.5,
                task.runtimePoint.m_123342_() + 1.0,
                task.runtimePoint.m_123343_() + 0.5,
                24, 0.7, 0.8, 0.7, 0.05);
        level.m_5594_(null, task.runtimePoint, SoundEvents.f_11871_, SoundSource.PLAYERS, 0.9f, 1.25f);
        for (ServerPlayer sp : RaidTaskExecutor.players(raid)) {
            sp.m_5661_(Text.tr(Text.key("message.task_checkpoint"),
                    checkpoint, task.runtimePoints.size()), true);
        }
    }

    /**
     * Returns the new mob's UUID, or null if spawning failed. The caller uses null to trigger the
     * squad rollback.
     */
    static UUID spawnSquadMob(ServerLevel level,
                              RaidTaskManager.Raid raid,
                              RaidTaskManager.TaskState task,
                              BlockPos pos,
                              boolean leader) {
        // Leaders use leader_entity when it is set and otherwise target_entity. The fallback type
        // also depends on the leader flag.
        String configuredEntity = leader && !task.config.objective.leader_entity.isBlank()
                ? task.config.objective.leader_entity
                : task.config.objective.target_entity;
        EntityType<?> fallback = leader ? EntityType.f_20524_ : EntityType.f_20501_;
        Mob mob = RaidTaskExecutor.spawnTaskMobFromEgg(level, configuredEntity, fallback, pos);
        if (mob == null) {
            return null;
        }
        mob.getPersistentData().m_128359_("lootrun_raid_id", raid.id);
        mob.getPersistentData().m_128359_("lootrun_squad_task_id", task.config.id);
        mob.getPersistentData().m_128379_("lootrun_squad_leader", leader);
        mob.m_146915_(RaidTaskExecutor.trackedTaskIds(raid).contains(task.config.id));
        if (leader && !task.config.objective.custom_name.isBlank()) {
            mob.m_6593_(Text.taskText(task.config.objective.custom_name.replace('\u6402', (char)0xA7)));
            mob.m_20340_(true);
        }
        RaidTaskExecutor.prepareTaskMob(mob, raid, task, leader);
        // Leaders get a health multiplier of at least 1.25 and 3 extra armor. For example, a
        // configured multiplier of 1.0 becomes 1.25 for a leader, while 2.0 stays 2.0.
        scaleAttribute(mob, Attributes.f_22276_,
                leader ? Math.max(1.25, task.config.objective.health_multiplier)
                        : task.config.objective.health_multiplier);
        scaleAttribute(mob, Attributes.f_22281_, task.config.objective.damage_multiplier);
        addAttribute(mob, Attributes.f_22284_,
                leader ? task.config.objective.armor_bonus + 3.0 : task.config.objective.armor_bonus);
        if (leader) {
            strengthenElite(mob, raid, task);
        }
        // As with hunt targets, health is refilled after all attribute changes.
        mob.m_21153_(mob.m_21233_());
        task.squadEntities.add(mob.m_20148_());
        raid.spawnedEntities.add(mob.m_20148_());
        return mob.m_20148_();
    }

    /**
     * A living entity that is not a Mob is discarded rather than left in the world, so callers get
     * either a usable Mob or null.
     */
    static Mob spawnTaskMobFromEgg(ServerLevel level, String entityId, EntityType<?> fallback, BlockPos pos) {
        LivingEntity living = RaidTaskExecutor.spawnTaskLivingFromEgg(level, entityId, fallback, pos);
        if (living instanceof Mob mob) {
            return mob;
        }
        if (living != null) {
            living.m_146870_();
        }
        return null;
    }

    /**
     * The elite flag alone also triggers m_21530_, whatever the prevent_natural_despawn setting. A
     * weapon is added only when the main hand is empty, so gear the entity spawned with is kept.
     */
    static void prepareTaskMob(Mob mob, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task, boolean elite) {
        if (task.config.objective.prevent_natural_despawn || elite) {
            mob.m_21530_();
        }
        if (task.config.objective.prevent_sun_burn) {
            RaidTaskExecutor.protectFromSunBurn(mob);
        }
        if (mob.m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
            ItemStack weapon = RaidTaskExecutor.taskWeapon(mob, task, elite);
            if (!weapon.m_41619_()) {
                mob.m_8061_(EquipmentSlot.MAINHAND, weapon);
                mob.m_21409_(EquipmentSlot.MAINHAND, 0.0f);
            }
        }
    }

    /**
     * Adds an item stack tagged "Unbreakable" to an empty head slot, leaving an existing helmet
     * alone. m_20095_ is then called either way.
     */
    private static void protectFromSunBurn(Mob mob) {
        if (mob.m_6844_(EquipmentSlot.HEAD).m_41619_()) {
            ItemStack helmet = new ItemStack(Items.f_42407_);
            helmet.m_41784_().m_128379_("Unbreakable", true);
            mob.m_8061_(EquipmentSlot.HEAD, helmet);
            mob.m_21409_(EquipmentSlot.HEAD, 0.0f);
        }
        mob.m_20095_();
    }

    /**
     * Applies to elite tasks and to every hunt task. Difficulty is the highest raidDifficulty
     * among online players, with offline players counting as 0, and the party bonus is the player
     * count minus one.
     */
    static void strengthenElite(LivingEntity mob, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (!task.config.objective.elite && !"hunt".equals(task.config.type)) {
            return;
        }
        // For example, at difficulty 2 with 3 players the floors are health 42+16+24=82, damage
        // 7+2.5+1.5=11 and armor 6+3=9, with 0.41 added to f_22278_ and an effect amplifier of 0.
        int difficulty = raid.players.stream()
                .mapToInt(playerId -> {
                    ServerPlayer sp = raid.server.m_6846_().m_11259_(playerId);
                    return sp == null ? 0 : GameData.load(sp).raidDifficulty();
                })
                .max()
                .orElse(0);
        int partyBonus = Math.max(0, raid.players.size() - 1);
        ensureMinimumAttribute(mob, Attributes.f_22276_, 42.0 + difficulty * 8.0 + partyBonus * 12.0);
        ensureMinimumAttribute(mob, Attributes.f_22281_, 7.0 + difficulty * 1.25 + partyBonus * 0.75);
        ensureMinimumAttribute(mob, Attributes.f_22284_, 6.0 + difficulty * 1.5);
        // The addition is capped at 0.65, which is reached from difficulty 5, where 0.25+0.40
        // equals 0.65.
        addAttribute(mob, Attributes.f_22278_, Math.min(0.65, 0.25 + difficulty * 0.08));
        // Both effects last Integer.MAX_VALUE ticks with all three visibility flags false. The
        // amplifier rises to 1 from difficulty 3.
        int strength = difficulty >= 3 ? 1 : 0;
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19596_, Integer.MAX_VALUE, strength, false, false, false));
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, strength, false, false, false));
    }

    /**
     * Multiplies the instance's value in place; for example, a value of 20 with a multiplier of
     * 1.5 becomes 30. A missing attribute or a multiplier of 0 or less leaves it unchanged.
     */
    private static void scaleAttribute(LivingEntity mob, Attribute attribute, double multiplier) {
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance != null && multiplier > 0.0) {
            instance.m_22100_(instance.m_22115_() * multiplier);
        }
    }

    /**
     * A negative amount lowers the value. A missing attribute is skipped.
     */
    private static void addAttribute(LivingEntity mob, Attribute attribute, double amount) {
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(instance.m_22115_() + amount);
        }
    }

    /**
     * Only raises the value; a value already at or above the minimum is kept.
     */
    private static void ensureMinimumAttribute(LivingEntity mob,
                                               Attribute attribute,
                                               double minimum) {
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance != null && instance.m_22115_() < minimum) {
            instance.m_22100_(minimum);
        }
    }

    /**
     * A null id is replaced with an empty string before parsing. A null parse result, the ids
     * "any", "hostile" and "#hostile", an id not in the registry, and a null registry value all
     * resolve to the fallback.
     */
    private static EntityType<?> configuredEntityType(String entityId, EntityType<?> fallback) {
        ResourceLocation id = ResourceLocation.m_135820_(entityId == null ? "" : entityId);
        EntityType<?> configured = id == null
                || "any".equals(entityId)
                || "hostile".equals(entityId)
                || "#hostile".equals(entityId)
                ? fallback
                : ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id) : fallback;
        return configured == null ? fallback : configured;
    }

    /**
     * If the configured type produces a non-living entity, that entity is discarded and a second
     * attempt is made with an empty id and the same fallback.
     */
    private static LivingEntity spawnTaskLivingFromEgg(ServerLevel level,
                                                       String entityId,
                                                       EntityType<?> fallback,
                                                       BlockPos requestedPos) {
        Entity configured = RaidTaskExecutor.spawnTaskEntityFromEgg(level, entityId, fallback, requestedPos);
        if (configured instanceof LivingEntity living) {
            return living;
        }
        if (configured != null) {
            configured.m_146870_();
        }
        Entity safeFallback = RaidTaskExecutor.spawnTaskEntityFromEgg(level, "", fallback, requestedPos);
        return safeFallback instanceof LivingEntity living ? living : null;
    }

    /**
     * Returns null when the level or position is null, when no position is found, or when the
     * chunk is not yet fully loaded. In the last case the ticket has still been requested, so a
     * later call may succeed.
     */
    private static Entity spawnTaskEntityFromEgg(ServerLevel level,
                                                 String entityId,
                                                 EntityType<?> fallback,
                                                 BlockPos requestedPos) {
        if (level == null || requestedPos == null) {
            return null;
        }
        PlacementRule safetyRule = new PlacementRule();
        safetyRule.prefer_surface = false;
        safetyRule.require_air_above = 2;
        // The spawn search ignores surface preference and needs 2 blocks of air above the
        // position.
        BlockPos pos = RaidTaskSpawnResolver.safeEntitySpawnPos(level, requestedPos, safetyRule);
        if (pos == null) {
            return null;
        }
        // The entity id doubles as the ticket owner, so each configured id gets its own ticket
        // key.
        if (!RaidTaskExecutor.requestLoaded(level, pos, entityId)) {
            return null;
        }
        EntityType<?> type = RaidTaskExecutor.configuredEntityType(entityId, fallback);
        Entity entity = type.m_262496_(level, pos, MobSpawnType.SPAWN_EGG);
        if (entity != null) {
            // Re-centers the spawned entity on its block while keeping whatever rotation it
            // spawned with.
            entity.m_7678_((double)pos.m_123341_() + 0.5,
                    pos.m_123342_(),
                    (double)pos.m_123343_() + 0.5,
                    entity.m_146908_(),
                    entity.m_146909_());
        }
        return entity;
    }

    /**
     * Chooses a weapon by substring of the entity type's registry path. Elite versions are
     * enchanted at level 2. Unmatched types get the empty stack, which prepareTaskMob then skips.
     */
    private static ItemStack taskWeapon(Mob mob, RaidTaskManager.TaskState task, boolean elite) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        String path = id == null ? "" : id.m_135815_();
        // Skeleton-like mobs in defend tasks get a melee sword instead of a bow, since they must
        // reach the point.
        if (path.contains("skeleton") || path.contains("stray")) {
            if ("defend".equals(task.config.type)) {
                ItemStack sword = new ItemStack(elite ? Items.f_42383_ : Items.f_42425_);
                if (elite) {
                    sword.m_41663_(Enchantments.f_44977_, 2);
                }
                return sword;
            }
            ItemStack bow = new ItemStack(Items.f_42411_);
            if (elite) {
                bow.m_41663_(Enchantments.f_44988_, 2);
            }
            return bow;
        }
        if (path.contains("pillager")) {
            ItemStack crossbow = new ItemStack(Items.f_42717_);
            if (elite) {
                crossbow.m_41663_(Enchantments.f_44960_, 2);
                crossbow.m_41663_(Enchantments.f_44961_, 2);
            }
            return crossbow;
        }
        // Checked before the zombie branch, so a path containing both "piglin" and "zombie" gets
        // this item and no sword.
        if (path.contains("piglin")) {
            return new ItemStack(Items.f_42430_);
        }
        if (path.contains("zombie") || path.contains("husk") || path.contains("drowned")) {
            ItemStack sword = new ItemStack(elite ? Items.f_42386_ : Items.f_42383_);
            if (elite) {
                sword.m_41663_(Enchantments.f_44977_, 2);
            }
            return sword;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Collects the task ids that players are tracking. A player whose selection is not of type
     * "TASK" adds nothing. A player with no selection falls back to raid.tracked. Blank ids are
     * skipped, and the set merges duplicates.
     */
    private static Set<String> trackedTaskIds(RaidTaskManager.Raid raid) {
        Set<String> ids = new HashSet<String>();
        if (raid == null) {
            return ids;
        }
        for (UUID playerId : raid.players) {
            RaidTaskManager.TrackerSelection selection = raid.trackerSelections.get(playerId);
            if (selection != null && !"TASK".equals(selection.type())) {
                continue;
            }
            String id = selection == null ? raid.tracked.getOrDefault(playerId, "") : selection.id();
            if (id == null || id.isBlank()) {
                continue;
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * Only online players are returned; offline raid members are skipped.
     */
    private static List<ServerPlayer> players(RaidTaskManager.Raid raid) {
        List<ServerPlayer> result = new ArrayList<ServerPlayer>(raid.players.size());
        for (UUID id : raid.players) {
            ServerPlayer player = raid.server.m_6846_().m_11259_(id);
            if (player != null) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Always requests the chunk ticket, using the owner's hash code or 0 for a null owner, but
     * reports only whether the chunk is fully loaded right now. A first call for a cold chunk can
     * return false.
     */
    private static boolean requestLoaded(ServerLevel level, BlockPos pos, String owner) {
        if (level == null || pos == null) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(pos);
        RaidMapService.requestChunkTicket(level, chunk, owner == null ? 0 : owner.hashCode());
        return RaidMapService.isChunkFullyLoaded(level, chunk);
    }

    /**
     * Returns null when the dimension string does not parse; the server lookup itself can also
     * yield null.
     */
    private static ServerLevel levelFor(RaidTaskManager.Raid raid) {
        ResourceLocation dimensionId = ResourceLocation.m_135820_(raid.dimension);
        return dimensionId == null ? null : raid.server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
    }
}
