/*
 * Drives the raid rules end to end through the shared TestHost. Each test joins or picks players,
 * runs scripted commands, ticks, key presses and clicks, and asserts on the chat, overlay and
 * screen lines the host prints back. Setup writes a kill_count main task into the task config
 * folder and reloads tasks, and teardown deletes it again. Most tests enter a raid from the
 * hideout and finish with leaveRaid, so the next test starts in the hideout with hotbar slot 0
 * selected. The helpers wait by ticking one at a time until the expected text shows up.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mivinor.lootrun.client.ClientGameData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;

class RaidRulesJobsTest {
    /**
     * The task id, which is also the base name of the JSON file written by taskFile and the id the
     * tracker must report after /lootrun track.
     */
    private static final String TASK = "rules_cull";

    /** A main task for the raids here, so the HUD has a task to show and to track. */
    @BeforeAll
    static void writeTask() throws IOException {
        // The host is fetched first so the server is up before the task file is written and
        // reloaded.
        TestHost.get();
        Files.createDirectories(TaskRegistry.configRoot());
        // A target_count of 3 is why later assertions look for "0/3" on the HUD and the terminal's
        // task page.
        Files.writeString(taskFile(), "{\"id\": \"" + TASK + "\", \"type\": \"kill_count\", \"category\": \"main\", \"name\": \"Rules cull\","
                + " \"objective\": {\"target_entity\": \"minecraft:zombie\", \"target_count\": 3}}");
        // The reload makes the new file visible to the task commands the tests run, such as
        // force_next in enterRaidAsAlice.
        TestHost.run("Alice /lootrun reload_tasks");
    }

    /** Also lets the last raid notice fade out, so that it is not drawn over the next screen. */
    @AfterAll
    static void removeTask() throws IOException {
        Files.deleteIfExists(taskFile());
        TestHost.run("Alice /lootrun reload_tasks");
        // Ticks one at a time until the client no longer reports an active raid notice.
        TestHost.until(out -> !ClientGameData.raidNoticeActive(), "tick 1");
    }

    // ---- the jobs ---------------------------------------------------------------------------

    @Test
    void raidBlocksTeleportCommandsOtherTeleportsAndDimensionTravelAndBreaksTheFirstFalls() {
        ServerPlayer runner = TestHost.get().join("RulesRunner");
        // The ":op" suffix gives the warden the rights to run /tp, which the outside-the-raid
        // control below depends on.
        TestHost.get().join("RulesWarden:op");
        // This is the control case: outside a raid the warden's /tp succeeds, so any later refusal
        // comes from the raid rules.
        String outside = TestHost.run("RulesRunner /lootrun hideout", "tick 40", "RulesWarden /tp RulesRunner 2 70 2");
        TestHost.run("RulesRunner /lootrun raid minecraft:overworld", "tick 200");
        // Position taken before the blocked attempts; the test expects it to be unchanged
        // afterwards.
        BlockPos at = runner.m_20183_();
        // Five attempts are made. The runner's own /tp and /spawn are each refused as commands,
        // and the two refusals must appear back to back. The warden's /tp is refused as a
        // teleport, and the portal is refused as dimension travel. The 30-block fall lands at full
        // health 20.0.
        String blocked = TestHost.run("RulesRunner /tp RulesRunner 0 100 0", "RulesRunner /spawn", "RulesWarden /tp RulesRunner 0 100 0",
                "RulesRunner portal minecraft:the_nether", "RulesRunner fall 30");
        BlockPos after = runner.m_20183_();
        // After 600 more ticks, a 10-block fall is no longer cushioned and drops health from 20.0
        // to 13.0.
        String unprotected = TestHost.run("tick 600", "RulesRunner fall 10");
        leaveRaid("RulesRunner");

        assertTrue(outside.contains("[chat RulesWarden] Teleported RulesRunner to 2, 70, 2"), outside);
        assertTrue(blocked.contains("[chat RulesRunner] Commands are disabled during a raid.\n[chat RulesRunner] Commands are disabled"), blocked);
        assertTrue(blocked.contains("[overlay RulesRunner] Teleporting is disabled during a raid."), blocked);
        assertTrue(blocked.contains("[overlay RulesRunner] You can't leave the raid dimension."), blocked);
        assertTrue(blocked.contains("RulesRunner lands after 30.0 blocks: health 20.0"), blocked);
        assertEquals(at, after);
        assertTrue(unprotected.contains("RulesRunner lands after 10.0 blocks: health 13.0"), unprotected);
    }

    @Test
    void aRaidResumesAfterLogoutAndRestartAndAReloadResyncsTheTradeData() {
        TestHost.get().join("RulesSleeper");
        // 40 ticks let the hideout trip finish, and 200 ticks let the raid load before the logout.
        TestHost.run("RulesSleeper /lootrun hideout", "tick 40", "RulesSleeper /lootrun raid minecraft:overworld", "tick 200");
        // While the sleeper is logged out, the hideout command only gets the host's "not on the
        // server" reply. The login then resumes the raid.
        String relogged = TestHost.run("RulesSleeper logout", "tick 20", "RulesSleeper /lootrun hideout", "RulesSleeper login");
        // /reload from another player must resend the trade data to clients, which shows as a
        // TradeConfigPacket in the output.
        String reloaded = TestHost.run("Alice /reload");
        // A full host restart, followed by 200 ticks for the raid to resume on the next login.
        String restarted = TestHost.run("restart", "tick 200");
        settle();
        ServerPlayer sleeper = TestHost.get().player("RulesSleeper");
        // inRaid needs both the saved raid flag and the player's level to match the Level
        // constant, so a flag alone without the matching level fails it.
        boolean inRaid = GameData.load(sleeper).inAction && sleeper.m_9236_().m_46472_().equals(Level.f_46428_);
        // The stop cleared the raider's points; they are built again, and the HUD's first point extracts.
        GameData.ExtractionPoint point = ExtractionService.visiblePoints(sleeper, GameData.load(sleeper)).get(0);
        // The resume message asks for 10 seconds (200 ticks) on the point, so 220 ticks leaves 20
        // ticks of slack before extraction is checked.
        String extracted = TestHost.run("RulesSleeper move " + point.x + " " + point.y + " " + point.z, "tick 220");
        leaveRaid("RulesSleeper");

        assertTrue(relogged.contains("? RulesSleeper is not on the server"), relogged);
        assertTrue(relogged.contains("[chat RulesSleeper] Raid resumed. Stand on an extraction point for 10 seconds to extract."), relogged);
        assertTrue(reloaded.contains("[chat Alice] Reloading!") && reloaded.contains("TradeConfigPacket"), reloaded);
        assertTrue(restarted.contains("[chat RulesSleeper] Raid resumed."), restarted);
        assertTrue(inRaid);
        assertTrue(extracted.contains("[chat RulesSleeper] Extraction successful! Your loot is safe."), extracted);
    }

    @Test
    void theTerminalOpensTheRaidHudAndTheOverlayDrawsNoticeTimerAndTask() {
        String entered = enterRaidAsAlice();
        String tasks = openTerminal();
        // Each "key e" turns one page forward. waitForList then holds until the server's list
        // packet arrives, because the page first shows the last raid's rows.
        String players = TestHost.run("key e") + waitForList("Alice | Active");
        String extractions = TestHost.run("key e") + waitForList("Open");
        // Using the terminal while sneaking toggles the overlay. The first such use hides the raid
        // timer, and the second use below is still made sneaking (sneak is turned off only after
        // it), so it brings the timer back without opening the terminal.
        String hidden = TestHost.run("Alice sneak", "Alice use", "screen");
        String shown = TestHost.run("Alice use", "Alice sneak off", "screen");
        // A plain use opens the terminal and escape closes it; the overlay timer must survive the
        // close.
        String closed = TestHost.run("Alice use", "key escape", "screen");
        leaveRaid("Alice");

        assertTrue(entered.contains("Main task: Rules cull") && entered.contains("Rules cull: 0/3") && entered.contains("Raid time left: 29 min"),
                entered);
        assertTrue(tasks.contains("| Tasks | Q/E: page | Rules cull | 0/3 |"), tasks);
        assertTrue(players.contains("| Players | Q/E: page | Alice | Active |"), players);
        assertTrue(extractions.contains("| Extractions | Q/E: page | "), extractions);
        assertFalse(hidden.contains("Raid time left"), hidden);
        assertTrue(shown.contains("Raid time left") && !shown.contains("Q/E: page"), shown);
        assertTrue(closed.contains("Raid time left") && !closed.contains("Q/E: page"), closed);
    }

    @Test
    void trackNextTrackTaskAndTheHudSelectionMoveTheTracker() {
        enterRaidAsAlice();
        ServerPlayer alice = TestHost.get().player("Alice");
        openTerminal();
        // From the task page, two forward turns reach the Extractions page.
        TestHost.run("key e", "key e");
        waitForList("Open");
        // Scrolls the list and clicks its first row, which makes an extraction point the tracked
        // target shown with ▲.
        TestHost.run("scroll-at 0 0 -1", "click-at 0 0");
        String picked = waitFor("▲");
        RaidTaskManager.TrackerSelection first = RaidTaskTrackerService.trackerSelection(alice);
        // "track next" must move the tracker to a different extraction point, so its id changes
        // while its type stays EXTRACTION.
        TestHost.run("key escape", "Alice /lootrun track next", "tick 2");
        RaidTaskManager.TrackerSelection next = RaidTaskTrackerService.trackerSelection(alice);
        // An unknown task id goes first to show it leaves no trace. Tracking the real task then
        // replaces the extraction marker with the task's count.
        String task = TestHost.run("Alice /lootrun track nothing_here", "Alice /lootrun track " + TASK, "tick 2", "screen");
        RaidTaskManager.TrackerSelection tracked = RaidTaskTrackerService.trackerSelection(alice);
        leaveRaid("Alice");

        assertTrue(picked.contains("| ▲ | ") && picked.contains(" m | Extraction "), picked);
        assertEquals("EXTRACTION", first.type());
        assertEquals("EXTRACTION", next.type());
        assertNotEquals(first.id(), next.id());
        assertTrue(task.contains("Rules cull: 0/3") && !task.contains("▲"), task);
        assertEquals("TASK", tracked.type());
        assertEquals(TASK, tracked.id());
    }

    // ---- rules, branches and refusals the jobs rest on ----------------------------------------

    @Test
    void onlyARaidersCommandRootIsCheckedAndKillingThemselvesFailsTheRaid() {
        ServerPlayer talker = TestHost.get().join("RulesTalker");
        // Outside a raid, /home is still just an unknown command, which shows the raid rules are
        // not what rejects it.
        String before = TestHost.run("RulesTalker /lootrun hideout", "tick 40", "RulesTalker /home");
        TestHost.run("RulesTalker /lootrun raid minecraft:overworld", "tick 200");
        // Of these five commands, exactly two are refused as disabled and two reach the dispatcher
        // as unknown. /lootrun stash passes the raid check and is refused by its own hideout rule.
        // The /kill aimed at another player leaves the raid running.
        String during = TestHost.run("RulesTalker /TP RulesTalker 1 2 3", "RulesTalker /waystones", "RulesTalker /minecraft:tp RulesTalker 1 2 3",
                "RulesTalker /lootrun stash", "RulesTalker /kill RulesWarden");
        boolean stillInRaid = GameData.load(talker).inAction;
        // Killing oneself fails the raid: the result becomes pending and unsuccessful, the raid
        // flag clears, and after 40 ticks the player is back in HIDEOUT.
        TestHost.run("RulesTalker /kill @s");
        GameData failed = GameData.load(talker);
        TestHost.run("tick 40");

        assertTrue(before.contains("[chat RulesTalker] Unknown command"), before);
        assertEquals(2, count(during, "Commands are disabled during a raid."), during);
        assertEquals(2, count(during, "[chat RulesTalker] Unknown command"), during);
        assertTrue(during.contains("The stash can only be opened in the hideout."), during);
        assertTrue(stillInRaid);
        assertTrue(failed.resultPending && !failed.inAction && !failed.lastRaidSucceeded);
        assertEquals(ExtractionDimensions.HIDEOUT, talker.m_9236_().m_46472_());
    }

    @Test
    void theModsOwnTeleportsPassForAFewTicksAndConfigCanAllowTravel() {
        ServerPlayer mover = TestHost.get().join("RulesMover");
        TestHost.run("RulesMover /lootrun hideout", "tick 40", "RulesMover /lootrun raid minecraft:overworld", "tick 200");
        // Forge's post returns true when a listener cancels the event, so "foreign" records
        // whether a plain teleport event was blocked.
        boolean foreign = MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(mover, 0, 70, 0));
        // A teleport made through the mod's own method opens a short grace window, so the next
        // event is allowed (post returns false).
        HideoutService.teleportInternal(mover, mover.m_284548_(), mover.m_20183_().m_7918_(3, 0, 0));
        boolean inGrace = MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(mover, 0, 70, 0));
        // Six ticks are enough for that grace window to end, and the third event is blocked again.
        TestHost.run("tick 6");
        boolean afterGrace = MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(mover, 0, 70, 0));
        // Cross-dimension travel is switched on only for the portal step and is reset in finally,
        // so later tests keep the default of false even if the step throws.
        LootRunForgeConfig.ALLOW_CROSS_DIMENSION_TRAVEL_DURING_RAID.set(true);
        String travelled;
        try {
            travelled = TestHost.run("RulesMover portal minecraft:the_nether");
        } finally {
            LootRunForgeConfig.ALLOW_CROSS_DIMENSION_TRAVEL_DURING_RAID.set(false);
        }
        leaveRaid("RulesMover");

        assertTrue(foreign);
        assertFalse(inGrace);
        assertTrue(afterGrace);
        assertTrue(travelled.contains("RulesMover is in minecraft:the_nether") && !travelled.contains("can't leave"), travelled);
    }

    @Test
    void loginOutsideARaidSendsStrayPlayersHomeButLeavesAnUnreadSuccessWhereItIs() {
        ServerPlayer stray = TestHost.get().join("RulesStray");
        ServerPlayer winner = TestHost.get().join("RulesWinner");
        TestHost.run("tick 40", "RulesStray logout", "RulesWinner logout");
        GameData result = GameData.load(winner);
        // The winner's saved data is made to look like an unread successful raid before logging
        // back in.
        result.resultPending = true;
        result.lastRaidSucceeded = true;
        result.save();
        // While offline, both players are moved into the level returned by the server call, so
        // only the saved result can explain different treatment at login.
        for (ServerPlayer player : new ServerPlayer[] {stray, winner}) {
            player.m_284535_(TestHost.get().server().m_129783_());
        }
        TestHost.run("RulesStray login", "RulesWinner login", "tick 40");
        boolean winnerStayed = winner.m_9236_().m_46472_().equals(Level.f_46428_);
        GameData clear = GameData.load(winner);
        // The pending result is cleared and saved again so it does not leak into tests that reuse
        // this player.
        clear.resultPending = false;
        clear.save();
        TestHost.run("tick 40");

        assertEquals(ExtractionDimensions.HIDEOUT, stray.m_9236_().m_46472_());
        assertTrue(winnerStayed);
    }

    @Test
    void loginInARaidEndsAStaleRaidAndHandsBackALostTerminal() {
        ServerPlayer stale = TestHost.get().join("RulesStale");
        ServerPlayer loser = TestHost.get().join("RulesLoser");
        TestHost.run("tick 40", "RulesLoser /lootrun raid minecraft:overworld", "tick 200");
        GameData flagged = GameData.load(stale);
        // The stale player gets a raid flag with no raid behind it, which login must clear without
        // sending a "Raid resumed" message.
        flagged.inAction = true;
        flagged.save();
        // After this call on the loser's inventory, the login below must put the raid terminal
        // back (hasRaidTaskTool is checked).
        loser.m_150109_().m_6211_();
        String relogged = TestHost.run("RulesStale logout", "RulesStale login", "RulesLoser logout", "RulesLoser login");
        boolean terminal = RaidInventoryService.hasRaidTaskTool(loser.m_150109_());
        leaveRaid("RulesLoser");

        assertFalse(GameData.load(stale).inAction);
        assertFalse(relogged.contains("[chat RulesStale] Raid resumed"), relogged);
        assertTrue(relogged.contains("[chat RulesLoser] Raid resumed"), relogged);
        assertTrue(terminal);
    }

    @Test
    void onlyAServerWideDatapackSyncRebuildsAndResendsTheTradeData() {
        ServerPlayer alice = TestHost.get().player("Alice");
        TestHost.run("tick 1");
        // A sync event carrying a player is a single join and must not rebuild the trade data. The
        // null-player event below is the server-wide reload that does.
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(TestHost.get().server().m_6846_(), alice));
        String joining = TestHost.run("tick 0");
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(TestHost.get().server().m_6846_(), null));
        String reloading = TestHost.run("tick 0");

        assertFalse(joining.contains("TradeConfigPacket"), joining);
        assertTrue(reloading.contains("TradeConfigPacket"), reloading);
    }

    @Test
    void theHudPagesWrapBackwardsAndTheMapPageClosesTheMiniRadar() {
        enterRaidAsAlice();
        openTerminal();
        // "key q" from the task page turns backwards and wraps around to the Map page.
        String map = TestHost.run("key q", "screen");
        // Clicking "Close mini radar" removes the R160 radar and also closes the terminal screen,
        // since "Q/E: page" is gone.
        String radarOff = TestHost.run("click-at 0 0", "screen");
        // Reopening the terminal lands on the Map page again, and the same click brings the radar
        // back.
        String radarOn = TestHost.run("Alice use", "click-at 0 0", "screen");
        // Turns forward off the Map page before closing, so the next openTerminal does not start
        // there.
        TestHost.run("Alice use", "key e", "key escape");
        leaveRaid("Alice");

        assertTrue(map.contains("| Map | Q/E: page | Close mini radar |"), map);
        assertTrue(map.contains("R160") && !radarOff.contains("R160") && !radarOff.contains("Q/E: page"), radarOff);
        assertTrue(radarOn.contains("R160"), radarOn);
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Path taskFile() {
        return TaskRegistry.configRoot().resolve(TASK + ".json");
    }

    /** Alice enters an overworld raid with the test task as its main task and waits for the loading screen to close. */
    private static String enterRaidAsAlice() {
        // The hideout command is repeated here, as in leaveRaid, so Alice ends up in the hideout
        // whether or not she was still in a raid. force_next then makes the test task the raid's
        // main task.
        TestHost.run("key escape", "Alice /lootrun hideout", "Alice /lootrun hideout", "tick 40", "Alice /lootrun tasks force_next " + TASK,
                "Alice /lootrun raid minecraft:overworld", "tick 200");
        ServerPlayer alice = TestHost.get().player("Alice");
        // Checks the nine hotbar slots and selects each one holding the extraction terminal; if
        // several do, the last one stays selected. If none does, the selection is left as it was.
        for (int slot = 0; slot < 9; slot++) {
            if (LootRunMod.isExtractionTerminal(alice.m_150109_().m_8020_(slot))) {
                TestHost.run("Alice hotbar " + slot);
            }
        }
        // The main task's notice fades in once the loading screen is gone.
        return TestHost.until(out -> out.contains("[screen none]") && out.contains("Main task: Rules cull"), "tick 1", "screen");
    }

    /** Uses the held terminal, turns to the task page (it opens on the last one shown) and waits for its rows. */
    private static String openTerminal() {
        TestHost.run("Alice use");
        // Turns forward at most four times and stops early once the task page's CH-TASK marker is
        // on screen. After that, waitFor has to find the task's row.
        for (int i = 0; i < 4 && !TestHost.run("screen").contains("CH-TASK"); i++) {
            TestHost.run("key e");
        }
        return waitFor("| Rules cull | 0/3 |");
    }

    private static String waitFor(String text) {
        return TestHost.until(out -> out.contains(text), "tick 1", "screen");
    }

    /** Waits for the open page's list as the server sends it; until then the page shows what it listed in the last raid. */
    private static String waitForList(String text) {
        return TestHost.until(out -> out.contains("TrackerListPacket") && out.contains(text), "tick 1", "screen");
    }

    /** Ends the raid and goes back to the hideout, the first hotbar slot selected again. */
    private static void leaveRaid(String name) {
        // Selecting hotbar slot 0 undoes the terminal slot choice made in enterRaidAsAlice.
        TestHost.run(name + " /lootrun hideout", name + " /lootrun hideout", name + " hotbar 0", "tick 40");
        settle();
    }

    /** Waits for a loading screen at the local client (Alice's return to the hideout shows one) to close. */
    private static void settle() {
        TestHost.until(out -> out.contains("[screen none]"), "tick 1", "screen");
    }

    private static int count(String text, String part) {
        // With limit -1, split keeps trailing empty pieces, so a match at the very end still
        // counts. For example, "a,b," split on "," gives 3 pieces, which means 2 matches. quote
        // makes the part a literal. Overlapping matches are not counted.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
