/*
 * Drives a running game host through JUnit, in a fixed order, to check the task system end to end,
 * from loading and the terminal screen through authoring, commands and a live raid down to the
 * rules behind each. Tests share state: registry contents, players who joined earlier, Alice's
 * saved data and files on disk. Later tests rely on earlier ones, for example on the data-pack
 * builtins written by the first test. Scripted host commands return the captured chat, overlay and
 * screen lines as one string, which the assertions search. After all tests, the written files are
 * deleted, builtin overrides are restored and the data pack is removed.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tasks and contracts: the task terminal, task authoring, the task commands, in-raid objectives and
 * task loading. The tasks used here are written as config files (ids starting "jf_") and removed
 * afterwards; besides the mod's own built-ins, further built-in ones come from a data pack in the
 * world, in the debug category so they are never offered to players.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TaskJobsTest {
    /**
     * Config tasks deleted after all tests. jf_teleport is written only by the authoring test, and
     * deleteIfExists tolerates its absence if that test never ran.
     */
    private static final String[] CONFIG_TASKS = {"jf_clear", "jf_hunt", "jf_squad", "jf_collect", "jf_explore", "jf_interact", "jf_teleport"};

    /**
     * Runs once before any test, so every ordered test can count on these six config tasks being
     * loaded.
     */
    @BeforeAll
    static void writeTasks() throws IOException {
        // The host sets the config folder when it boots.
        MinecraftServer server = server();
        // writeTask gives every task the same reward of 100 coins and 5 reputation. jf_clear is
        // the only main-category task written here, and it is the one later forced as a raid's
        // main task.
        writeTask(TaskRegistry.configRoot(), "jf_clear", "kill_count", "main", "JF Clear", "{\"target_entity\":\"minecraft:zombie\",\"target_count\":2}");
        writeTask(TaskRegistry.configRoot(), "jf_hunt", "hunt", "side", "JF Hunt", "{\"target_entity\":\"minecraft:zombie\"}");
        // The squad needs one zombie plus one husk leader. The raid overlay later shows 2/2,
        // because the target adds leader_count to target_count: 1 + 1 = 2.
        writeTask(TaskRegistry.configRoot(), "jf_squad", "squad_kill", "side", "JF Squad",
                "{\"target_entity\":\"minecraft:zombie\",\"target_count\":1,\"leader_count\":1,\"leader_entity\":\"minecraft:husk\"}");
        writeTask(TaskRegistry.configRoot(), "jf_collect", "collect", "side", "JF Collect", "{\"target_item\":\"minecraft:rotten_flesh\",\"target_count\":3}");
        // Two explore points within radius 6. The raid test walks to both runtime points to
        // complete it.
        writeTask(TaskRegistry.configRoot(), "jf_explore", "explore", "side", "JF Explore", "{\"target_count\":2,\"radius\":6}");
        writeTask(TaskRegistry.configRoot(), "jf_interact", "interact", "side", "JF Lever", "{\"target_block\":\"minecraft:lever\"}");
        // Without this reload the registry would not know any jf_ task until the next restart.
        TaskRegistry.reload(server);
    }

    @AfterAll
    static void removeTasks() throws IOException {
        // Removes exactly the ids listed above; tasks written by single tests are deleted in those
        // tests' own finally blocks.
        for (String id : CONFIG_TASKS) {
            Files.deleteIfExists(TaskRegistry.configRoot().resolve(id + ".json"));
        }
        // The world-folder copy of jf_clear written by the first test.
        Files.deleteIfExists(TaskRegistry.worldRoot(server()).resolve("jf_clear.json"));
        // Undoes builtin hiding and disabling left by the tests, such as the Weapon Trial toggle
        // or the registry-edit rules, so the world ends with builtins as shipped.
        TaskRegistry.restoreBuiltins(server());
        // The pack only exists if the first test ran.
        if (Files.exists(packRoot())) {
            try (Stream<Path> files = Files.walk(packRoot())) {
                // Reverse order puts each file before the directory that holds it. Files.delete
                // fails on a directory that is not empty, so ascending order would throw.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    /** The world's data pack that ships the built-in tasks here. */
    private static Path packRoot() {
        // Resolves datapacks/jf_pack beneath the path the server returns for that level resource.
        return server().m_129843_(LevelResource.f_78182_).resolve("datapacks").resolve("jf_pack");
    }

    // Job: builtins (the mod's own and a data pack's), config files, world files and overrides load when the server starts.
    @Test
    @Order(1)
    void tasksLoadWhenTheServerStarts() throws IOException {
        // Files under data/jf_pack/default_tasks in the pack are loaded as builtins, so the list
        // below tags them BUILTIN rather than CONFIG.
        Path pack = packRoot().resolve("data").resolve("jf_pack").resolve("default_tasks");
        writeTask(pack, "jf_builtin_patrol", "explore", "debug", "JF Patrol", "{\"target_count\":2}");
        writeTask(pack, "jf_builtin_cull", "kill_count", "debug", "JF Cull", "{\"target_entity\":\"minecraft:zombie\",\"target_count\":3}");
        writeTask(pack, "jf_builtin_guard", "kill_count", "debug", "JF Guard", "{\"target_entity\":\"minecraft:husk\",\"target_count\":3}");
        // Same id as the config jf_clear. The list below shows it as WORLD, so the world-folder
        // copy takes precedence over the config copy.
        writeTask(TaskRegistry.worldRoot(server()), "jf_clear", "kill_count", "main", "JF Clear", "{\"target_entity\":\"minecraft:zombie\",\"target_count\":2}");
        // Disables one pack builtin through the per-world override file, before the restart reads
        // it.
        Path overrides = LootRunConfigPaths.worldTaskOverridesPath(server());
        Files.writeString(overrides, "{\"disabled_tasks\":[\"jf_builtin_guard\"]}");

        // A restart rather than a reload, so this checks what is loaded when the server starts.
        String out = TestHost.run("restart", "Alice /lootrun tasks list");
        // Deleted straight after the restart, yet jf_builtin_guard is still disabled at the
        // assertion below. The registry keeps what it loaded until the next reload.
        Files.delete(overrides);

        // The mod's own builtins are listed next to the pack's.
        assertTrue(out.contains("[chat Alice] clear_hostiles (kill_count, main, BUILTIN)"), out);
        assertTrue(out.contains("[chat Alice] weapon_trial (weapon_kill, side, BUILTIN)"), out);
        assertTrue(out.contains("[chat Alice] jf_builtin_patrol (explore, debug, BUILTIN)"), out);
        assertTrue(out.contains("[chat Alice] jf_hunt (hunt, side, CONFIG)"), out);
        assertTrue(out.contains("[chat Alice] jf_clear (kill_count, main, WORLD)"), out);
        // A disabled builtin stays in builtinIds; it is only switched off.
        assertFalse(TaskRegistry.get("jf_builtin_guard").enabled);
        assertTrue(TaskRegistry.builtinIds().containsAll(List.of("jf_builtin_patrol", "jf_builtin_cull", "jf_builtin_guard")));
    }

    // Job: the task terminal lists the offered contracts, shows one, accepts and abandons; so do the commands.
    @Test
    @Order(2)
    void contractsAtTheTaskTerminal() {
        // Emptied and saved first, so the accepted list asserted below holds exactly the one
        // contract taken here.
        ServerPlayer alice = TestHost.get().player("Alice");
        GameData data = GameData.load(alice);
        data.acceptedContracts.clear();
        data.save();
        // The terminal draws its offers at random; with the shipped Weapon Trial off, each one pays 100 coins.
        TaskRegistry.setEnabled(server(), "weapon_trial", false);
        String list;
        try {
            // The terminal block sits at 6 82 -5. The ticks let the hideout load and the screen
            // open before its text is dumped.
            list = TestHost.run("Alice /lootrun hideout", "tick 40", "Alice click-block 6 82 -5", "tick 2", "screen");
        } finally {
            TaskRegistry.setEnabled(server(), "weapon_trial", true);
        }
        // Offers are random, so the expected list line is built from the id actually saved as the
        // first accepted contract.
        String accepted = TestHost.run("click Accept", "click Accepted", "Alice /lootrun contracts list");
        String first = GameData.load(alice).acceptedContracts.get(0);
        // Escape closes the screen so later scripts start without it.
        String abandoned = TestHost.run("click Abandon", "Alice /lootrun contracts list", "key escape");
        ServerPlayer contractor = TestHost.get().join("JfContractor");
        // This first accept comes before the player has visited the terminal, so jf_hunt is not
        // yet on offer and is refused. That is why only one "Contract accepted" line is expected
        // at the end.
        String notOffered = TestHost.run("JfContractor /lootrun contracts accept jf_hunt", "JfContractor /lootrun hideout", "tick 2");
        // Each click re-draws the offers. The loop stops once jf_hunt is offered, and the cap of
        // 20 keeps a run of bad draws from looping forever.
        for (int visit = 0; visit < 20 && !GameData.load(contractor).taskOffers.contains("jf_hunt"); visit++) {
            TestHost.run("JfContractor click-block 6 82 -5");
        }
        // jf_hunt is now offered and accepted. jf_clear is a main task and is refused, so the
        // first list shows jf_hunt alone and the last one is empty after the abandon.
        String byCommand = notOffered + TestHost.run("JfContractor /lootrun contracts accept jf_hunt", "JfContractor /lootrun contracts accept jf_clear",
                "JfContractor /lootrun contracts list", "JfContractor /lootrun contracts abandon jf_hunt", "JfContractor /lootrun contracts list");

        assertTrue(list.contains("[screen TaskTerminalBlockScreen] ") && list.contains("Task Terminal | Reputation: "), list);
        assertTrue(list.contains("Target: ") && list.contains("Reward: 100 coins"), list);
        // Neither the main-category config task nor the debug pack task appears among the
        // terminal's offers.
        assertFalse(list.contains("JF Clear") || list.contains("JF Patrol"), list);
        assertTrue(accepted.contains("[chat Alice] Accepted contracts: " + first + "\n"), accepted);
        assertTrue(accepted.contains("| Abandon |"), accepted);
        assertTrue(abandoned.contains("[chat Alice] Accepted contracts: \n"), abandoned);
        assertTrue(byCommand.contains("[chat JfContractor] Contract accepted: JF Hunt"), byCommand);
        assertTrue(byCommand.contains("[chat JfContractor] Accepted contracts: jf_hunt\n"), byCommand);
        // endsWith pins the empty list to the final command, after the abandon.
        assertTrue(byCommand.endsWith("[chat JfContractor] Accepted contracts: \n"), byCommand);
        // One success across both accept attempts of jf_hunt plus jf_clear: the early refusal and
        // the main-task refusal print no success line.
        assertEquals(1, count(byCommand, "Contract accepted"), byCommand);
    }

    // Job: a new task from a preset is saved; hidden, shown again and deleted; a builtin is hidden and restored.
    @Test
    @Order(3)
    void taskAuthoringAtTheAdminTerminal() throws IOException {
        // teleport is not a known task type, as the registry-edit test's message shows, so the
        // library lists this task with validation errors.
        writeTask(TaskRegistry.configRoot(), "jf_teleport", "teleport", "debug", "Bad Teleport", "{}");
        TaskRegistry.reload(server());
        // Opens the terminal's admin view, creates a task from the Collect Supplies preset and
        // saves it. The list then shows it as a config task.
        String created = TestHost.run("Alice /lootrun hideout", "tick 2", "Alice click-block 6 82 -5", "tick 2", "click Admin", "click New",
                "click Collect Supplies", "click Save", "Alice /lootrun tasks list");
        String invalid = TestHost.run("click Library", "click Hide built-in", "click Bad Teleport");
        // The captured text still holds the detail shown before the Hide click, which reports
        // Enabled. The registry flag read next shows the effect of hiding.
        String hidden = TestHost.run("click Collect Supplies", "click Hide");
        boolean enabledAfterHide = TaskRegistry.get("collect_supplies").enabled;
        // With hidden tasks shown, the re-selected task reports Hidden before it is unhidden.
        String shown = TestHost.run("click Show hidden", "click Collect Supplies", "click Unhide", "click Hide hidden");
        // Delete asks for confirmation; after OK the task is gone from the list and its config
        // file is removed.
        String deleted = TestHost.run("click Collect Supplies", "click Delete", "click OK", "Alice /lootrun tasks list");
        // Hiding a builtin asks for confirmation too, and sets its hidden flag instead of removing
        // it.
        TestHost.run("click Show built-in", "click Clear Hostiles", "click Hide", "click OK");
        boolean builtinHidden = TaskRegistry.get("clear_hostiles").hidden;
        String restored = TestHost.run("click Show hidden", "click Clear Hostiles", "click Unhide", "key escape");
        // Searching by name selects Clear Hostiles. Hide then asks for confirmation, and Cancel
        // leaves the builtin as it was; only the prompt text is checked.
        String searched = TestHost.run("Alice click-block 6 82 -5", "tick 2", "click Admin", "click Hide hidden", "click JF Cull", "click Search tasks",
                "type clear hostiles", "click Hide", "click Cancel", "key escape");

        assertTrue(created.contains("[chat Alice] collect_supplies (collect, side, CONFIG)"), created);
        assertTrue(invalid.contains("Validation: Errors"), invalid);
        assertTrue(hidden.contains("Status: Enabled") && hidden.contains("Validation: Passed"), hidden);
        assertFalse(enabledAfterHide);
        assertTrue(shown.contains("Status: Hidden"), shown);
        assertFalse(deleted.contains("[chat Alice] collect_supplies"), deleted);
        assertFalse(Files.exists(TaskRegistry.configRoot().resolve("collect_supplies.json")));
        assertTrue(builtinHidden);
        assertTrue(restored.contains("Status: Hidden"), restored);
        assertFalse(TaskRegistry.get("clear_hostiles").hidden);
        assertTrue(searched.contains("Hide the built-in task Clear Hostiles?"), searched);
    }

    // Job: the registry commands, for an operator; a player sees the list only.
    @Test
    @Order(4)
    void taskRegistryCommands() throws IOException {
        // The ":op" suffix joins this player as the operator the test needs; the second player
        // joins without it.
        TestHost.get().join("JfTasksOp:op");
        TestHost.get().join("JfTasksPlayer");
        // The plain player's reload_tasks is refused as an unknown command, but the list still
        // works for them.
        String out = TestHost.run("JfTasksOp /lootrun reload_tasks", "JfTasksPlayer /lootrun reload_tasks", "JfTasksPlayer /lootrun tasks list",
                "JfTasksOp /lootrun tasks validate", "JfTasksOp /lootrun tasks disable jf_builtin_cull", "JfTasksOp /lootrun tasks disable jf_squad",
                "JfTasksOp /lootrun tasks export jf_hunt", "JfTasksOp /lootrun tasks force_next jf_clear", "JfTasksOp /lootrun debug task jf_nope",
                "JfTasksOp /lootrun debug raid_tasks");
        // Disabling a builtin goes through the override file, so disabledByOverride is set as well
        // as enabled being cleared.
        boolean cullDisabled = !TaskRegistry.get("jf_builtin_cull").enabled && TaskRegistry.get("jf_builtin_cull").disabledByOverride;
        // A config task is disabled in its own definition, so disabledByOverride stays false.
        boolean squadDisabled = !TaskRegistry.get("jf_squad").enabled && !TaskRegistry.get("jf_squad").disabledByOverride;
        TestHost.run("JfTasksOp /lootrun tasks enable jf_builtin_cull", "JfTasksOp /lootrun tasks enable jf_squad");
        // Reads and clears the forced main task, so a later raid is not forced by this test. A
        // second consume returns an empty string, as the registry-edit test shows.
        String forced = TaskRegistry.consumeForcedNextMain();

        assertTrue(out.contains("[chat JfTasksOp] Tasks reloaded: "), out);
        assertTrue(out.contains("[chat JfTasksPlayer] Unknown or incomplete command"), out);
        assertTrue(out.contains("[chat JfTasksPlayer] jf_collect (collect, side, CONFIG)"), out);
        assertTrue(out.contains("[chat JfTasksOp] Task exported to "), out);
        // Export writes lootrun/task_exports/<id>.json under the path the server returns, holding
        // the task's name.
        assertTrue(Files.readString(server().m_129843_(LevelResource.f_78182_).resolve("lootrun/task_exports/jf_hunt.json")).contains("\"JF Hunt\""));
        assertTrue(out.contains("[chat JfTasksOp] Next task forced: jf_clear"), out);
        // No raid is running for the operator, so the debug dump shows an empty raidId.
        assertTrue(out.contains("\"raidId\": \"\""), out);
        assertTrue(cullDisabled);
        assertTrue(squadDisabled);
        assertTrue(TaskRegistry.get("jf_builtin_cull").enabled && TaskRegistry.get("jf_squad").enabled);
        assertEquals("jf_clear", forced);
    }

    // Job: a raid with a main task and five contracts; kills, walking, a block click and a pickup complete them.
    @Test
    @Order(5)
    void objectivesInARaid() {
        ServerPlayer raider = TestHost.get().join("JfRaider");
        TestHost.run("JfRaider /lootrun hideout", "tick 2");
        // Each visit to the terminal draws the offers again; other tasks may be on offer too.
        for (int visit = 0; visit < 20 && !GameData.load(raider).taskOffers.containsAll(List.of("jf_hunt", "jf_squad", "jf_collect", "jf_explore", "jf_interact")); visit++) {
            TestHost.run("JfRaider click-block 6 82 -5");
        }
        for (String id : List.of("jf_hunt", "jf_squad", "jf_collect", "jf_explore", "jf_interact")) {
            // Accepted in this order, which is the order they appear in the raid after the main
            // task.
            TestHost.run("JfRaider /lootrun contracts accept " + id);
        }
        // Forcing jf_clear fixes the main task. The 300 ticks give the raid time to start and
        // place its task points.
        TestHost.run("Alice /lootrun tasks force_next jf_clear", "JfRaider /lootrun raid minecraft:overworld 0", "tick 300");
        RaidTaskManager.Raid raid = RaidTaskManager.raid(raider);
        assertNotNull(raid);
        // The main task comes first, then the contracts in accepted order.
        assertEquals(List.of("jf_clear", "jf_hunt", "jf_squad", "jf_collect", "jf_explore", "jf_interact"), raid.tasks.stream().map(task -> task.config.id).toList());

        BlockPos hunt = RaidTaskManager.find(raid, "jf_hunt").runtimePoint;
        BlockPos squad = RaidTaskManager.find(raid, "jf_squad").runtimePoint;
        List<BlockPos> explore = List.copyOf(RaidTaskManager.find(raid, "jf_explore").runtimePoints);
        BlockPos lever = RaidTaskManager.find(raid, "jf_interact").runtimePoint;
        ServerLevel level = (ServerLevel) raider.m_9236_();
        // Drops three rotten flesh at the lever. They are picked up when the raider walks there,
        // which completes the collect contract (target 3).
        level.m_7967_(new ItemEntity(level, lever.m_123341_() + 0.5D, lever.m_123342_(), lever.m_123343_() + 0.5D, new ItemStack(item("minecraft:rotten_flesh"), 3)));
        // Zombies killed at the hunt and squad points also count toward JF Clear. The ticks after
        // each explore point let the visit register before moving on.
        String out = TestHost.run("JfRaider move " + at(hunt), "JfRaider attack zombie 30", "JfRaider move " + at(squad), "JfRaider attack zombie 30",
                "JfRaider attack husk 30", "JfRaider move " + at(explore.get(0)), "tick 40", "JfRaider move " + at(explore.get(1)), "tick 40",
                "JfRaider move " + at(lever), "JfRaider click-block " + at(lever), "tick 10", "JfRaider /lootrun hideout");

        assertTrue(out.contains("[overlay JfRaider] JF Hunt: 1/1"), out);
        // JF Clear needs two zombies, and the two zombie attacks give exactly that.
        assertTrue(out.contains("[overlay JfRaider] JF Clear: 2/2"), out);
        assertTrue(out.contains("[overlay JfRaider] JF Squad: 2/2"), out);
        assertTrue(out.contains("[overlay JfRaider] JF Explore: 2/2"), out);
        assertTrue(out.contains("[overlay JfRaider] JF Lever: 1/1"), out);
        assertTrue(out.contains("[overlay JfRaider] JF Collect: 3/3"), out);
        assertTrue(raid.tasks.stream().allMatch(task -> task.completed), out);
    }

    // Rules of task loading: duplicates, broken files, unavailable maps, overrides, and the override file beside the definitions.
    @Test
    @Order(10)
    void loadingRules() throws IOException {
        Path config = TaskRegistry.configRoot();
        // Two files with the same id jf_dup; the first keeps the id and the second is reported as
        // a duplicate.
        writeTask(config, "jf_dup", "collect", "side", "JF Dup A", "{\"target_item\":\"minecraft:paper\"}");
        Files.writeString(config.resolve("jf_dup_b.json"), Files.readString(config.resolve("jf_dup.json")).replace("JF Dup A", "JF Dup B"));
        // Cut-off JSON, reported by file name.
        Files.writeString(config.resolve("jf_broken.json"), "{\"id\": ");
        // A copy of jf_dup with a new id and an allowed_maps list naming a map that does not
        // exist, inserted just before the "type" key.
        Files.writeString(config.resolve("jf_nomap.json"), Files.readString(config.resolve("jf_dup.json")).replace("\"jf_dup\"", "\"jf_nomap\"")
                .replace("\"type\"", "\"allowed_maps\":[\"jf:nowhere\"],\"type\""));
        TaskRegistry.LoadResult result;
        try {
            // The files are deleted in finally, so a failing reload still leaves the config folder
            // clean.
            result = TaskRegistry.reload(server());
        } finally {
            for (String file : List.of("jf_dup.json", "jf_dup_b.json", "jf_broken.json", "jf_nomap.json")) {
                Files.deleteIfExists(config.resolve(file));
            }
        }
        // Read before the clean-up reload below, which drops both tasks.
        TaskConfig dup = TaskRegistry.get("jf_dup");
        TaskConfig nomap = TaskRegistry.get("jf_nomap");
        // Reloads without the four files so later tests see the usual set.
        TaskRegistry.reload(server());

        assertTrue(result.messages().contains("jf_dup_b.json: duplicate task id jf_dup"), result.messages().toString());
        assertTrue(result.messages().stream().anyMatch(message -> message.startsWith("jf_broken.json: ")), result.messages().toString());
        assertTrue(result.messages().contains("jf_nomap: allowed_maps contains unavailable map: jf:nowhere"), result.messages().toString());
        assertEquals("JF Dup A", dup.name);
        // The unavailable map only produces a message; the task stays available to players.
        assertTrue(nomap.isAvailableToPlayers());
        // The world copy of jf_clear from the first test is still loaded. No builtin has that id,
        // so it shadows nothing.
        assertEquals("WORLD", TaskRegistry.get("jf_clear").source);
        assertFalse(TaskRegistry.get("jf_clear").shadowsBuiltin);

        // Checks TaskOverrideConfig.apply directly, with a bare builtin jf_x and the config task
        // jf_hunt.
        TaskConfig builtin = new TaskConfig();
        builtin.id = "jf_x";
        TaskConfig own = TaskRegistry.get("jf_hunt");
        TaskOverrideConfig overrides = new TaskOverrideConfig();
        overrides.hide("jf_x");
        overrides.hide("jf_hunt");
        overrides.setDisabled("jf_x", true);
        TaskOverrideConfig.TaskOverride weight = new TaskOverrideConfig.TaskOverride();
        weight.weight = 7;
        weight.enabled = true;
        overrides.overrides.put("jf_x", weight);
        overrides.apply(builtin, true);
        // The second argument tells apply whether the task is a builtin; hiding applies only to
        // builtins, so jf_hunt stays visible.
        overrides.apply(own, false);
        assertTrue(builtin.hidden);
        // jf_x is both in the disabled list and has an override with enabled true. The override
        // wins for enabled, while disabledByOverride still records the list entry.
        assertTrue(builtin.enabled && builtin.disabledByOverride, "an override's enabled wins over the disabled list");
        assertEquals(7, builtin.weight);
        assertFalse(own.hidden);
    }

    @Test
    @Order(11)
    void theOverrideFileStaysBesideTheDefinitions() throws IOException {
        // A fresh temporary tasks directory, so nothing from the real config folder takes part.
        Path tasks = Files.createTempDirectory("jf-tasks").resolve("tasks");
        Files.createDirectories(tasks);
        Files.writeString(tasks.resolve("overrides.json"), "{\"hidden_builtin_tasks\":[\"a\"]}");
        org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(TaskJobsTest.class);
        // With only the override file present, nothing needs migrating and the tasks folder itself
        // is returned.
        Path onlyOverrides = LootRunConfigPaths.preferMigratedDirectory(tasks.resolve("definitions"), tasks, logger, "test");
        Files.writeString(tasks.resolve("old.json"), "{}");
        // A task file in the tasks folder triggers the move: the definitions folder is returned
        // and old.json is moved into it, while overrides.json stays where it was.
        Path migrated = LootRunConfigPaths.preferMigratedDirectory(tasks.resolve("definitions"), tasks, logger, "test");

        assertEquals(tasks, onlyOverrides);
        assertEquals(tasks.resolve("definitions"), migrated);
        assertTrue(Files.exists(tasks.resolve("definitions/old.json")));
        assertTrue(Files.exists(tasks.resolve("overrides.json")));
        // The override file is recognised only beside the definitions folder, not inside it.
        assertTrue(LootRunConfigPaths.isTaskOverridesFile(tasks.resolve("overrides.json")));
        assertFalse(LootRunConfigPaths.isTaskOverridesFile(tasks.resolve("definitions/overrides.json")));
    }

    // Rules of taking contracts: only offered, never main, at most five, one high-risk, exclusive tags, not during a raid.
    @Test
    @Order(12)
    void contractRules() throws IOException {
        Path config = TaskRegistry.configRoot();
        // Six plain side contracts, two high-risk ones and two that share an exclusive tag.
        List<String> ids = List.of("jf_c1", "jf_c2", "jf_c3", "jf_c4", "jf_c5", "jf_c6", "jf_risk1", "jf_risk2", "jf_tag1", "jf_tag2");
        for (String id : ids) {
            writeTask(config, id, "collect", id.startsWith("jf_risk") ? "high_risk" : "side", id, "{\"target_item\":\"minecraft:paper\"}");
            if (id.startsWith("jf_tag")) {
                // Adds exclusive_tags jf_x to both tag tasks by inserting it before the "type"
                // key.
                Files.writeString(config.resolve(id + ".json"), Files.readString(config.resolve(id + ".json")).replace("\"type\"", "\"exclusive_tags\":[\"jf_x\"],\"type\""));
            }
        }
        try {
            TaskRegistry.reload(server());
            ServerPlayer player = TestHost.get().join("JfRules");
            GameData data = GameData.load(player);
            // Stamps today's UTC date next to the hand-written offers, which the test relies on
            // being used as they are.
            data.dailyContractDate = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
            data.taskOffers = new ArrayList<>(ids);
            // A main task put among the offers, to check that being offered is not enough.
            data.taskOffers.add("jf_clear");
            data.save();

            assertFalse(TaskService.accept(player, "jf_hunt"), "not on offer");
            assertFalse(TaskService.accept(player, "jf_clear"), "main tasks are no contracts");
            assertTrue(TaskService.accept(player, "jf_risk1"));
            assertFalse(TaskService.accept(player, "jf_risk1"), "already held");
            assertFalse(TaskService.accept(player, "jf_risk2"), "one high-risk contract at a time");
            assertTrue(TaskService.accept(player, "jf_tag1"));
            assertFalse(TaskService.accept(player, "jf_tag2"), "shares an exclusive tag");
            // jf_risk1 and jf_tag1 are already held, so only three of the four fit under the limit
            // of five: 2 + 3 = 5, and jf_c4 is refused.
            assertEquals(3, TaskService.acceptMany(player, List.of("jf_c1", "jf_c2", "jf_c3", "jf_c4")));
            assertEquals(List.of("jf_risk1", "jf_tag1", "jf_c1", "jf_c2", "jf_c3"), GameData.load(player).acceptedContracts);
            assertFalse(TaskService.abandon(player, "jf_c6"), "not held");
            // The repeated jf_c1 is already gone the second time, so two abandons succeed out of
            // three.
            assertEquals(2, TaskService.abandonMany(player, List.of("jf_c1", "jf_c2", "jf_c1")));
            GameData inRaid = GameData.load(player);
            // inAction set in saved data blocks both accepting and abandoning; it is reset right
            // after.
            inRaid.inAction = true;
            inRaid.save();
            assertFalse(TaskService.accept(player, "jf_c5"));
            assertFalse(TaskService.abandon(player, "jf_c3"));
            inRaid.inAction = false;
            inRaid.save();
        } finally {
            for (String id : ids) {
                Files.deleteIfExists(config.resolve(id + ".json"));
            }
            // Reload after deleting the files, so the registry no longer holds the ten rule tasks.
            TaskRegistry.reload(server());
        }
    }

    // Rules behind the registry edits: builtins are hidden or disabled through overrides, never deleted or rewritten.
    @Test
    @Order(13)
    void registryEditRules() throws IOException {
        // Deleting a builtin reports success, but only hides it.
        assertTrue(TaskRegistry.delete(server(), "jf_builtin_cull"));
        assertTrue(TaskRegistry.get("jf_builtin_cull").hidden);
        assertTrue(TaskRegistry.setEnabled(server(), "jf_builtin_guard", false));
        assertFalse(TaskRegistry.setEnabled(server(), "jf_nope", false));
        // hideBuiltin refuses a config task.
        assertFalse(TaskRegistry.hideBuiltin(server(), "jf_hunt"));
        // Clears the hide and the disable made above in one call.
        assertTrue(TaskRegistry.restoreBuiltins(server()));
        assertFalse(TaskRegistry.get("jf_builtin_cull").hidden);
        assertTrue(TaskRegistry.get("jf_builtin_guard").enabled);
        assertNull(TaskRegistry.export(server(), "jf_nope"));

        // A config task with a builtin's id shadows it; deleting it with the builtin hidden leaves neither in play.
        writeTask(TaskRegistry.configRoot(), "jf_builtin_patrol", "explore", "side", "JF Patrol (mine)", "{\"target_count\":2}");
        // The config jf_builtin_patrol now shadows the pack builtin of the same id.
        TaskRegistry.reload(server());
        assertTrue(TaskRegistry.get("jf_builtin_patrol").shadowsBuiltin);
        // Removes the config copy and hides the builtin. What remains is the builtin, hidden, so
        // neither is offered.
        assertTrue(TaskRegistry.deleteAndHideBuiltin(server(), "jf_builtin_patrol"));
        assertTrue(TaskRegistry.get("jf_builtin_patrol").isBuiltin() && TaskRegistry.get("jf_builtin_patrol").hidden);
        // Unhides the builtin again for the tests that follow.
        assertTrue(TaskRegistry.unhide(server(), "jf_builtin_patrol"));

        // A task whose file is named otherwise than its id is hidden in that same file.
        Path alpha = TaskRegistry.configRoot().resolve("jf_alpha.json");
        writeTask(TaskRegistry.configRoot(), "jf_renamed", "explore", "side", "JF Renamed", "{\"target_count\":2}");
        // The file now carries a name other than its id.
        Files.move(TaskRegistry.configRoot().resolve("jf_renamed.json"), alpha);
        try {
            TaskRegistry.reload(server());
            // Hiding edits jf_alpha.json in place and clears enabled; no jf_renamed.json is
            // created.
            assertTrue(TaskRegistry.hide(server(), "jf_renamed"));
            assertFalse(TaskRegistry.get("jf_renamed").enabled);
            assertFalse(Files.exists(TaskRegistry.configRoot().resolve("jf_renamed.json")));
        } finally {
            Files.deleteIfExists(alpha);
            Files.deleteIfExists(TaskRegistry.configRoot().resolve("jf_renamed.json"));
            // Reload after removing the file, so jf_renamed is gone from the registry.
            TaskRegistry.reload(server());
        }

        // The forced value is returned once, then empty.
        TaskRegistry.setForcedNextMain("jf_clear");
        assertEquals("jf_clear", TaskRegistry.consumeForcedNextMain());
        assertEquals("", TaskRegistry.consumeForcedNextMain());
        // An unknown id is refused with a result of 0.
        assertEquals(0, LootRunMod.forceNextTask(TestHost.get().player("Alice"), "jf_nope"));

        // An operator's save from the editor is checked on the server: broken JSON and invalid tasks are refused with a message.
        LootRunNetwork.taskAction("admin_save_config", "jf_bad", "{\"id\": ");
        // A known JSON shape with an unknown type is refused with a validation message.
        LootRunNetwork.taskAction("admin_save_config", "jf_bad", "{\"id\":\"jf_bad\",\"type\":\"teleport\",\"name\":\"Bad\"}");
        // A valid type whose target entity is not registered.
        LootRunNetwork.taskAction("admin_save_config", "jf_bad_hunt",
                "{\"id\":\"jf_bad_hunt\",\"type\":\"hunt\",\"name\":\"Bad Hunt\",\"objective\":{\"target_entity\":\"minecraft:no_such_mob\"}}");
        // One tick lets the refusal messages reach Alice's chat; escape closes any open screen.
        String out = TestHost.run("tick 1", "key escape");
        assertTrue(out.contains("[chat Alice] Invalid task JSON: "), out);
        assertTrue(out.contains("Unknown task type: teleport"), out);
        assertTrue(out.contains("Target entity does not exist: minecraft:no_such_mob"), out);
        // None of the refused saves reached the registry.
        assertNull(TaskRegistry.get("jf_bad"));
        assertNull(TaskRegistry.get("jf_bad_hunt"));
    }

    // Objective rules in a raid of one: targets per type, the required weapon, collect regress, extraction
    // counts only gained items, defence wins and fails, loot guards, and rewards paid once.
    @Test
    @Order(14)
    void objectiveRules() {
        ServerPlayer player = TestHost.get().join("JfRuler");
        TestHost.run("JfRuler /lootrun hideout", "tick 2");
        GameData data = GameData.load(player);
        data.sessionId = "jf-rules-raid";
        // One ender pearl recorded as brought into the raid, so it is not counted as gained at
        // settlement.
        data.recordEntryItems(List.of(new ItemStack(item("minecraft:ender_pearl"), 1)));
        player.m_6021_(0.5D, 81.0D, 20.5D);
        // A raid of one with this session id, cleaned up in the finally block.
        RaidTaskManager.joinRaid(player, data, "minecraft:overworld");
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        // Emptied so only the tasks added below are settled and paid.
        raid.tasks.clear();
        ServerLevel level = (ServerLevel) player.m_9236_();
        try {
            RaidTaskManager.TaskState weapon = add(raid, "jf_r_weapon", "weapon_kill", "{\"target_entity\":\"minecraft:zombie\",\"target_count\":1,\"required_held_item\":\"minecraft:iron_sword\"}");
            RaidTaskManager.TaskState collect = add(raid, "jf_r_collect", "collect", "{\"target_item\":\"minecraft:paper\",\"target_count\":4}");
            RaidTaskManager.TaskState extract = add(raid, "jf_r_extract", "extract_item", "{\"target_item\":\"minecraft:ender_pearl\",\"target_count\":2}");
            RaidTaskManager.TaskState squad = add(raid, "jf_r_squad", "squad_kill", "{\"target_entity\":\"minecraft:zombie\",\"target_count\":4,\"leader_count\":1}");
            RaidTaskManager.TaskState defend = add(raid, "jf_r_defend", "defend", "{\"activation_time_ticks\":100,\"target_entity\":\"minecraft:husk\",\"radius\":10}");
            RaidTaskManager.TaskState lost = add(raid, "jf_r_lost", "defend", "{\"activation_time_ticks\":100,\"target_entity\":\"minecraft:husk\",\"radius\":10}");
            RaidTaskManager.TaskState loot = add(raid, "jf_r_loot", "loot_container", "{\"target_block\":\"minecraft:chest\",\"target_count\":9}");
            // The squad target adds the leader: 4 + 1 = 5.
            assertEquals(5, squad.target);
            // The loot_container target is 1 even though target_count is 9.
            assertEquals(1, loot.target);
            // An explore target_count of 7 becomes a target of 4.
            assertEquals(4, new RaidTaskManager.TaskState(config("jf_r_far", "explore", "{\"target_count\":7}")).target);
            // For interact, the activation time of 60 ticks becomes the target.
            assertEquals(60, new RaidTaskManager.TaskState(config("jf_r_hold", "interact", "{\"activation_time_ticks\":60}")).target);

            // The required weapon: a kill with empty hands does not count, one with the sword does.
            killZombie(player, level);
            // The first kill came with an empty main hand, so it does not count.
            assertEquals(0, weapon.progress);
            player.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            killZombie(player, level);
            assertTrue(weapon.completed);
            // The main hand is emptied again so the later kills are not affected.
            player.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.f_41583_);

            // Collect follows the inventory; the count is taken again when the raid is settled.
            player.m_150109_().m_36054_(new ItemStack(Items.f_42516_, 4));
            // One tick reads the four items from the inventory and completes collect.
            RaidTaskRuntimeService.tickRaid(level, raid, List.of(player), 1000);
            assertTrue(collect.completed);
            // Inventory cleared. Settlement counts again, so collect is no longer complete at the
            // end.
            player.m_150109_().m_6211_();

            // Defence: clicking the point starts it; it is won when the time runs out, lost when the block goes.
            defend.runtimePoint = new BlockPos(4, 81, 24);
            lost.runtimePoint = new BlockPos(-4, 81, 24);
            // Places a block at each defence point so it can be clicked to start.
            level.m_7731_(defend.runtimePoint, net.minecraft.world.level.block.Blocks.f_50273_.m_49966_(), 3);
            level.m_7731_(lost.runtimePoint, net.minecraft.world.level.block.Blocks.f_50273_.m_49966_(), 3);
            assertTrue(RaidTaskManager.onInteract(player, defend.runtimePoint));
            assertTrue(RaidTaskManager.onInteract(player, lost.runtimePoint));
            assertTrue(defend.activated && RaidTaskManager.isProtected(player, defend.runtimePoint));
            // Takes away the block at the lost point after activation, which fails that defence.
            level.m_7471_(lost.runtimePoint, false);
            // Twenty ticks, with times from 2000 rising by 5. By the last one the kept defence has
            // won and the other has failed.
            for (int tick = 0; tick < 20; tick++) {
                RaidTaskRuntimeService.tickRaid(level, raid, List.of(player), 2000 + tick * 5);
            }
            assertTrue(defend.completed && !defend.failed);
            assertTrue(lost.failed && !lost.completed);

            // Loot: the container stays shut while guards live; a guard lost to the world comes back, one killed opens it.
            loot.runtimePoint = new BlockPos(0, 81, 28);
            level.m_7731_(loot.runtimePoint, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_(), 3);
            // Clicking the shut container spawns its guards instead of opening it.
            assertTrue(RaidTaskManager.onInteract(player, loot.runtimePoint));
            assertFalse(loot.lootGuardEntities.isEmpty());
            java.util.UUID guardId = loot.lootGuardEntities.iterator().next();
            ((net.minecraft.world.entity.LivingEntity) level.m_8791_(guardId)).m_6074_();
            // The set is still not empty and no longer holds the removed guard's id; a new guard
            // has taken its place.
            assertFalse(loot.lootGuardEntities.isEmpty());
            assertFalse(loot.lootGuardEntities.contains(guardId));
            // Copied because the set changes as guards die.
            for (java.util.UUID id : List.copyOf(loot.lootGuardEntities)) {
                Entity guard = level.m_8791_(id);
                // Each guard is hit up to 50 times until it dies, so a tough guard cannot loop
                // forever.
                for (int hit = 0; hit < 50 && guard.m_6084_(); hit++) {
                    player.m_5706_(guard);
                }
            }
            assertTrue(loot.lootUnlocked);
            // Once unlocked, the click is not handled again, and the task counts as complete.
            assertFalse(RaidTaskManager.onInteract(player, loot.runtimePoint));
            assertTrue(loot.completed);

            // Extraction counts the pearls gained in the raid (3 held, 1 brought in); the squad pays for its leader only.
            player.m_150109_().m_36054_(new ItemStack(item("minecraft:ender_pearl"), 3));
            // Squad progress 1 of 5 and its one leader; the task is incomplete, and only the
            // leader adds to the pay.
            squad.progress = 1;
            squad.leaderProgress = 1;
            int money = GameData.load(player).money;
            // Four tasks are complete here (weapon, extract, defend and loot) at 100 each, giving
            // 400. The leader adds 40, so 440 is scaled by the difficulty's multiplier in permille
            // and divided by 1000.
            int paid = RaidTaskManager.settleSuccess(player, GameData.load(player));
            assertTrue(extract.completed);
            // Three pearls held minus the one brought in gives 2, which meets the target of 2.
            assertEquals(2, extract.progress);
            assertFalse(collect.completed);
            int expected = 0;
            for (RaidTaskManager.TaskState task : raid.tasks) {
                expected += task.completed ? 100 : 0;
            }
            assertEquals((expected + 40) * RaidProfile.forDifficulty(GameData.load(player).raidDifficulty()).rewardMultiplierPermille() / 1000, paid);
            // A second settlement pays nothing, so rewards are paid once.
            assertEquals(0, RaidTaskManager.settleSuccess(player, GameData.load(player)));
            assertTrue(money <= GameData.load(player).money);
        } finally {
            // Cleared inventory and an empty session id keep this player from affecting later
            // runs.
            player.m_150109_().m_6211_();
            RaidTaskManager.leave(player, "jf-rules-raid");
            GameData after = GameData.load(player);
            after.sessionId = "";
            after.save();
        }
    }

    /**
     * Adds a task straight to the raid's list, bypassing offers and contracts.
     */
    private static RaidTaskManager.TaskState add(RaidTaskManager.Raid raid, String id, String type, String objective) {
        RaidTaskManager.TaskState state = new RaidTaskManager.TaskState(config(id, type, objective));
        raid.tasks.add(state);
        return state;
    }

    private static TaskConfig config(String id, String type, String objective) {
        // Parsed with the registry's own Gson, so field names match the task files. The reward is
        // a flat 100 coins with no reputation.
        return TaskRegistry.gson().fromJson("{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"category\":\"side\",\"name\":\"" + id
                + "\",\"objective\":" + objective + ",\"reward\":{\"currency_flat\":100}}", TaskConfig.class);
    }

    private static void killZombie(ServerPlayer player, ServerLevel level) {
        // Spawns a zombie by the player with the command spawn type.
        Entity zombie = net.minecraft.world.entity.EntityType.f_20501_.m_262496_(level, player.m_20183_().m_7918_(1, 0, 0),
                net.minecraft.world.entity.MobSpawnType.COMMAND);
        // Up to 50 hits, stopping as soon as the zombie dies.
        for (int hit = 0; hit < 50 && zombie.m_6084_(); hit++) {
            player.m_5706_(zombie);
        }
    }

    private static void writeTask(Path dir, String id, String type, String category, String name, String objective) throws IOException {
        Files.createDirectories(dir);
        // Every task written gets 100 coins and 5 reputation. The objective is spliced in as raw
        // JSON, so callers pass a valid object.
        Files.writeString(dir.resolve(id + ".json"), "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"category\":\"" + category
                + "\",\"name\":\"" + name + "\",\"objective\":" + objective + ",\"reward\":{\"currency_flat\":100,\"reputation\":5}}");
    }

    private static MinecraftServer server() {
        return TestHost.get().server();
    }

    private static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    private static String at(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of matches. For "aXbX" split on "X" there are three pieces, giving 2.
        // Pattern.quote makes the part match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
