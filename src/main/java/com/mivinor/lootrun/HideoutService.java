/*
 * Keeps players and other entities inside a hideout dimension and runs their trips back to it. All
 * state is static and keyed by player UUID: pending return deadlines, stashed death items,
 * teleport grace windows, fall protection windows, and the set of players already sent the ready
 * message. A return is queued with queueHideoutReturn, polled with isHideoutReturnReady, and
 * carried out by returnToHideout. The teleport happens only once the chunks around the hideout
 * respawn point report loaded; until then the deadline is pushed back and loading progress is
 * resent. ensureReady caches readiness in hideoutReady, which clear and invalidatePreparedHideout
 * reset.
 */
package com.mivinor.lootrun;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mivinor.lootrun.LootRunMod.ChunkLoadProgress;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

final class HideoutService {
	private static final int HIDEOUT_RETURN_DELAY_TICKS = 5;
	private static final int HIDEOUT_READY_CHECK_INTERVAL_TICKS = 20;
	/**
	 * Radii are in blocks on each side of the hideout respawn position. The core radius serves
	 * player returns and the progress shown to them; the full radius serves the background
	 * readiness check.
	 */
	private static final int HIDEOUT_CORE_LOAD_RADIUS = 8;
	private static final int HIDEOUT_FULL_LOAD_RADIUS = 34;
	/**
	 * Any entity whose Y falls below this value is sent back to the hideout.
	 */
	private static final int HIDEOUT_VOID_RETURN_Y = 0;
	/**
	 * The values in this map and in FALL_PROTECTION_UNTIL are inclusive deadlines on the player's
	 * own tick counter.
	 */
	private static final Map<UUID, Integer> INTERNAL_TELEPORT_GRACE = new HashMap<>();
	private static final Map<UUID, Integer> FALL_PROTECTION_UNTIL = new HashMap<>();
	/**
	 * The value is the player tick from which a queued return may run.
	 */
	private static final Map<UUID, Integer> PENDING_HIDEOUT_RETURNS = new HashMap<>();
	private static final Map<UUID, List<ItemStack>> PENDING_DEATH_RETURNS = new HashMap<>();
	/**
	 * Holds players who already got the "ready" sync, so ensureHideoutReturn sends that message
	 * only once.
	 */
	private static final Set<UUID> HIDEOUT_READY_SYNCED = new HashSet<>();
	private static boolean hideoutReady;
	/**
	 * MIN_VALUE lets the first ensureReady call check at once.
	 */
	private static int hideoutReadyNextCheckTick = Integer.MIN_VALUE;

	private HideoutService() {
	}

	/**
	 * Checks the full radius without adding tickets, so it succeeds only when those chunks are
	 * already loaded by other means. Once it is true, hideoutReady stays set until clear or
	 * invalidatePreparedHideout runs.
	 */
	static void ensureReady(MinecraftServer server) {
		if (hideoutReady || server == null) {
			return;
		}
		int tick = server.m_129921_();
		if (tick < hideoutReadyNextCheckTick) {
			return;
		}
		// The next check is scheduled before this one runs, so a failed check waits 20 ticks
		// before trying again.
		hideoutReadyNextCheckTick = tick + HIDEOUT_READY_CHECK_INTERVAL_TICKS;
		hideoutReady = prepareHideoutForReturn(server, 0, false);
	}

	static void clear() {
		INTERNAL_TELEPORT_GRACE.clear();
		FALL_PROTECTION_UNTIL.clear();
		PENDING_HIDEOUT_RETURNS.clear();
		PENDING_DEATH_RETURNS.clear();
		HIDEOUT_READY_SYNCED.clear();
		hideoutReady = false;
		hideoutReadyNextCheckTick = Integer.MIN_VALUE;
	}

	/**
	 * Unlike clear, this keeps pending returns, death stashes and time windows, and resets only
	 * the readiness cache.
	 */
	static void invalidatePreparedHideout() {
		hideoutReady = false;
		hideoutReadyNextCheckTick = Integer.MIN_VALUE;
		HIDEOUT_READY_SYNCED.clear();
	}

	static void clearPlayerState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		PENDING_HIDEOUT_RETURNS.remove(player.m_20148_());
		PENDING_DEATH_RETURNS.remove(player.m_20148_());
		HIDEOUT_READY_SYNCED.remove(player.m_20148_());
	}

	static void clearPendingReturn(ServerPlayer player) {
		if (player != null) {
			PENDING_HIDEOUT_RETURNS.remove(player.m_20148_());
		}
	}

	static void clearReadySync(ServerPlayer player) {
		if (player != null) {
			HIDEOUT_READY_SYNCED.remove(player.m_20148_());
		}
	}

	/**
	 * A second stash for the same player replaces the first; a null list is ignored.
	 */
	static void stashDeathReturn(ServerPlayer player, List<ItemStack> retained) {
		if (player != null && retained != null) {
			PENDING_DEATH_RETURNS.put(player.m_20148_(), retained);
		}
	}

	/**
	 * Removes the list as it reads it, so stashed items come back at most once; returns null if
	 * nothing is stashed.
	 */
	static List<ItemStack> takeDeathReturn(ServerPlayer player) {
		return player == null ? null : PENDING_DEATH_RETURNS.remove(player.m_20148_());
	}

	static void enforceEntityVoidReturn(ServerLevel hideout) {
		if (hideout == null) {
			return;
		}
		BlockPos spawn = ExtractionDimensions.hideoutRespawnPos();
		for (Entity entity : hideout.m_8583_()) {
			// Only entities below Y 0 are handled, and only those for which m_20201_ returns the
			// entity itself.
			if (entity.m_20186_() >= HIDEOUT_VOID_RETURN_Y || entity.m_20201_() != entity) {
				continue;
			}
			// Players go through returnToHideout, which may defer the move; other entities are
			// placed at the centre of the respawn block with zero velocity.
			if (entity instanceof ServerPlayer player) {
				returnToHideout(player);
				continue;
			}
			entity.m_6021_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D);
			entity.m_20334_(0.0D, 0.0D, 0.0D);
			entity.m_183634_();
		}
	}

	static void enforcePlayerRules(ServerPlayer player, int serverTick) {
		if (!LootRunMod.levelIsHideout(player)) {
			return;
		}
		if (player.m_20186_() < HIDEOUT_VOID_RETURN_Y) {
			returnToHideout(player);
			return;
		}
		// Every 20 server ticks, food level and saturation are raised to 20 if they sit below it.
		// A player under the void line is returned and skips this step.
		if (serverTick % 20 == 0) {
			if (player.m_36324_().m_38702_() < 20) {
				player.m_36324_().m_38705_(20);
			}
			if (player.m_36324_().m_38722_() < 20.0F) {
				player.m_36324_().m_38717_(20.0F);
			}
		}
	}

	/**
	 * Runs on every call: pins the time at 6000 and, if it is raining or thundering, calls m_8606_
	 * to end it.
	 */
	static void enforceTimeAndWeather(ServerLevel hideout) {
		if (hideout.m_46468_() != 6000L) {
			hideout.m_8615_(6000L);
		}
		if (hideout.m_46471_() || hideout.m_46470_()) {
			hideout.m_8606_(6000, 0, false, false);
		}
	}

	static void queueHideoutReturn(ServerPlayer player) {
		setHideoutRespawn(player);
		// putIfAbsent keeps the first deadline, so a repeated call while a return is pending sends
		// nothing. For example, at player tick 100 the return becomes ready at 105. The progress
		// shown is 80 once hideoutReady is set; otherwise it is scaled between 15 and 65 by how
		// many core chunks are loaded.
		if (PENDING_HIDEOUT_RETURNS.putIfAbsent(player.m_20148_(), player.f_19797_ + HIDEOUT_RETURN_DELAY_TICKS) == null) {
			HIDEOUT_READY_SYNCED.remove(player.m_20148_());
			ChunkLoadProgress progress = hideoutChunkProgress(player.m_20194_(), true);
			LootRunNetwork.syncRaidPreparation(
				player,
				true,
				hideoutReady ? 80 : LootRunMod.loadingProgressBetween(15, 65, progress),
				Text.key("stage.loading_hideout"),
				"hideout",
				Text.key("stage.detail.hideout_chunks"),
				progress.loaded(),
				progress.total()
			);
		}
	}

	static boolean isHideoutReturnReady(ServerPlayer player) {
		Integer readyAt = PENDING_HIDEOUT_RETURNS.get(player.m_20148_());
		// Returns false when no return is queued.
		return readyAt != null && player.f_19797_ >= readyAt;
	}

	static void ensureHideoutReturn(ServerPlayer player) {
		if (LootRunMod.levelIsHideout(player)) {
			RaidGameModeService.restore(player);
			LootRunModCompat.clearPlayerReviveDownedState(player);
			clearFailureReturnState(player);
			PENDING_HIDEOUT_RETURNS.remove(player.m_20148_());
			// Set.add returns false for a player who is already in the set, so the ready packet is
			// sent only once.
			if (HIDEOUT_READY_SYNCED.add(player.m_20148_())) {
				LootRunNetwork.syncRaidPreparation(player, false, 100, Text.key("stage.ready"), "hideout");
			}
			return;
		}
		queueHideoutReturn(player);
	}

	/**
	 * The dead check comes after the downed state is cleared; a dead player gets false with
	 * nothing rescheduled. When chunk preparation or the teleport fails, the return is pushed
	 * back. Setting the respawn point first means a death on the way also lands in the hideout.
	 */
	static boolean returnToHideout(ServerPlayer player) {
		LootRunModCompat.clearPlayerReviveDownedState(player);
		if (player.m_21224_()) {
			return false;
		}
		setHideoutRespawn(player);
		if (!prepareHideoutForReturn(player)) {
			rescheduleHideoutReturn(player);
			return false;
		}
		if (!teleportInternal(player, ExtractionDimensions.HIDEOUT)) {
			rescheduleHideoutReturn(player);
			return false;
		}
		RaidGameModeService.restore(player);
		LootRunModCompat.clearPlayerReviveDownedState(player);
		clearFailureReturnState(player);
		stopActiveFlight(player);
		PENDING_HIDEOUT_RETURNS.remove(player.m_20148_());
		HIDEOUT_READY_SYNCED.add(player.m_20148_());
		LootRunNetwork.syncRaidPreparation(player, false, 100, Text.key("stage.ready"), "hideout");
		return true;
	}

	private static void stopActiveFlight(ServerPlayer player) {
		if (player != null && player.m_150110_().f_35935_) {
			player.m_150110_().f_35935_ = false;
			player.m_6885_();
		}
	}

	private static void clearFailureReturnState(ServerPlayer player) {
		RaidSessionService.clearPlayerLocks(player);
		LootRunServerEvents.clearRaidFailureReturnState(player);
	}

	static void setHideoutRespawn(ServerPlayer player) {
		player.m_9158_(ExtractionDimensions.HIDEOUT, ExtractionDimensions.hideoutRespawnPos(), player.m_146908_(), true, false);
	}

	/**
	 * Passes the player's m_19879_() as the ticket id and force-loads the core radius.
	 */
	static boolean prepareHideoutForReturn(ServerPlayer player) {
		return player != null
			&& player.m_20194_() != null
			&& prepareHideoutForReturn(player.m_20194_(), player.m_19879_(), true);
	}

	static boolean prepareHideoutForReturn(MinecraftServer server) {
		return prepareHideoutForReturn(server, 0, false);
	}

	/**
	 * The grace window opens before the teleport so code that checks isInternalTeleportAllowed
	 * sees it. Experience is put back only when the teleport succeeds.
	 */
	static boolean teleportInternal(ServerPlayer player, ResourceKey<Level> destination) {
		ExperienceSnapshot experience = snapshotExperience(player);
		allowInternalTeleport(player);
		boolean teleported = ExtractionDimensions.teleport(player, destination);
		if (teleported) {
			restoreExperience(player, experience);
		}
		return teleported;
	}

	/**
	 * Returns false, with no grace window, only when level or pos is null; otherwise it returns
	 * true and targets the block centre.
	 */
	static boolean teleportInternal(ServerPlayer player, ServerLevel level, BlockPos pos) {
		if (level == null || pos == null) {
			return false;
		}
		ExperienceSnapshot experience = snapshotExperience(player);
		allowInternalTeleport(player);
		player.m_8999_(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_146908_(), player.m_146909_());
		restoreExperience(player, experience);
		return true;
	}

	private static ExperienceSnapshot snapshotExperience(ServerPlayer player) {
		return new ExperienceSnapshot(player.f_36080_, player.f_36079_, player.f_36078_);
	}

	private static void restoreExperience(ServerPlayer player, ExperienceSnapshot snapshot) {
		if (player == null || snapshot == null) {
			return;
		}
		player.f_36080_ = snapshot.progress();
		player.f_36079_ = snapshot.total();
		player.f_36078_ = snapshot.level();
		// The packet makes the client show the restored values.
		player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(snapshot.progress(), snapshot.total(), snapshot.level()));
	}

	static boolean isInternalTeleportAllowed(ServerPlayer player) {
		Integer expiresAt = INTERNAL_TELEPORT_GRACE.get(player.m_20148_());
		if (expiresAt == null) {
			return false;
		}
		// For example, a grace window granted at tick 200 is valid through tick 205. An expired
		// entry is removed here, when it is next read.
		if (player.f_19797_ <= expiresAt) {
			return true;
		}
		INTERNAL_TELEPORT_GRACE.remove(player.m_20148_());
		return false;
	}

	static boolean consumeInternalTeleport(ServerPlayer player) {
		// Returns true for any entry that is present, even one that has expired.
		return INTERNAL_TELEPORT_GRACE.remove(player.m_20148_()) != null;
	}

	static void grantFallProtection(ServerPlayer player, int ticks) {
		// Overwrites any earlier window. At tick 50 with ticks 40, the player is protected through
		// tick 90.
		FALL_PROTECTION_UNTIL.put(player.m_20148_(), player.f_19797_ + ticks);
		player.m_183634_();
	}

	static boolean isFallProtected(ServerPlayer player) {
		Integer expiresAt = FALL_PROTECTION_UNTIL.get(player.m_20148_());
		if (expiresAt == null) {
			return false;
		}
		if (player.f_19797_ <= expiresAt) {
			return true;
		}
		FALL_PROTECTION_UNTIL.remove(player.m_20148_());
		return false;
	}

	/**
	 * Marks the inventory changed, broadcasts the open menu, then sends a full content packet for
	 * the player's inventory menu with its state id, items and carried stack.
	 */
	static void syncPlayerInventory(ServerPlayer player) {
		player.m_150109_().m_6596_();
		player.f_36096_.m_38946_();
		player.f_8906_.m_9829_(new ClientboundContainerSetContentPacket(
			player.f_36095_.f_38840_,
			player.f_36095_.m_182424_(),
			player.f_36095_.m_38927_(),
			player.f_36095_.m_142621_()
		));
	}

	private record ExperienceSnapshot(float progress, int total, int level) {
	}

	private static void rescheduleHideoutReturn(ServerPlayer player) {
		// The deadline always moves 5 ticks ahead, but progress is sent only on player ticks
		// divisible by 20, which limits the rate of packets.
		PENDING_HIDEOUT_RETURNS.put(player.m_20148_(), player.f_19797_ + HIDEOUT_RETURN_DELAY_TICKS);
		if (player.f_19797_ % 20 == 0) {
			ChunkLoadProgress progress = hideoutChunkProgress(player.m_20194_(), true);
			LootRunNetwork.syncRaidPreparation(
				player,
				true,
				hideoutReady ? 80 : LootRunMod.loadingProgressBetween(15, 65, progress),
				Text.key("stage.loading_hideout"),
				"hideout",
				Text.key("stage.detail.hideout_chunks"),
				progress.loaded(),
				progress.total()
			);
		}
	}

	/**
	 * Checks every chunk column in a square of side 2*radius+1 blocks around the respawn point;
	 * the Y offsets do not change which columns are used. With the respawn at x=0, the core radius
	 * spans chunks -1..0 (4 chunks in all) and the full radius spans -3..2 (36 chunks). When
	 * forceLoad is set, each chunk gets a ticket before it is checked. The loop returns false at
	 * the first unloaded chunk, so later chunks get no ticket on that call.
	 */
	private static boolean prepareHideoutForReturn(MinecraftServer server, int ticketId, boolean forceLoad) {
		if (server == null) {
			return false;
		}
		ServerLevel hideout = server.m_129880_(ExtractionDimensions.HIDEOUT);
		if (hideout == null) {
			return false;
		}
		int radius = forceLoad ? HIDEOUT_CORE_LOAD_RADIUS : HIDEOUT_FULL_LOAD_RADIUS;
		BlockPos min = ExtractionDimensions.hideoutRespawnPos().m_7918_(-radius, -1, -radius);
		BlockPos max = ExtractionDimensions.hideoutRespawnPos().m_7918_(radius, 2, radius);
		ChunkPos minChunk = new ChunkPos(min);
		ChunkPos maxChunk = new ChunkPos(max);
		for (int chunkX = minChunk.f_45578_; chunkX <= maxChunk.f_45578_; chunkX++) {
			for (int chunkZ = minChunk.f_45579_; chunkZ <= maxChunk.f_45579_; chunkZ++) {
				ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
				if (forceLoad) {
					hideout.m_7726_().m_8387_(TicketType.f_9448_, chunk, 1, ticketId);
				}
				if (!hideout.m_7726_().m_5563_(chunkX, chunkZ)) {
					return false;
				}
			}
		}
		// This method never sets hideoutReady itself, so a successful player-path call runs
		// ensureHideout again until ensureReady sets the flag.
		if (!hideoutReady) {
			ExtractionDimensions.ensureHideout(hideout);
		}
		return true;
	}

	private static ChunkLoadProgress hideoutChunkProgress(MinecraftServer server) {
		return hideoutChunkProgress(server, false);
	}

	/**
	 * Counts the same square of chunks as prepareHideoutForReturn without adding tickets; a null
	 * server or a missing level yields (0, 0).
	 */
	private static ChunkLoadProgress hideoutChunkProgress(MinecraftServer server, boolean coreOnly) {
		if (server == null) {
			return new ChunkLoadProgress(0, 0);
		}
		ServerLevel hideout = server.m_129880_(ExtractionDimensions.HIDEOUT);
		if (hideout == null) {
			return new ChunkLoadProgress(0, 0);
		}
		int loaded = 0;
		int total = 0;
		int radius = coreOnly ? HIDEOUT_CORE_LOAD_RADIUS : HIDEOUT_FULL_LOAD_RADIUS;
		BlockPos min = ExtractionDimensions.hideoutRespawnPos().m_7918_(-radius, -1, -radius);
		BlockPos max = ExtractionDimensions.hideoutRespawnPos().m_7918_(radius, 2, radius);
		ChunkPos minChunk = new ChunkPos(min);
		ChunkPos maxChunk = new ChunkPos(max);
		for (int chunkX = minChunk.f_45578_; chunkX <= maxChunk.f_45578_; chunkX++) {
			for (int chunkZ = minChunk.f_45579_; chunkZ <= maxChunk.f_45579_; chunkZ++) {
				total++;
				if (hideout.m_7726_().m_5563_(chunkX, chunkZ)) {
					loaded++;
				}
			}
		}
		return new ChunkLoadProgress(loaded, total);
	}

	private static void allowInternalTeleport(ServerPlayer player) {
		// Grants a 5-tick window, inclusive of the deadline.
		INTERNAL_TELEPORT_GRACE.put(player.m_20148_(), player.f_19797_ + 5);
	}
}
