/*
 * Scripts party invites and team raid votes between freshly joined players through TestHost. It
 * then checks the chat each player saw and the RaidTeamService and GameData state left behind.
 * Every test joins players with names of its own, so parties, invites and preparation from other
 * tests cannot interfere. An invite is sent by one player clicking another, and tick commands move
 * the server clock forward to test how long invites and proposals last.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

class PartyRaidJobsTest {
    /** Joins fresh players and brings them to the hideout. */
    private static void joinInHideout(String... names) {
        // Each player is joined and sent to the hideout; the single "tick 5" after the loop gives
        // all of them time to arrive.
        for (String name : names) {
            TestHost.get().join(name);
            TestHost.run(name + " /lootrun hideout");
        }
        TestHost.run("tick 5");
    }

    private static ServerPlayer player(String name) {
        return TestHost.get().player(name);
    }

    @Test
    void partyInviteAcceptDeclineAndLeave() {
        joinInHideout("PtyAnn", "PtyBen", "PtyCid");
        // The second leave finds PtyBen no longer in a party and hits the not-in-a-party branch.
        String out = TestHost.run(
                "PtyAnn click-entity PtyBen",
                "PtyBen /lootrun party accept",
                "PtyAnn click-entity PtyCid",
                "PtyCid /lootrun party decline",
                "PtyBen /lootrun party leave",
                "PtyBen /lootrun party leave");
        assertTrue(out.contains("[chat PtyBen] PtyAnn invited you to a party. [Accept] [Decline]"), out);
        assertTrue(out.contains("[chat PtyAnn] PtyBen joined your party."), out);
        assertTrue(out.contains("[chat PtyAnn] PtyCid declined your party invite."), out);
        assertTrue(out.contains("[chat PtyBen] You left the party."), out);
        assertTrue(out.contains("[chat PtyBen] You are not in a party."), out);
    }

    @Test
    void raidCommandStartsPreparationWithTheChosenSettings() {
        joinInHideout("RdSolo");
        // The four commands cover an unknown map, the locked End, a valid Overworld raid at
        // difficulty 2 by night, and a second raid refused while the first is preparing.
        String out = TestHost.run(
                "RdSolo /lootrun raid foo:bar",
                "RdSolo /lootrun raid minecraft:the_end",
                "RdSolo /lootrun raid minecraft:overworld 2 night",
                "RdSolo /lootrun raid minecraft:overworld");
        GameData data = GameData.load(player("RdSolo"));
        assertTrue(out.contains("[chat RdSolo] Unknown raid map: foo:bar"), out);
        assertTrue(out.contains("[chat RdSolo] Locked: unlock minecraft:the_end first."), out);
        assertTrue(out.contains("[chat RdSolo] A raid is already running."), out);
        assertTrue(data.isPreparingRaid());
        // The settings come from the third command; the refused fourth one must not overwrite
        // them.
        assertEquals(2, data.pendingRaidDifficulty());
        assertEquals("night", data.raidTime);
    }

    @Test
    void partyRaidVoteRejectCancelAndReady() {
        joinInHideout("VoteLea", "VoteMat");
        TestHost.run("VoteLea click-entity VoteMat", "VoteMat /lootrun party accept");
        // The mate's cancel is refused and his reject ends the first proposal; the leader then
        // proposes and cancels, and finally proposes difficulty 3, which the mate readies.
        String out = TestHost.run(
                "VoteLea /lootrun raid_propose minecraft:overworld 1 day",
                "VoteMat /lootrun raid_cancel",
                "VoteMat /lootrun raid_reject",
                "VoteLea /lootrun raid_propose minecraft:overworld 1 day",
                "VoteLea /lootrun raid_cancel",
                "VoteLea /lootrun raid_propose minecraft:overworld 3",
                "VoteMat /lootrun raid_ready");
        assertTrue(out.contains("[chat VoteMat] VoteLea wants to raid minecraft:overworld."), out);
        assertTrue(out.contains("[chat VoteMat] Only the raid leader can cancel the team raid."), out);
        assertTrue(out.contains("[chat VoteLea] VoteMat rejected the team raid."), out);
        assertTrue(out.contains("[chat VoteMat] The team raid was cancelled."), out);
        GameData leader = GameData.load(player("VoteLea"));
        GameData mate = GameData.load(player("VoteMat"));
        // Both players prepare the same session, and the difficulty is the 3 from the last
        // proposal.
        assertTrue(leader.isPreparingRaid() && mate.isPreparingRaid());
        assertEquals(leader.sessionId, mate.sessionId);
        assertEquals(3, mate.pendingRaidDifficulty());
    }

    @Test
    void invitesRefuseTakenTargetsAndRunOutAfterAMinute() {
        joinInHideout("InvAda", "InvBo", "InvCy");
        // InvCy's invite fails while InvAda's is pending, and again once InvBo is in a party;
        // InvAda then invites InvCy, and 1201 ticks, one tick past a minute at 20 ticks a second,
        // let that invite expire before the accept.
        String out = TestHost.run(
                "InvAda click-entity InvBo",
                "InvCy click-entity InvBo",
                "InvBo /lootrun party accept",
                "InvCy click-entity InvBo",
                "InvAda click-entity InvCy",
                "tick 1201",
                "InvCy /lootrun party accept");
        assertTrue(out.contains("[chat InvCy] InvBo already has a pending invite."), out);
        assertTrue(out.contains("[chat InvCy] InvBo is already in a party."), out);
        assertTrue(out.contains("[chat InvCy] You have no pending party invite."), out);
        assertFalse(RaidTeamService.sameParty(player("InvAda").m_20148_(), player("InvCy").m_20148_()));
    }

    @Test
    void invitesNeedBothPlayersInTheHideout() {
        joinInHideout("AwayHost");
        // AwayGuest joins but is never sent to the hideout, so both the invite and the raid should
        // be refused.
        TestHost.get().join("AwayGuest");
        String out = TestHost.run("AwayHost click-entity AwayGuest", "AwayGuest /lootrun raid minecraft:overworld");
        assertFalse(out.contains("Party invite sent"), out);
        assertTrue(out.contains("[chat AwayGuest] Raids can only be started from the hideout."), out);
    }

    @Test
    void aLeavingLeaderHandsThePartyOn() {
        joinInHideout("HndLead", "HndOne", "HndTwo");
        // The leader of a party of three leaves after both others have joined.
        TestHost.run("HndLead click-entity HndOne", "HndOne /lootrun party accept",
                "HndLead click-entity HndTwo", "HndTwo /lootrun party accept", "HndLead /lootrun party leave");
        ServerPlayer one = player("HndOne");
        ServerPlayer two = player("HndTwo");
        assertTrue(RaidTeamService.sameParty(one.m_20148_(), two.m_20148_()));
        // Some member other than HndLead now leads, and the two who stayed remain together.
        assertFalse(RaidTeamService.partyLeader(one.m_20148_()).equals(player("HndLead").m_20148_()));
        assertFalse(RaidTeamService.sameParty(one.m_20148_(), player("HndLead").m_20148_()));
    }

    @Test
    void aProposalTimesOutAfterFortyFiveSeconds() {
        joinInHideout("TmoLead", "TmoMate");
        TestHost.run("TmoLead click-entity TmoMate", "TmoMate /lootrun party accept",
                "TmoLead /lootrun raid_propose minecraft:overworld");
        // 901 ticks are one tick past 45 seconds at 20 ticks a second, so the mate's ready vote
        // finds no proposal left.
        String out = TestHost.run("tick 901", "TmoMate /lootrun raid_ready");
        assertTrue(out.contains("[chat TmoMate] The team raid timed out."), out);
        assertTrue(out.contains("[chat TmoMate] There is no team raid to answer."), out);
        assertFalse(GameData.load(player("TmoLead")).isPreparingRaid());
    }

    @Test
    void aPartyRaidWaitsForEveryMemberThatCanEnter() {
        joinInHideout("GateLead", "GateMate");
        TestHost.run("GateLead click-entity GateMate", "GateMate /lootrun party accept");
        GameData lead = GameData.load(player("GateLead"));
        // Only the leader unlocks the Nether, so the proposal is blocked by a mate who cannot
        // enter it.
        lead.unlockDimension("minecraft:the_nether");
        String blocked = TestHost.run("GateLead /lootrun raid_propose minecraft:the_nether");
        assertTrue(blocked.contains("[chat GateLead] GateMate can't join the raid right now."), blocked);
        assertTrue(blocked.contains("[chat GateLead] Locked: unlock minecraft:the_nether first."), blocked);
        // Proposing the open proposal's settings again counts as the proposer's ready vote.
        String again = TestHost.run("GateLead /lootrun raid_propose minecraft:overworld 0 night",
                "GateMate /lootrun raid_propose minecraft:overworld 0 night");
        assertTrue(again.contains("[chat GateMate] You are ready."), again);
        assertEquals("night", GameData.load(player("GateMate")).raidTime);
        assertTrue(GameData.load(player("GateLead")).isPreparingRaid());
    }

    @Test
    void aSoloProposalStartsAtOnce() {
        joinInHideout("SoloProp");
        // A player with no party has no vote to wait for, so preparation starts at once and the
        // cancel finds no team raid.
        String out = TestHost.run("SoloProp /lootrun raid_propose minecraft:overworld 1 dusk", "SoloProp /lootrun raid_cancel");
        GameData data = GameData.load(player("SoloProp"));
        assertTrue(data.isPreparingRaid());
        assertEquals(1, data.pendingRaidDifficulty());
        // The stored time is "default" even though "dusk" was passed.
        assertEquals("default", data.raidTime);
        assertTrue(out.contains("[chat SoloProp] There is no team raid to answer."), out);
    }
}
