/*
 * Keeps server-side party and team-raid state in three static maps: member-to-leader links,
 * pending party invites keyed by the invited player, and open raid proposals keyed by the team's
 * leader id. Invites are sent with clickable chat buttons, checked on accept for expiry and
 * hideout location, and then turn into leader links. When the leader leaves, leadership passes to
 * a remaining member. A raid proposed by a party of two or more waits until every online team
 * member has readied, then is removed and started through LootRunMod for the initiator. Cleanup,
 * logout and clear drop stale entries.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

final class RaidTeamService {
    /**
     * Invite lifetime of 1200 ticks: an invite sent at tick 100 gets expiresAtTick 1300, is still
     * honoured at tick 1300 and is rejected at 1301.
     */
    private static final int PARTY_INVITE_LIFETIME_TICKS = 20 * 60;
    /**
     * Proposal lifetime of 900 ticks from creation; cleanup drops a proposal once the server tick
     * passes its timeout.
     */
    private static final int TEAM_RAID_PROPOSAL_LIFETIME_TICKS = 20 * 45;

    /**
     * Maps each partied player to the party leader's id, and the leader maps to itself. A player
     * with no entry is not in a party, and partyLeader then treats them as their own leader.
     */
    private static final Map<UUID, UUID> PARTY_LEADERS = new HashMap<>();
    /**
     * Keyed by the invited player's id, so each player holds at most one pending invite.
     */
    private static final Map<UUID, PartyInvite> PARTY_INVITES = new HashMap<>();
    /**
     * Keyed by team id, which is the leader's id or a solo player's own id, so each team has at
     * most one open proposal.
     */
    private static final Map<UUID, TeamRaidProposal> TEAM_RAID_PROPOSALS = new HashMap<>();

    private RaidTeamService() {
    }

    /**
     * Records an invite for the target and sends them accept and decline buttons that run the
     * party commands. A target already in a party, or one holding an unexpired invite from anyone,
     * is refused with a message to the inviter. An expired invite is overwritten.
     */
    static void sendPartyInvite(ServerPlayer inviter, ServerPlayer target) {
        if (PARTY_LEADERS.containsKey(target.m_20148_())) {
            inviter.m_5661_(Text.tr(Text.key("message.party_target_already_in_party"), target.m_36316_().getName()), false);
            return;
        }
        // Uses the server tick when there is a server and falls back to the inviter's own f_19797_
        // counter otherwise.
        int now = inviter.m_20194_() == null ? inviter.f_19797_ : inviter.m_20194_().m_129921_();
        PartyInvite existing = PARTY_INVITES.get(target.m_20148_());
        if (existing != null && existing.expiresAtTick >= now) {
            inviter.m_5661_(Text.tr(Text.key("message.party_target_already_invited"), target.m_36316_().getName()), false);
            return;
        }
        PARTY_INVITES.put(target.m_20148_(), new PartyInvite(inviter.m_20148_(), now + PARTY_INVITE_LIFETIME_TICKS));
        inviter.m_5661_(Text.tr(Text.key("message.party_invite_sent"), target.m_36316_().getName()), false);

        MutableComponent accept = Text.tr(Text.key("button.party_accept")).m_6881_()
                .m_130938_(style -> style.m_131140_(ChatFormatting.GREEN)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lootrun party accept"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Text.tr(Text.key("message.party_accept_hover")))));
        MutableComponent decline = Text.tr(Text.key("button.party_decline")).m_6881_()
                .m_130938_(style -> style.m_131140_(ChatFormatting.RED)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lootrun party decline"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Text.tr(Text.key("message.party_decline_hover")))));
        target.m_213846_(Text.tr(Text.key("message.party_invite_received"), inviter.m_36316_().getName())
                .m_6881_()
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(accept)
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(decline));
    }

    /**
     * The invite is removed before it is validated, so a failed accept still discards it and
     * returns 0. On success the inviter's current leader becomes the leader of both players. If A
     * invites B and neither is in a party, partyLeader(A) is A and the map becomes {A:A, B:A}. If
     * A already follows L, B is linked to L.
     */
    static int acceptPartyInvite(ServerPlayer player) {
        PartyInvite invite = PARTY_INVITES.remove(player.m_20148_());
        ServerPlayer inviter = validInviter(player, invite);
        if (inviter == null) {
            player.m_5661_(Text.tr(Text.key("message.party_invite_missing")), false);
            return 0;
        }
        UUID leader = partyLeader(inviter.m_20148_());
        // Writing the inviter's entry turns a previously solo inviter into a party member, as its
        // leader.
        PARTY_LEADERS.put(inviter.m_20148_(), leader);
        PARTY_LEADERS.put(player.m_20148_(), leader);
        player.m_5661_(Text.tr(Text.key("message.party_joined"), inviter.m_36316_().getName()), false);
        inviter.m_5661_(Text.tr(Text.key("message.party_member_joined"), player.m_36316_().getName()), false);
        return 1;
    }

    /**
     * Removes the invite whether or not it has expired; the inviter is told only if still online.
     */
    static int declinePartyInvite(ServerPlayer player) {
        PartyInvite invite = PARTY_INVITES.remove(player.m_20148_());
        if (invite == null) {
            player.m_5661_(Text.tr(Text.key("message.party_invite_missing")), false);
            return 0;
        }
        ServerPlayer inviter = player.m_20194_() == null ? null : player.m_20194_().m_6846_().m_11259_(invite.inviter);
        if (inviter != null) {
            inviter.m_5661_(Text.tr(Text.key("message.party_declined_by"), player.m_36316_().getName()), false);
        }
        player.m_5661_(Text.tr(Text.key("message.party_declined")), false);
        return 1;
    }

    /**
     * Removes the player's link. If that player was the leader, every remaining member is relinked
     * to one of them, whichever comes first in HashMap iteration. If no member is left, nothing
     * else changes.
     */
    static int leaveParty(ServerPlayer player) {
        UUID id = player.m_20148_();
        if (!PARTY_LEADERS.containsKey(id)) {
            player.m_5661_(Text.tr(Text.key("message.party_not_in_party")), false);
            return 0;
        }

        // Read before the removal, because afterwards partyLeader would return the player's own
        // id.
        UUID leader = partyLeader(id);
        PARTY_LEADERS.remove(id);
        if (leader.equals(id)) {
            List<UUID> members = new ArrayList<>();
            for (Map.Entry<UUID, UUID> entry : PARTY_LEADERS.entrySet()) {
                if (entry.getValue().equals(leader)) {
                    members.add(entry.getKey());
                }
            }
            UUID newLeader = members.isEmpty() ? null : members.get(0);
            if (newLeader != null) {
                for (UUID member : members) {
                    PARTY_LEADERS.put(member, newLeader);
                }
            }
        }
        player.m_5661_(Text.tr(Text.key("message.party_left")), false);
        return 1;
    }

    /**
     * A caller with no other online party member starts the raid at once. If the team already has
     * a proposal with the same map, clamped difficulty and normalized time, the call counts as the
     * caller readying it. Any other existing proposal is replaced by a new one in which every
     * online member is pending except the caller, who is accepted.
     */
    static int proposeRaid(ServerPlayer player, String mapId, int difficulty, String timeOfDay) {
        String normalizedTime = LootRunMod.normalizeRaidTime(timeOfDay);
        List<ServerPlayer> party = onlinePartyMembers(player);
        if (party.size() <= 1) {
            return LootRunMod.startRaid(player, mapId, difficulty, normalizedTime);
        }
        if (!LootRunMod.canStartRaidParty(player, mapId, difficulty, normalizedTime)) {
            return 0;
        }

        UUID teamId = partyLeader(player.m_20148_());
        TeamRaidProposal existing = TEAM_RAID_PROPOSALS.get(teamId);
        // The comparison uses the clamped value because stored proposals hold clamped
        // difficulties.
        int clampedDifficulty = RaidDifficultyMath.clamp(difficulty);
        if (existing != null
                && existing.mapId.equals(mapId)
                && existing.difficulty == clampedDifficulty
                && existing.timeOfDay.equals(normalizedTime)) {
            existing.pendingPlayers.remove(player.m_20148_());
            existing.acceptedPlayers.add(player.m_20148_());
            player.m_5661_(Text.tr(Text.key("message.team_raid_ready")), false);
            syncTeamRaidProposalStatus(player.m_20194_(), existing);
            tryStartProposal(player.m_20194_(), existing);
            return 1;
        }

        // Reached only after the party lookup found other members, which requires a server, so no
        // null guard is needed here.
        int now = player.m_20194_().m_129921_();
        TeamRaidProposal proposal = new TeamRaidProposal(
                UUID.randomUUID(),
                teamId,
                player.m_20148_(),
                mapId,
                displayRaidMapName(player.m_20194_(), mapId),
                clampedDifficulty,
                normalizedTime,
                now,
                now + TEAM_RAID_PROPOSAL_LIFETIME_TICKS);
        for (ServerPlayer member : party) {
            proposal.pendingPlayers.add(member.m_20148_());
        }
        proposal.acceptedPlayers.add(player.m_20148_());
        // The initiator is moved out of pending so it counts as ready from the start.
        proposal.pendingPlayers.remove(player.m_20148_());
        TEAM_RAID_PROPOSALS.put(teamId, proposal);

        // Prompts go to every online member, the initiator included; the initiator gets a cancel
        // button instead of ready and reject.
        for (ServerPlayer member : party) {
            sendRaidProposalPrompt(member, proposal);
        }
        syncTeamRaidProposalStatus(player.m_20194_(), proposal);
        // With two or more members this normally only reports the waiting count, since the others
        // are still pending.
        tryStartProposal(player.m_20194_(), proposal);
        return 1;
    }

    /**
     * Marks the caller as ready on their team's proposal and tries to start it. The caller does
     * not have to be pending, and a repeated ready only resends the status.
     */
    static int readyRaidProposal(ServerPlayer player) {
        TeamRaidProposal proposal = TEAM_RAID_PROPOSALS.get(partyLeader(player.m_20148_()));
        if (proposal == null) {
            player.m_5661_(Text.tr(Text.key("message.team_raid_missing")), false);
            return 0;
        }
        proposal.pendingPlayers.remove(player.m_20148_());
        proposal.acceptedPlayers.add(player.m_20148_());
        player.m_5661_(Text.tr(Text.key("message.team_raid_ready")), false);
        syncTeamRaidProposalStatus(player.m_20194_(), proposal);
        tryStartProposal(player.m_20194_(), proposal);
        return 1;
    }

    /**
     * Any team member can reject. The proposal is removed at once, and all its players are told
     * who rejected it and have their status cleared.
     */
    static int rejectRaidProposal(ServerPlayer player) {
        TeamRaidProposal proposal = TEAM_RAID_PROPOSALS.remove(partyLeader(player.m_20148_()));
        if (proposal == null) {
            player.m_5661_(Text.tr(Text.key("message.team_raid_missing")), false);
            return 0;
        }
        notifyProposalPlayers(player.m_20194_(), proposal, Text.tr(Text.key("message.team_raid_rejected"), player.m_36316_().getName()));
        clearTeamRaidProposalStatus(player.m_20194_(), proposal);
        return 1;
    }

    /**
     * Only the initiator may cancel; anyone else gets a message and 0, and the proposal stays
     * open.
     */
    static int cancelRaidProposal(ServerPlayer player) {
        TeamRaidProposal proposal = TEAM_RAID_PROPOSALS.get(partyLeader(player.m_20148_()));
        if (proposal == null) {
            player.m_5661_(Text.tr(Text.key("message.team_raid_missing")), false);
            return 0;
        }
        if (!proposal.initiator.equals(player.m_20148_())) {
            player.m_5661_(Text.tr(Text.key("message.team_raid_cancel_initiator_only")), false);
            return 0;
        }
        TEAM_RAID_PROPOSALS.remove(proposal.teamId);
        notifyProposalPlayers(player.m_20194_(), proposal, Text.tr(Text.key("message.team_raid_cancelled")));
        clearTeamRaidProposalStatus(player.m_20194_(), proposal);
        return 1;
    }

    /**
     * Drops proposals that are past their timeout tick or that have any participant offline.
     * Expired ones are collected first and removed in a second loop, because removing entries
     * while iterating the HashMap values would throw ConcurrentModificationException.
     */
    static void cleanupTeamRaidProposals(MinecraftServer server) {
        if (server == null || TEAM_RAID_PROPOSALS.isEmpty()) {
            return;
        }
        int now = server.m_129921_();
        List<TeamRaidProposal> expired = new ArrayList<>();
        for (TeamRaidProposal proposal : TEAM_RAID_PROPOSALS.values()) {
            if (now > proposal.timeoutTick) {
                expired.add(proposal);
                continue;
            }
            for (UUID id : proposal.allPlayers()) {
                if (server.m_6846_().m_11259_(id) == null) {
                    expired.add(proposal);
                    break;
                }
            }
        }
        for (TeamRaidProposal proposal : expired) {
            if (TEAM_RAID_PROPOSALS.remove(proposal.teamId) != null) {
                // Picks the timeout text when the tick has passed and the member-left text
                // otherwise, matching the reason the proposal was collected.
                notifyProposalPlayers(server, proposal, Text.tr(Text.key(now > proposal.timeoutTick ? "message.team_raid_timeout" : "message.team_raid_member_left")));
                clearTeamRaidProposalStatus(server, proposal);
            }
        }
    }

    /**
     * Drops the whole proposal of the player's team and notifies its players; if the team has no
     * proposal, nothing happens.
     */
    static void cancelProposalForLeavingPlayer(ServerPlayer player) {
        UUID teamId = partyLeader(player.m_20148_());
        TeamRaidProposal proposal = TEAM_RAID_PROPOSALS.remove(teamId);
        if (proposal != null) {
            notifyProposalPlayers(player.m_20194_(), proposal, Text.tr(Text.key("message.team_raid_member_left")));
            clearTeamRaidProposalStatus(player.m_20194_(), proposal);
        }
    }

    /**
     * Online party members for whom LootRunMod.levelIsHideout holds.
     */
    static List<ServerPlayer> raidPartyMembers(ServerPlayer caller) {
        return partyMembers(caller, true);
    }

    /**
     * All online members of the caller's party, wherever they are.
     */
    static List<ServerPlayer> onlinePartyMembers(ServerPlayer caller) {
        return partyMembers(caller, false);
    }

    /**
     * Scans the online player list for the caller and for players whose leader matches the
     * caller's leader. If the filter leaves nothing, the caller is added, so the list is never
     * empty; without a server the list is only the caller. With hideoutOnly set, the caller is
     * left out when they are not in a hideout and another member is.
     */
    private static List<ServerPlayer> partyMembers(ServerPlayer caller, boolean hideoutOnly) {
        List<ServerPlayer> result = new ArrayList<>();
        MinecraftServer server = caller.m_20194_();
        if (server == null) {
            result.add(caller);
            return result;
        }
        UUID leader = partyLeader(caller.m_20148_());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_20148_().equals(caller.m_20148_())
                    || (PARTY_LEADERS.containsKey(player.m_20148_()) && partyLeader(player.m_20148_()).equals(leader))) {
                if (!hideoutOnly || LootRunMod.levelIsHideout(player)) {
                    result.add(player);
                }
            }
        }
        if (result.isEmpty()) {
            result.add(caller);
        }
        return result;
    }

    /**
     * Returns the stored leader, or the player's own id when they have no party, so every player
     * resolves to some team id.
     */
    static UUID partyLeader(UUID playerId) {
        return PARTY_LEADERS.getOrDefault(playerId, playerId);
    }

    /**
     * Both players need a link, so a player without a party is not in the same party as
     * themselves, even though partyLeader gives equal ids.
     */
    static boolean sameParty(UUID first, UUID second) {
        return PARTY_LEADERS.containsKey(first)
                && PARTY_LEADERS.containsKey(second)
                && partyLeader(first).equals(partyLeader(second));
    }

    /**
     * Drops the invite the player holds and every invite they sent, then cancels their team's
     * proposal. The party link itself stays.
     */
    static void onPlayerLoggedOut(ServerPlayer player) {
        PARTY_INVITES.remove(player.m_20148_());
        PARTY_INVITES.entrySet().removeIf(entry -> entry.getValue().inviter.equals(player.m_20148_()));
        cancelProposalForLeavingPlayer(player);
    }

    /**
     * Resets all three maps.
     */
    static void clear() {
        PARTY_INVITES.clear();
        PARTY_LEADERS.clear();
        TEAM_RAID_PROPOSALS.clear();
    }

    /**
     * Starts the raid only when every online team member, as playersInTeam finds them now, is in
     * acceptedPlayers. Otherwise all proposal players get a waiting message with the accepted
     * count, the online team size and the map name. On success the proposal is removed and its
     * status cleared before the start check, so a failed recheck or an offline initiator ends the
     * proposal instead of leaving it open.
     */
    private static void tryStartProposal(MinecraftServer server, TeamRaidProposal proposal) {
        if (server == null) {
            return;
        }
        List<ServerPlayer> party = playersInTeam(server, proposal.teamId);
        for (ServerPlayer member : party) {
            if (!proposal.acceptedPlayers.contains(member.m_20148_())) {
                // The accepted count can include players who have since left the team, so it may
                // exceed the team size.
                notifyProposalPlayers(server, proposal, Text.tr(Text.key("message.team_raid_waiting"), proposal.acceptedPlayers.size(), party.size(), proposal.mapName));
                return;
            }
        }

        TEAM_RAID_PROPOSALS.remove(proposal.teamId);
        clearTeamRaidProposalStatus(server, proposal);
        ServerPlayer initiator = server.m_6846_().m_11259_(proposal.initiator);
        if (initiator != null) {
            // Rechecked with the stored settings because conditions may have changed since the
            // proposal; a failure is reported with the member-left message.
            if (!LootRunMod.canStartRaidParty(initiator, proposal.mapId, proposal.difficulty, proposal.timeOfDay)) {
                notifyProposalPlayers(server, proposal, Text.tr(Text.key("message.team_raid_member_left")));
                return;
            }
            LootRunMod.startRaid(initiator, proposal.mapId, proposal.difficulty, proposal.timeOfDay);
        }
    }

    /**
     * Pushes the active state, the ready count and the online team size to each online team
     * member.
     */
    private static void syncTeamRaidProposalStatus(MinecraftServer server, TeamRaidProposal proposal) {
        if (server == null || proposal == null) {
            return;
        }
        List<ServerPlayer> party = playersInTeam(server, proposal.teamId);
        int ready = proposal.acceptedPlayers.size();
        int total = party.size();
        for (ServerPlayer member : party) {
            LootRunNetwork.syncTeamRaidStatus(member, true, proposal.mapId, proposal.difficulty, ready, total);
        }
    }

    /**
     * Sends the inactive status, with an empty map, difficulty -1 and zero counts, to each online
     * proposal player, including any who have left the team.
     */
    private static void clearTeamRaidProposalStatus(MinecraftServer server, TeamRaidProposal proposal) {
        if (server == null || proposal == null) {
            return;
        }
        for (UUID id : proposal.allPlayers()) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            if (member != null) {
                LootRunNetwork.syncTeamRaidStatus(member, false, "", -1, 0, 0);
            }
        }
    }

    /**
     * The initiator's name is empty when the initiator is offline or there is no server.
     */
    private static void sendRaidProposalPrompt(ServerPlayer player, TeamRaidProposal proposal) {
        ServerPlayer initiator = player.m_20194_() == null ? null : player.m_20194_().m_6846_().m_11259_(proposal.initiator);
        String name = initiator == null ? "" : initiator.m_36316_().getName();
        MutableComponent ready = Text.tr(Text.key("button.team_raid_ready")).m_6881_()
                .m_130938_(style -> style.m_131140_(ChatFormatting.GREEN)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lootrun raid_ready")));
        MutableComponent reject = Text.tr(Text.key("button.team_raid_reject")).m_6881_()
                .m_130938_(style -> style.m_131140_(ChatFormatting.RED)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lootrun raid_reject")));
        MutableComponent cancel = Text.tr(Text.key("button.team_raid_cancel")).m_6881_()
                .m_130938_(style -> style.m_131140_(ChatFormatting.YELLOW)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lootrun raid_cancel")));
        player.m_213846_(Text.tr(Text.key("message.team_raid_proposed"), name, proposal.mapName));
        // The initiator gets the wait text with a cancel button; everyone else gets ready and
        // reject buttons.
        if (player.m_20148_().equals(proposal.initiator)) {
            player.m_213846_(Text.tr(Text.key("message.team_raid_initiator_wait")).m_6881_().m_7220_(Component.m_237113_(" ")).m_7220_(cancel));
        } else {
            player.m_213846_(ready.m_7220_(Component.m_237113_(" ")).m_7220_(reject));
        }
    }

    /**
     * Sends the message to each proposal player who is online and skips the rest; does nothing
     * without a server.
     */
    private static void notifyProposalPlayers(MinecraftServer server, TeamRaidProposal proposal, Component message) {
        if (server == null) {
            return;
        }
        for (UUID id : proposal.allPlayers()) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                player.m_5661_(message, false);
            }
        }
    }

    /**
     * The leader matches by id even without a map entry, so a solo team id still finds its own
     * player.
     */
    private static List<ServerPlayer> playersInTeam(MinecraftServer server, UUID teamId) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_20148_().equals(teamId)
                    || (PARTY_LEADERS.containsKey(player.m_20148_()) && partyLeader(player.m_20148_()).equals(teamId))) {
                out.add(player);
            }
        }
        return out;
    }

    /**
     * Returns the online inviter only if the invite exists and has not passed its expiry tick,
     * both players are in a hideout, the invited player has no party, and the two are not already
     * partied together. Any failed check gives null.
     */
    private static ServerPlayer validInviter(ServerPlayer player, PartyInvite invite) {
        if (invite == null || player.m_20194_() == null) {
            return null;
        }
        if (player.m_20194_().m_129921_() > invite.expiresAtTick) {
            return null;
        }
        ServerPlayer inviter = player.m_20194_().m_6846_().m_11259_(invite.inviter);
        if (inviter == null
                || !LootRunMod.levelIsHideout(inviter)
                || !LootRunMod.levelIsHideout(player)
                || PARTY_LEADERS.containsKey(player.m_20148_())
                || sameParty(inviter.m_20148_(), player.m_20148_())) {
            return null;
        }
        return inviter;
    }

    /**
     * Resolves mapId through ExtractionDimensions.raid. For a custom dimension it returns that
     * slot's shown name from CustomMapManager.maps. Otherwise, or if no slot matches, it returns
     * mapId unchanged.
     */
    private static String displayRaidMapName(MinecraftServer server, String mapId) {
        ResourceKey<Level> dimension = ExtractionDimensions.raid(mapId);
        if (server != null && dimension != null && CustomMapManager.isCustomDimension(dimension)) {
            String id = CustomMapManager.mapId(server, dimension);
            for (CustomMapManager.SlotInfo info : CustomMapManager.maps(server)) {
                if (info.id().equals(id)) {
                    return info.shownName();
                }
            }
        }
        return mapId;
    }

    /**
     * Inviter id and the last tick at which the invite may still be accepted.
     */
    private record PartyInvite(UUID inviter, int expiresAtTick) {
    }

    /**
     * Mutable state of one team raid vote; the service methods change acceptedPlayers and
     * pendingPlayers in place.
     */
    private static final class TeamRaidProposal {
        private final UUID proposalId;
        private final UUID teamId;
        private final UUID initiator;
        private final String mapId;
        private final String mapName;
        private final int difficulty;
        private final String timeOfDay;
        private final int createdTick;
        private final int timeoutTick;
        private final Set<UUID> acceptedPlayers = new HashSet<>();
        private final Set<UUID> pendingPlayers = new HashSet<>();

        private TeamRaidProposal(UUID proposalId, UUID teamId, UUID initiator, String mapId, String mapName, int difficulty, String timeOfDay, int createdTick, int timeoutTick) {
            this.proposalId = proposalId;
            this.teamId = teamId;
            this.initiator = initiator;
            this.mapId = mapId;
            this.mapName = mapName;
            this.difficulty = difficulty;
            // Normalized again here, so that an equality check in proposeRaid against a normalized
            // request stays consistent.
            this.timeOfDay = LootRunMod.normalizeRaidTime(timeOfDay);
            this.createdTick = createdTick;
            this.timeoutTick = timeoutTick;
        }

        /**
         * Builds a fresh set of everyone involved and adds the initiator explicitly, so players
         * can still be notified or cleared after the proposal is removed from the map.
         */
        private Set<UUID> allPlayers() {
            Set<UUID> all = new HashSet<>(acceptedPlayers);
            all.addAll(pendingPlayers);
            all.add(initiator);
            return all;
        }
    }
}
