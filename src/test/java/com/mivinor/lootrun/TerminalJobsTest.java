/*
 * Places terminal items through TestHost text commands and checks both the blocks they leave and
 * the screens they open. Clicking y 80 makes a terminal fill y 81 and 82, and a second click on
 * the top cell uses it. The other tests cover refusal outside the hideout, placement blocked by an
 * occupied cell, and breaking one half taking the other with it. Block state is read straight from
 * the level that hideout() returns.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

class TerminalJobsTest {
    @Test
    void placedTerminalsOpenTheirScreensInTheHideout() {
        TestHost.get().player("Alice").m_150109_().m_6211_();
        TestHost.run("Alice /lootrun hideout", "tick 40", "Alice hotbar 0");
        String[] items = {"stash_terminal", "trade_terminal", "map_terminal", "task_terminal_block"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // The four terminals go two blocks apart along x, from -11 to -5, so their placements
            // never overlap.
            int x = -11 + 2 * i;
            out.append(TestHost.run("Alice /give Alice lootrun:" + items[i], "Alice click-block " + x + " 80 -10",
                    "Alice click-block " + x + " 82 -10", "tick 2", "screen", "key escape"));
        }
        ServerLevel hideout = hideout();
        assertSame(LootRunBlocks.MAP_TERMINAL_BASE.get(), hideout.m_8055_(new BlockPos(-11, 81, -10)).m_60734_());
        assertSame(LootRunBlocks.STASH_TERMINAL.get(), hideout.m_8055_(new BlockPos(-11, 82, -10)).m_60734_());
        // x -5 is where the fourth item, the task terminal block, went; it is checked at its top
        // cell.
        assertSame(LootRunBlocks.TASK_TERMINAL.get(), hideout.m_8055_(new BlockPos(-5, 82, -10)).m_60734_());
        for (String screen : new String[] {"StashScreen", "TradeScreen", "MapSelectScreen", "TaskTerminalBlockScreen"}) {
            assertTrue(out.toString().contains("[screen " + screen + "]"), out.toString());
        }
    }

    @Test
    void terminalsOnlyAnswerInTheHideout() {
        ServerPlayer player = TestHost.get().join("TermAway:op");
        // TermAway never goes to the hideout, so placing the terminal works but using it must be
        // refused.
        String out = TestHost.run("TermAway /give TermAway lootrun:trade_terminal", "TermAway click-block 9 63 9",
                "TermAway click-block 9 65 9");
        assertSame(LootRunBlocks.TRADE_TERMINAL.get(), player.m_9236_().m_8055_(new BlockPos(9, 65, 9)).m_60734_());
        assertTrue(out.contains("[chat TermAway] Terminals only work in the hideout."), out);
        // No other menu opens: the player's two menu fields must still be the same object.
        assertSame(player.f_36095_, player.f_36096_);
    }

    @Test
    void aTerminalNeedsBothCellsFreeAndKeepsTheItemOtherwise() {
        ServerPlayer player = TestHost.get().join("TermBlocked:op");
        TestHost.run("TermBlocked /lootrun hideout", "tick 40", "TermBlocked /give TermBlocked lootrun:map_terminal");
        BlockPos blocked = new BlockPos(-9, 82, -12);
        // Occupies y 82 above the target spot, so the terminal's top cell is not free.
        hideout().m_7731_(blocked, LootRunBlocks.MAP_TERMINAL_GLOBE.get().m_49966_(), 3);
        TestHost.run("TermBlocked click-block -9 80 -12");
        // The lower cell stays air and the held stack still has its one item, so a blocked
        // placement uses up nothing.
        assertTrue(hideout().m_8055_(blocked.m_7495_()).m_60795_());
        assertEquals(1, player.m_21205_().m_41613_());
        // Two blocks over, both cells are free, so the same item places the terminal and leaves
        // the hand empty.
        TestHost.run("TermBlocked click-block -7 80 -12");
        assertTrue(player.m_21205_().m_41619_());
        assertSame(LootRunBlocks.MAP_TERMINAL.get(), hideout().m_8055_(new BlockPos(-7, 82, -12)).m_60734_());
    }

    @Test
    void breakingEitherHalfTakesTheOtherWithIt() {
        TestHost.get().join("TermBreaker:op");
        TestHost.run("TermBreaker /lootrun hideout", "tick 40", "TermBreaker /give TermBreaker lootrun:stash_terminal 2",
                "TermBreaker click-block -5 80 -12", "TermBreaker click-block -3 80 -12");
        ServerLevel hideout = hideout();
        // Breaks the lower half of the first terminal and the top half of the second; the
        // remaining half of each must turn to air.
        hideout.m_46961_(new BlockPos(-5, 81, -12), false);
        hideout.m_46961_(new BlockPos(-3, 82, -12), false);
        for (BlockPos pos : new BlockPos[] {new BlockPos(-5, 82, -12), new BlockPos(-3, 81, -12)}) {
            Block left = hideout.m_8055_(pos).m_60734_();
            assertSame(Blocks.f_50016_, left, pos.toString());
        }
    }

    private static ServerLevel hideout() {
        return TestHost.get().server().m_129880_(ExtractionDimensions.HIDEOUT);
    }
}
