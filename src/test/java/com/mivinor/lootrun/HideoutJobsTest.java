/*
 * These tests drive the hideout end to end through TestHost. TestHost joins players and runs
 * scripted steps such as chat commands, ticks, clicks, key presses and sneaking, then returns the
 * captured output, which the tests search for chat and screen markers. All tests use the one host
 * from TestHost.get() and reuse players such as Alice, so tests that change shared state undo it:
 * they reset the template, clear pending results, remove spawned entities and put back held items.
 * The helpers at the end look up the hideout level, give a block's registry id as text, post spawn
 * checks on the Forge bus and build corner tags.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;

class HideoutJobsTest {
    /**
     * A spot that holds a stash terminal on the default platform. Tests read it to tell the
     * default layout apart from a custom template or a removed block.
     */
    private static final BlockPos STASH_TERMINAL = new BlockPos(-3, 82, -5);
    /**
     * A floor spot on the default platform that lies outside the small custom templates built
     * below. Air here shows that a custom template has replaced the default.
     */
    private static final BlockPos OUTER_FLOOR = new BlockPos(10, 80, 10);

    // Job: /lootrun hideout (in a raid the first run only ends the raid).
    @Test
    void hideoutCommandEndsTheRaidFirstThenGoesHome() {
        ServerPlayer raider = TestHost.get().join("HideRaider");
        // The raid is started between two runs of ticks, and the assert below needs the player to
        // be in action by then.
        TestHost.run("tick 40", "HideRaider /lootrun raid overworld", "tick 100");
        assertTrue(GameData.load(raider).inAction);

        String first = TestHost.run("HideRaider /lootrun hideout");
        assertTrue(first.contains("[chat HideRaider] The raid has ended."), first);
        assertFalse(GameData.load(raider).inAction);
        // Ending the raid leaves the player where they are. Only the second call below moves them
        // to the hideout.
        assertEquals(Level.f_46428_, raider.m_9236_().m_46472_());

        String second = TestHost.run("HideRaider /lootrun hideout");
        assertTrue(second.contains("[chat HideRaider] Back in the hideout."), second);
        assertEquals(ExtractionDimensions.HIDEOUT, raider.m_9236_().m_46472_());
    }

    // Job: leave a raid result through the ResultScreen button (it sends /lootrun return_lobby).
    @Test
    void resultScreenButtonLeavesTheResult() {
        ServerPlayer alice = TestHost.get().player("Alice");
        // Going home, starting a raid and then dying leaves a pending result, which opens the
        // ResultScreen.
        TestHost.run("Alice /lootrun hideout", "tick 40", "Alice /lootrun raid overworld", "tick 100", "Alice die", "tick 100");
        // A click as the screen opens is too early: the buttons take clicks once they have faded in.
        String early = TestHost.until(out -> out.contains("[screen ResultScreen]"), "tick 1", "click Back to Hideout");
        // The early click is ignored, so the result is still pending and no chat line about the
        // hideout is sent.
        assertTrue(early.contains("[screen ResultScreen] Raid Failed"), early);
        assertTrue(GameData.load(alice).resultPending);

        // The screen and click steps repeat until no screen is open, which means the button
        // finally took the click.
        String shown = TestHost.until(out -> out.contains("[screen none]"), "screen", "click Back to Hideout");
        assertTrue(shown.contains("[chat Alice] Back in the hideout."), shown);
        assertTrue(shown.contains("[screen none]"), shown);
        assertFalse(GameData.load(alice).resultPending);
        assertEquals(ExtractionDimensions.HIDEOUT, alice.m_9236_().m_46472_());
    }

    /**
     * return_lobby has three cases. During a raid it only ends the raid. Outside a raid it clears
     * a pending result and goes home. For a dead player it refuses and keeps the result.
     */
    @Test
    void returnLobbyClearsAResultButNotForTheDeadAndEndsARaidFirst() {
        ServerPlayer loser = TestHost.get().join("HideLoser");
        ServerPlayer ghost = TestHost.get().join("HideGhost");
        TestHost.run("tick 40", "HideLoser /lootrun raid overworld", "tick 100");

        String inRaid = TestHost.run("HideLoser /lootrun return_lobby");
        assertTrue(inRaid.contains("[chat HideLoser] The raid has ended."), inRaid);
        assertFalse(GameData.load(loser).resultPending);

        // The flag is set on this loaded object and checked on the same object after the command.
        // The check relies on GameData.load returning the state that the command changes.
        GameData data = GameData.load(loser);
        data.resultPending = true;
        String left = TestHost.run("HideLoser /lootrun return_lobby");
        assertTrue(left.contains("[chat HideLoser] Back in the hideout."), left);
        assertFalse(data.resultPending);

        TestHost.run("HideGhost die");
        GameData.load(ghost).resultPending = true;
        String dead = TestHost.run("HideGhost /lootrun return_lobby");
        assertTrue(dead.contains("[chat HideGhost] Respawn first."), dead);
        assertTrue(GameData.load(ghost).resultPending);
        // This undoes the setup above so that later tests do not meet a pending result for this
        // shared player.
        GameData.load(ghost).clearPendingResult();
        ghost.m_21153_(20.0F);
    }

    @Test
    void goToStashButtonReturnsThenOpensTheStash() {
        TestHost.run("Alice /lootrun hideout", "tick 40", "Alice /lootrun raid overworld", "tick 100", "Alice die", "tick 100");
        String shown = TestHost.until(out -> out.contains("[screen StashScreen]"), "screen", "click Go to Stash");
        // Escape closes the stash so that the next test starts with no screen open.
        TestHost.run("key escape");
        assertTrue(shown.contains("[chat Alice] Back in the hideout."), shown);
        assertTrue(shown.contains("[screen StashScreen]"), shown);
    }

    // Job: hideout upkeep each server tick.
    @Test
    void hideoutUpkeepRescuesFeedsAndKeepsNoonAndClearSky() {
        // The 40 ticks let the hideout be built before its blocks are checked.
        ServerPlayer keeper = TestHost.get().join("HideKeeper");
        TestHost.run("tick 40");
        ServerLevel hideout = hideout();
        assertEquals("lootrun:stash_terminal", blockId(hideout, STASH_TERMINAL));
        assertEquals("minecraft:deepslate_tiles", blockId(hideout, new BlockPos(32, 80, 32)));

        // Each of the next three lines puts the hideout into a state that upkeep must undo: an
        // m_36324_ level of 3, rain with thunder, and a time of 18000.
        keeper.m_36324_().m_38705_(3);
        hideout.setWeather(true, true);
        hideout.m_8615_(18000L);
        // Moving the player to y -10 drops them below the platform. Upkeep must bring them back to
        // y 81 and keep them in the hideout.
        TestHost.run("HideKeeper move 5 -10 5", "tick 20");
        assertEquals(81.0D, keeper.m_20186_());
        assertEquals(ExtractionDimensions.HIDEOUT, keeper.m_9236_().m_46472_());
        assertEquals(20, keeper.m_36324_().m_38702_());
        // Noon is set again each second. After 20 ticks the time can have moved past 6000 by at
        // most 19 ticks, so it must fall in 6000 to 6019.
        assertTrue(hideout.m_46468_() >= 6000L && hideout.m_46468_() < 6020L, "noon, set again each second: " + hideout.m_46468_());
        assertFalse(hideout.m_46471_());
    }

    @Test
    void hideoutBlocksPlayerDamageAndNaturalMonsters() {
        ServerPlayer target = TestHost.get().join("HideTarget");
        ServerPlayer attacker = TestHost.get().join("HideAttacker");
        TestHost.run("tick 40");
        // Damage from a player is refused, so the call returns false. Fall damage with no source
        // entity still returns true.
        assertFalse(target.m_6469_(new DamageSource("player", attacker), 4.0F));
        assertTrue(target.m_6469_(new DamageSource("fall", null), 4.0F), "other damage still lands");

        MobSpawnEvent.SpawnPlacementCheck natural = spawnCheck(hideout(), MobSpawnType.NATURAL);
        MobSpawnEvent.SpawnPlacementCheck egg = spawnCheck(hideout(), MobSpawnType.SPAWN_EGG);
        MobSpawnEvent.SpawnPlacementCheck away = spawnCheck(TestHost.get().server().m_129783_(), MobSpawnType.NATURAL);
        // Only natural spawns inside the hideout are denied. Spawn eggs, and natural spawns in the
        // level from m_129783_, keep the DEFAULT result.
        assertEquals(Event.Result.DENY, natural.getResult());
        assertEquals(Event.Result.DEFAULT, egg.getResult());
        assertEquals(Event.Result.DEFAULT, away.getResult());
    }

    @Test
    void voidRescueMovesOtherEntitiesToTheSpawn() {
        Entity zombie = EntityType.f_20501_.m_20615_(hideout());
        // The entity is placed at y -30, below the floor. The rescue moves it to the spawn at x
        // 0.5, y 81.
        zombie.m_6021_(7.0D, -30.0D, 7.0D);
        hideout().m_7967_(zombie);
        HideoutService.enforceEntityVoidReturn(hideout());
        assertEquals(0.5D, zombie.m_20185_());
        assertEquals(81.0D, zombie.m_20186_());
        // The entity is removed so that later tests do not find it in the shared hideout.
        hideout().removeEntity(zombie);
    }

    @Test
    void readyHideoutIsOnlyRebuiltAfterItIsInvalidated() {
        TestHost.run("tick 40");
        // The stash terminal is broken on purpose. Twenty-five ticks later it is still air, which
        // shows that a ready hideout is not rebuilt on every tick.
        hideout().m_7731_(STASH_TERMINAL, Blocks.f_50016_.m_49966_(), 3);
        TestHost.run("tick 25");
        assertEquals("minecraft:air", blockId(hideout(), STASH_TERMINAL));
        HideoutService.invalidatePreparedHideout();
        // After invalidation, a single tick is enough to put the terminal back.
        TestHost.run("tick 1");
        assertEquals("lootrun:stash_terminal", blockId(hideout(), STASH_TERMINAL));
    }

    // Job: capture a custom hideout with the template tool.
    @Test
    void templateToolCapturesACustomHideout() {
        // The ":op" suffix joins the player with operator permission, unlike HideNovice below.
        ServerPlayer builder = TestHost.get().join("HideBuilder:op");
        try {
            String out = TestHost.run("tick 40",
                    "HideBuilder /give HideBuilder lootrun:hideout_spawn_marker",
                    "HideBuilder click-block 2 80 2",
                    "HideBuilder /give HideBuilder lootrun:hideout_template_tool",
                    "HideBuilder click-block -4 80 -4",
                    "HideBuilder click-block 4 84 4",
                    "HideBuilder sneak", "HideBuilder click-block 0 80 0", "HideBuilder sneak off", "tick 20");
            // Corners from -4 to 4 and from 80 to 84 give 9 x 5 x 9, counting both ends.
            assertTrue(out.contains("[chat HideBuilder] Second corner set at 4, 84, 4."), out);
            assertTrue(out.contains("[chat HideBuilder] Hideout template saved (9 x 5 x 9)."), out);
            // The 9 x 9 floor is rebuilt at its own height with the marker's spot at the spawn, so
            // the player stands on floor; the rest of the platform is gone.
            assertEquals("minecraft:polished_deepslate", blockId(hideout(), new BlockPos(-6, 80, -6)));
            assertEquals("minecraft:polished_deepslate", blockId(hideout(), new BlockPos(0, 80, 0)));
            assertEquals("minecraft:air", blockId(hideout(), OUTER_FLOOR));
            assertEquals("minecraft:air", blockId(hideout(), STASH_TERMINAL));
            // A successful save removes the stored first corner from the tool.
            assertFalse(builder.m_21205_().m_41784_().m_128441_(HideoutTemplateToolItem.POS_1));
        } finally {
            // The template is reset even when an assert fails, so the other tests see the default
            // platform.
            HideoutTemplateManager.resetToDefault(TestHost.get().server());
        }
    }

    @Test
    void templateToolRefusesBadSelections() {
        ServerPlayer outsider = TestHost.get().join("HideOutsider:op");
        outsider.m_150109_().m_36054_(new ItemStack(LootRunItems.HIDEOUT_TEMPLATE_TOOL.get()));
        // This player has only just joined and is not in the hideout, so the click at y 63 is
        // refused.
        String away = TestHost.run("HideOutsider click-block 0 63 0");
        assertTrue(away.contains("works only in the hideout"), away);

        ServerPlayer novice = TestHost.get().join("HideNovice");
        novice.m_150109_().m_36054_(new ItemStack(LootRunItems.HIDEOUT_TEMPLATE_TOOL.get()));
        // The novice lacks operator permission. The first save by the outsider has no corners. The
        // second has corners at 20 to 24, which hold no marker.
        String out = TestHost.run("tick 40",
                "HideNovice click-block 1 80 1",
                "HideOutsider sneak", "HideOutsider click-block 0 80 0", "HideOutsider sneak off",
                "HideOutsider click-block 20 80 20", "HideOutsider click-block 24 84 24",
                "HideOutsider sneak", "HideOutsider click-block 0 80 0", "HideOutsider sneak off");
        assertTrue(out.contains("[chat HideNovice] You need operator permission"), out);
        assertTrue(out.contains("[chat HideOutsider] Select two corners before saving."), out);
        assertTrue(out.contains("[chat HideOutsider] The selection needs a hideout spawn marker."), out);
        CompoundTag kept = outsider.m_21205_().m_41784_();
        assertTrue(kept.m_128441_(HideoutTemplateToolItem.POS_1) && kept.m_128441_(HideoutTemplateToolItem.POS_2),
                "a failed save keeps the corners");

        String large = TestHost.run("HideOutsider click-block -30 80 -30", "HideOutsider click-block 30 150 30",
                "HideOutsider sneak", "HideOutsider click-block 0 80 0", "HideOutsider sneak off");
        // From -30 to 30 is 61 blocks and from 80 to 150 is 71, so 61 * 71 * 61 = 264191, which is
        // over the limit of 262144.
        assertTrue(large.contains("[chat HideOutsider] The selection has 264191 blocks; the limit is 262144."), large);
        // A click while both corners are set starts a new selection: it sets the first corner and
        // drops the second.
        String restart = TestHost.run("HideOutsider click-block 1 80 1");
        assertTrue(restart.contains("First corner set at 1, 80, 1."), restart);
        assertFalse(outsider.m_21205_().m_41784_().m_128441_(HideoutTemplateToolItem.POS_2));
        // None of the refused saves changed the default platform.
        assertEquals("lootrun:stash_terminal", blockId(hideout(), STASH_TERMINAL));
    }

    @Test
    void selectionRendererOutlinesTheHeldBox() {
        ServerPlayer alice = TestHost.get().player("Alice");
        // The item in slot f_35977_ is saved here so the finally block can put it back.
        int slot = alice.m_150109_().f_35977_;
        ItemStack previous = alice.m_150109_().m_8020_(slot);
        MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();
        ItemStack tool = new ItemStack(LootRunItems.HIDEOUT_TEMPLATE_TOOL.get());
        // With only the first corner set, nothing extra is drawn, as the equality check below
        // shows.
        tool.m_41784_().m_128365_(HideoutTemplateToolItem.POS_1, pos(2, 82, 3));
        alice.m_150109_().m_6836_(slot, tool);
        try {
            int before = buffer.drawnVertices(RenderType.m_110504_());
            TestHost.run("tick 1", "screen");
            int oneCorner = buffer.drawnVertices(RenderType.m_110504_());
            // Corners (2,82,3) and (0,81,0) span x 0 to 2, y 81 to 82 and z 0 to 3, which makes a
            // 3 x 2 x 4 box.
            tool.m_41784_().m_128365_(HideoutTemplateToolItem.POS_2, pos(0, 81, 0));
            TestHost.run("tick 1", "screen");
            int box = buffer.drawnVertices(RenderType.m_110504_());
            assertEquals(before, oneCorner);
            // A 3 x 2 x 4 box: 12 edges, then grid lines at each inner block step on every axis (2 + 1 + 3
            // steps, 4 lines each), two vertices a line.
            assertEquals(24 + (2 + 1 + 3) * 4 * 2, box - oneCorner);
        } finally {
            alice.m_150109_().m_6836_(slot, previous);
            TestHost.run("tick 1");
        }
    }

    // Job: /lootrun hideout reset.
    @Test
    void hideoutResetRestoresTheDefaultPlatform() {
        TestHost.get().join("HideAdmin:op");
        TestHost.get().join("HideGuest");
        TestHost.run("tick 40");
        ServerLevel hideout = hideout();
        // A marker at (0,81,0) is needed for the save below to succeed.
        hideout.m_7731_(new BlockPos(0, 81, 0), LootRunBlocks.HIDEOUT_SPAWN_MARKER.get().m_49966_(), 3);
        assertTrue(HideoutTemplateManager.saveSelection(hideout, TestHost.get().player("HideAdmin"),
                new BlockPos(-2, 80, -2), new BlockPos(2, 82, 2)));
        // A custom template of 5 x 3 x 5 has no block at the outer floor spot.
        assertEquals("minecraft:air", blockId(hideout, OUTER_FLOOR));

        String guest = TestHost.run("HideGuest /lootrun hideout reset");
        // The reset subcommand is not offered to players without operator permission, so the
        // command is unknown to the guest.
        assertTrue(guest.contains("Unknown or incomplete command"), guest);
        assertEquals("minecraft:air", blockId(hideout, OUTER_FLOOR));

        String admin = TestHost.run("HideAdmin /lootrun hideout reset", "tick 20");
        assertTrue(admin.contains("[chat HideAdmin] Hideout template reset to the default platform."), admin);
        assertEquals("minecraft:polished_deepslate", blockId(hideout, OUTER_FLOOR));
        assertEquals("lootrun:stash_terminal", blockId(hideout, STASH_TERMINAL));
        assertEquals("minecraft:air", blockId(hideout, new BlockPos(-2, 79, -2)));
    }

    private static ServerLevel hideout() {
        // The hideout level is looked up on the shared server with the HIDEOUT key each time it is
        // needed.
        return TestHost.get().server().m_129880_(ExtractionDimensions.HIDEOUT);
    }

    private static String blockId(ServerLevel level, BlockPos pos) {
        // String.valueOf turns the registry key into text such as "minecraft:air" for the
        // comparisons.
        Block block = level.m_8055_(pos).m_60734_();
        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(block));
    }

    private static MobSpawnEvent.SpawnPlacementCheck spawnCheck(ServerLevel level, MobSpawnType type) {
        // The check uses the EntityType f_20501_ at (1,81,1) in the given level and spawn type.
        // Posting it lets the mod's handlers set a result, and DEFAULT means no handler changed
        // it.
        MobSpawnEvent.SpawnPlacementCheck event = new MobSpawnEvent.SpawnPlacementCheck(EntityType.f_20501_, level, type,
                new BlockPos(1, 81, 1), true);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    private static CompoundTag pos(int x, int y, int z) {
        // The corner is built as X, Y and Z integers under the tag keys the tool reads, so tests
        // can set corners without clicking.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", x);
        tag.m_128405_("Y", y);
        tag.m_128405_("Z", z);
        return tag;
    }
}
