/*
 * Runs whole raids through TestHost scripts: preparation and entry, the upkeep that spawns guards
 * and bonus monsters, the end of a raid whose time has run out, extraction at a point or at an End
 * portal, and death with or without dropping every item. The tests after the jobs pin down smaller
 * rules directly, such as expiry on an exact tick and what SharedRaidState keeps across a save and
 * load. Most tests join a player of their own, while the shared player Alice is taken back to the
 * hideout at the end. withServerConfig swaps the server config file for one body and then restores
 * it. stashCount, insure and savedInRaid read or change the state the assertions rest on.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

class RaidJobsTest {
    // ---- the jobs ---------------------------------------------------------------------------

    @Test
    void raidIsPreparedOverTicksAndEnteredWithTerminalPointsAndNight() {
        TestHost.run("key escape", "Alice /lootrun hideout", "Alice /lootrun hideout", "tick 40");
        // Two ticks let the loading screen appear, and the 200 ticks that follow are given to
        // preparing and entering the raid.
        String preparing = TestHost.run("Alice /lootrun raid minecraft:overworld 1 night", "tick 2", "screen");
        String entered = TestHost.run("tick 200");
        ServerPlayer alice = TestHost.get().player("Alice");
        GameData data = GameData.load(alice);
        // Raid state is captured while Alice is still inside, because returning to the hideout
        // below changes it.
        boolean inRaid = data.inAction;
        int points = data.extractionPoints.size();
        // The loading screen closes once the client's world has stayed ready for a moment.
        String hud = TestHost.until(out -> out.contains("[screen none]"), "tick 1", "screen");
        boolean terminal = alice.m_150109_().f_35974_.stream().anyMatch(LootRunMod::isExtractionTerminal);
        // The world time modulo 24000 gives the time of day, which must fall between 13000 and
        // 23000 for the night asked for.
        long time = alice.m_9236_().m_46468_() % 24000L;
        ResourceKey<Level> raidLevel = alice.m_9236_().m_46472_();
        // Alice returns before the assertions, so a failed assertion does not leave her in the
        // raid for later tests.
        TestHost.run("Alice /lootrun hideout", "Alice /lootrun hideout", "tick 40");
        TestHost.until(out -> out.contains("[screen none]"), "tick 1", "screen");

        assertTrue(preparing.contains("[screen RaidLoadingScreen]") && preparing.contains("Preparing your raid | minecraft:overworld"), preparing);
        assertTrue(entered.contains("[chat Alice] Raid started: 30 minutes."), entered);
        assertTrue(inRaid);
        assertEquals(Level.f_46428_, raidLevel);
        assertTrue(terminal);
        assertEquals(1, points);
        assertTrue(time >= 13000L && time < 23000L, "time of day " + time);
        // One minute of the 30 has already passed, so the HUD shows 29.
        assertTrue(hud.contains("[screen none]") && hud.contains("Raid time left: 29 min"), hud);
    }

    @Test
    void raidUpkeepSpawnsGuardsAndStrongerMonstersThenTimeRunningOutFailsTheRaid() throws Exception {
        withServerConfig(config -> {
            // The config makes the raid last one minute, spawns a guard every time, and spaces
            // difficulty-4 bonus spawns one second apart.
            config.getAsJsonObject("raid").addProperty("durationMinutes", 1);
            config.getAsJsonObject("guards").addProperty("spawnChance", 1.0);
            config.getAsJsonObject("bonusSpawns").getAsJsonObject("difficulty4").addProperty("minDelaySeconds", 1);
            config.getAsJsonObject("bonusSpawns").getAsJsonObject("difficulty4").addProperty("maxDelaySeconds", 1);
        }, () -> {
            ServerPlayer player = TestHost.get().join("RaidClock:op");
            String started = TestHost.run("RaidClock /lootrun hideout", "tick 40", "RaidClock /give RaidClock minecraft:paper 3",
                    "RaidClock /lootrun raid minecraft:overworld 4", "tick 200");
            GameData data = GameData.load(player);
            GameData.ExtractionPoint point = data.extractionPoints.get(0);
            // The player stands 20 blocks along x from the first point, outside it, so no
            // extraction countdown starts while guards and monsters are counted.
            TestHost.run("RaidClock move " + (point.x + 20) + " " + point.y + " " + point.z, "tick 60");
            ServerLevel level = player.m_284548_();
            // Guards are looked up by the UUIDs saved in GameData; one that cannot be found comes
            // back null and fails the check below.
            List<Entity> guards = data.spawnedEntityUuids.stream().map(id -> level.m_8791_(UUID.fromString(id))).toList();
            // Bonus spawns carry the lootrun_bonus_spawn persistent flag, and a stronger monster
            // is one whose m_21233_ value exceeds 20 within 48 blocks.
            boolean strongerMonster = level.m_6443_(Mob.class, new AABB(player.m_20183_()).m_82400_(48.0), mob ->
                    mob.getPersistentData().m_128471_("lootrun_bonus_spawn") && mob.m_21233_() > 20.0F).size() > 0;
            // What the raid saves reaches the player's file once it has waited a few seconds.
            Path file = GameData.playerSavePath(TestHost.get().server(), player.m_20148_());
            // The file is polled one tick at a time until it records the raid, since saving lags a
            // few seconds behind.
            TestHost.until(out -> savedInRaid(file), "tick 1");
            boolean saved = savedInRaid(file);
            // These 1100 ticks take the raid past its one-minute limit.
            TestHost.run("tick 1100");
            GameData after = GameData.load(player);
            boolean stillInRaid = after.inAction;
            // A raid that runs out leaves a pending result that is not marked as a success.
            boolean failed = after.resultPending && !after.lastRaidSucceeded;
            TestHost.run("tick 40");

            assertTrue(started.contains("[chat RaidClock] Raid started: 1 minutes."), started);
            assertFalse(guards.isEmpty());
            assertTrue(guards.stream().allMatch(guard -> guard != null && guard.m_6095_() == EntityType.f_20513_));
            assertTrue(strongerMonster);
            assertFalse(stillInRaid);
            assertTrue(player.overlayMessages().stream().anyMatch(message -> message.getString().equals("Time's up! The raid is over.")));
            assertTrue(failed);
            assertTrue(guards.stream().allMatch(Entity::m_213877_), "guards are cleaned up");
            assertEquals(ExtractionDimensions.HIDEOUT, player.m_9236_().m_46472_());
            assertTrue(saved);
        });
    }

    @Test
    void standingInAnExtractionPointBringsTheLootToTheStash() throws IOException {
        ServerPlayer alice = TestHost.get().player("Alice");
        // The raid's main task asks for the 3 paper carried out below.
        Path cargo = TaskRegistry.configRoot().resolve("rj_cargo.json");
        Files.createDirectories(cargo.getParent());
        Files.writeString(cargo, "{\"id\": \"rj_cargo\", \"type\": \"extract_item\", \"category\": \"main\", \"name\": \"Cargo run\","
                + " \"objective\": {\"target_item\": \"minecraft:paper\", \"target_count\": 3}, \"reward\": {\"currency_flat\": 100}}");
        // reload_tasks reads the new file and force_next makes it this raid's task.
        TestHost.run("key escape", "Alice /lootrun hideout", "Alice /lootrun hideout", "tick 40", "Alice /lootrun reload_tasks",
                "Alice /lootrun tasks force_next rj_cargo", "Alice /lootrun raid minecraft:overworld 1", "tick 200");
        // Baselines are taken first because Alice's stash still holds items from earlier tests.
        int emeralds = stashCount(alice, Items.f_42616_);
        int paper = stashCount(alice, Items.f_42516_);
        int coins = GameData.load(alice).money;
        GameData.ExtractionPoint point = GameData.load(alice).extractionPoints.get(0);
        // Five emeralds and three paper are given inside the raid, then Alice stands in the point
        // for 200 ticks of countdown.
        String extracted = TestHost.run("Alice /give Alice minecraft:emerald 5", "Alice /give Alice minecraft:paper 3",
                "Alice move " + point.x + " " + point.y + " " + point.z, "tick 200");
        String result = TestHost.until(out -> out.contains("[screen ResultScreen]"), "tick 1", "screen");
        GameData data = GameData.load(alice);
        boolean succeeded = data.lastRaidSucceeded && !data.inAction;
        // The button is clicked until chat reports the return, since the result screen may take a
        // few ticks to accept it.
        String back = TestHost.until(out -> out.contains("Back in the hideout."), "screen", "click Back to Hideout");
        TestHost.until(out -> out.contains("[screen none]"), "tick 1", "screen");
        // The task file is deleted and tasks reloaded, so later raids do not get this task.
        Files.delete(TaskRegistry.configRoot().resolve("rj_cargo.json"));
        TestHost.run("Alice /lootrun reload_tasks");

        assertTrue(extracted.contains("[chat Alice] Extraction successful! Your loot is safe."), extracted);
        // The money rise comes from the task's reward on success.
        assertTrue(data.completedTasks.contains("rj_cargo") && data.money > coins, extracted);
        assertTrue(result.contains("[screen ResultScreen] Extraction Successful") && result.contains("Sent to your stash"), result);
        assertEquals(emeralds + 5, stashCount(alice, Items.f_42616_));
        assertEquals(paper + 3, stashCount(alice, Items.f_42516_));
        assertTrue(succeeded);
        assertFalse(alice.m_150109_().f_35974_.stream().anyMatch(LootRunMod::isExtractionTerminal));
        assertEquals(ExtractionDimensions.HIDEOUT, alice.m_9236_().m_46472_(), back);
    }

    @Test
    void deathInARaidDropsTheLootKeepsInsuredItemsFreezesAndReturnsToTheHideout() {
        ServerPlayer player = TestHost.get().join("RaidFaller:op");
        TestHost.run("RaidFaller /lootrun hideout", "tick 40", "RaidFaller /give RaidFaller minecraft:emerald 5",
                "RaidFaller /give RaidFaller minecraft:paper 3");
        // The emeralds are insured in the hideout before the raid; the paper stays uninsured.
        insure(player, Items.f_42616_);
        // The book is picked up during the raid, so it counts as raid loot.
        TestHost.run("RaidFaller /lootrun raid minecraft:overworld 2", "tick 200", "RaidFaller /give RaidFaller minecraft:book 2");
        BlockPos diedAt = player.m_20183_();
        String died = TestHost.run("RaidFaller die");
        // Every item entity within 3 blocks of the body is collected as the drop.
        List<ItemStack> dropped = player.m_9236_().m_6443_(ItemEntity.class, new AABB(player.m_20183_()).m_82400_(3.0), item -> true)
                .stream().map(ItemEntity::m_32055_).toList();
        boolean inventoryEmpty = player.m_150109_().f_35974_.stream().allMatch(ItemStack::m_41619_);
        // The player is sent 30 blocks away, and the position read after one tick must still be
        // the death spot.
        TestHost.run("RaidFaller move " + (diedAt.m_123341_() + 30) + " 64 " + diedAt.m_123343_(), "tick 1");
        BlockPos frozenAt = player.m_20183_();
        TestHost.run("tick 40");
        GameData data = GameData.load(player);

        // The count is of stacks, so the single stack of 5 emeralds reports as 1.
        assertTrue(died.contains("[chat RaidFaller] Insurance returned 1 items."), died);
        assertEquals(5, stashCount(player, Items.f_42616_));
        assertTrue(inventoryEmpty);
        assertTrue(dropped.stream().anyMatch(stack -> stack.m_150930_(Items.f_42516_) && stack.m_41613_() == 3), dropped.toString());
        assertTrue(dropped.stream().anyMatch(stack -> stack.m_150930_(Items.f_42517_) && stack.m_41613_() == 2), dropped.toString());
        assertEquals(diedAt, frozenAt);
        assertTrue(data.resultPending && !data.lastRaidSucceeded && !data.inAction);
        assertEquals(ExtractionDimensions.HIDEOUT, player.m_9236_().m_46472_());
    }

    // ---- rules, branches and refusals the jobs rest on ----------------------------------------

    @Test
    void leavingAPointCancelsTheCountdownAndComingBackStartsItOver() {
        ServerPlayer player = TestHost.get().join("RaidPacer");
        TestHost.run("RaidPacer /lootrun hideout", "tick 40", "RaidPacer /lootrun raid minecraft:overworld 1", "tick 200");
        GameData.ExtractionPoint point = GameData.load(player).extractionPoints.get(0);
        String inside = "RaidPacer move " + point.x + " " + point.y + " " + point.z;
        // The countdown runs 150 ticks, is broken by standing 12 blocks away, then runs 150 ticks
        // again; the raid must still be going, so the countdown started over rather than adding up
        // to 300.
        TestHost.run(inside, "tick 150", "RaidPacer move " + (point.x + 12) + " " + point.y + " " + point.z, "tick 1", inside, "tick 150");
        boolean stillInRaid = GameData.load(player).inAction;
        // Fifty more ticks finish the restarted countdown.
        String settled = TestHost.run("tick 50");

        assertTrue(player.overlayMessages().stream().anyMatch(message -> message.getString().startsWith("Extraction canceled")),
                player.overlayMessages().toString());
        assertTrue(stillInRaid);
        assertTrue(settled.contains("[chat RaidPacer] Extraction successful!"), settled);
    }

    @Test
    void dragonRaidHasNoPointsAndExtractsThroughTheEndPortal() {
        ServerPlayer player = TestHost.get().join("RaidDragon:op");
        GameData unlocked = GameData.load(player);
        // The dragon battle is unlocked and saved before the hideout command loads this player's
        // data.
        unlocked.unlockDimension(ExtractionDimensions.ENDER_DRAGON_BATTLE);
        unlocked.save();
        String started = TestHost.run("RaidDragon /lootrun hideout", "tick 40", "RaidDragon /lootrun raid lootrun:ender_dragon_battle",
                "tick 200", "RaidDragon /give RaidDragon minecraft:paper 4", "tick 20");
        GameData data = GameData.load(player);
        // A dragon raid happens in the End and has no extraction points at all.
        boolean inEnd = player.m_9236_().m_46472_().equals(Level.f_46430_) && data.inAction && data.extractionPoints.isEmpty();
        BlockPos feet = player.m_20183_();
        // An end portal set at the player's feet ends the raid within a single tick.
        String extracted = TestHost.run("RaidDragon /setblock " + feet.m_123341_() + " " + feet.m_123342_() + " " + feet.m_123343_()
                + " minecraft:end_portal", "tick 1");

        assertTrue(started.contains("[chat RaidDragon] Dragon raid started: 30 minutes."), started);
        assertTrue(inEnd, started);
        assertTrue(extracted.contains("[chat RaidDragon] Extraction successful!"), extracted);
        assertEquals(4, stashCount(player, Items.f_42516_));
    }

    @Test
    void withDropAllOffEntryItemsAreKeptAndOnlyRaidLootIsDropped() throws Exception {
        // With dropAllItemsOnDeath off, only what was gained in the raid should drop.
        withServerConfig(config -> config.getAsJsonObject("raid").addProperty("dropAllItemsOnDeath", false), () -> {
            ServerPlayer player = TestHost.get().join("RaidKeeper:op");
            // Three paper are brought in, then two paper and one book are picked up inside the
            // raid.
            TestHost.run("RaidKeeper /lootrun hideout", "tick 40", "RaidKeeper /give RaidKeeper minecraft:paper 3",
                    "RaidKeeper /lootrun raid minecraft:overworld 1", "tick 200", "RaidKeeper /give RaidKeeper minecraft:paper 2",
                    "RaidKeeper /give RaidKeeper minecraft:book 1", "RaidKeeper die");
            List<ItemStack> dropped = player.m_9236_().m_6443_(ItemEntity.class, new AABB(player.m_20183_()).m_82400_(3.0), item -> true)
                    .stream().map(ItemEntity::m_32055_).toList();
            // The paper still carried after death must be exactly the 3 brought in.
            int paperKept = player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(Items.f_42516_)).mapToInt(ItemStack::m_41613_).sum();
            TestHost.run("tick 40");

            assertEquals(3, paperKept);
            assertTrue(dropped.stream().anyMatch(stack -> stack.m_150930_(Items.f_42516_) && stack.m_41613_() == 2), dropped.toString());
            assertTrue(dropped.stream().anyMatch(stack -> stack.m_150930_(Items.f_42517_)), dropped.toString());
            assertFalse(GameData.load(player).lastRaidSucceeded);
        });
    }

    @Test
    void raidExpiresOnTheTickItsMinutesAreUsedUp() {
        ExtractionConfig config = new ExtractionConfig();
        config.raidDurationMinutes = 1;
        GameData data = new GameData();
        // One minute is 1200 ticks at 20 a second, so 1199 is one tick short and 1200 is the first
        // expired tick.
        data.raidElapsedTicks = 1199;
        assertFalse(RaidSessionService.raidExpired(data, config));
        data.raidElapsedTicks = 1200;
        assertTrue(RaidSessionService.raidExpired(data, config));
    }

    @Test
    void sharedRaidStateKeepsResultsAndPreparationButNotWorkLists() {
        SharedRaidState state = new SharedRaidState();
        state.arrivalAnchor = new BlockPos(10, 70, -20);
        state.arrival = new BlockPos(12, 64, -18);
        // The zone's profile holds difficulty 3, which the loaded state also reports as its own
        // difficulty.
        state.setZone(new RaidZone(new BlockPos(0, 64, 0), state.arrival, RaidProfile.forDifficulty(3)));
        state.lootChestsReady = true;
        state.extractionPoints.add(new GameData.ExtractionPoint(300, 64, -40));
        state.extractionPointsReady = true;
        state.extractionGuardRolls.add("300,64,-40");
        state.startExtractionPreparation("session|3", 1.2345);
        state.extractionPrepPhase = 2;
        // Work lists are filled only to show that loading drops them.
        state.arrivalCandidates.add(BlockPos.f_121853_);
        state.arrivalChunkQueueKey = "0,0,9";

        // The state is saved to a tag and loaded from it, the way it is kept across a server
        // restart.
        SharedRaidState loaded = SharedRaidState.load(state.save());

        assertEquals(state.arrivalAnchor, loaded.arrivalAnchor);
        assertEquals(state.arrival, loaded.arrival);
        assertEquals(state.zone.center(), loaded.zone.center());
        assertEquals(state.zone.spawn(), loaded.zone.spawn());
        assertEquals(3, loaded.zone.difficulty());
        assertEquals(3, loaded.difficulty);
        // The points are built again after a restart, since the server stop clears every raider's points.
        assertTrue(loaded.lootChestsReady && !loaded.extractionPointsReady && loaded.extractionPoints.isEmpty());
        assertTrue(loaded.extractionGuardRolls.contains("300,64,-40"));
        assertEquals("session|3", loaded.extractionPrepKey);
        assertEquals(2, loaded.extractionPrepPhase);
        assertEquals(1.2345, loaded.extractionPrepStartAngle);
        assertTrue(loaded.arrivalCandidates.isEmpty());
        assertEquals("", loaded.arrivalChunkQueueKey);
        // An empty tag loads with no arrival, no zone and the default difficulty.
        SharedRaidState empty = SharedRaidState.load(new CompoundTag());
        assertNull(empty.arrival);
        assertNull(empty.zone);
        assertEquals(RaidDifficultyMath.DEFAULT_DIFFICULTY, empty.difficulty);
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static boolean savedInRaid(Path file) {
        try {
            // The match needs a space after the colon, the way the saved file writes it.
            return Files.readString(file).contains("\"inAction\": true");
        } catch (IOException notYetWritten) {
            return false;
        }
    }

    private static int stashCount(ServerPlayer player, Item item) {
        // Counts are summed over every stash stack of the item, since one item can fill several
        // stacks.
        return GameData.load(player).stashStacks().stream().filter(stack -> stack.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    /** Insures the first stack of the item, as the slot button's packet does (by menu slot). */
    private static void insure(ServerPlayer player, Item item) {
        // The loop index is the menu slot number the toggle expects; only slots backed by the
        // player's own inventory are taken, and if none holds the item nothing is toggled.
        for (int i = 0; i < player.f_36096_.f_38839_.size(); i++) {
            var slot = player.f_36096_.f_38839_.get(i);
            if (slot.f_40218_ == player.m_150109_() && slot.m_7993_().m_150930_(item)) {
                LootRunMod.toggleInsurance(player, i);
                return;
            }
        }
    }

    private interface Body {
        /**
         * A custom interface lets the body throw checked exceptions, which Runnable cannot.
         */
        void run() throws Exception;
    }

    /** Edits the server config file for the body, then puts it back. */
    private static void withServerConfig(Consumer<JsonObject> edit, Body body) throws Exception {
        Path path = LootRunConfigPaths.serverConfigPath(TestHost.get().server());
        ExtractionConfig.load(TestHost.get().server());
        String original = Files.readString(path);
        JsonObject config = JsonParser.parseString(original).getAsJsonObject();
        // The edit works on a parsed copy, so the original text is kept intact for the restore.
        edit.accept(config);
        TestHost.edit(path, config.toString());
        try {
            body.run();
        } finally {
            // The original text is written back even when the body throws, so later tests read the
            // usual config.
            TestHost.edit(path, original);
        }
    }
}
