/*
 * Bonus-spawn settings held in public mutable fields whose inline values serve as defaults. load
 * takes them from LootRunServerConfig, or uses those defaults when there is no server. normalize
 * replaces null levels, clamps numbers into range and rewrites the id lists into deduplicated
 * canonical strings. settingsForDifficulty returns the level 2 to 4 settings, and every other
 * level is disabled. DifficultySettings turns its ranges into random delays in ticks and random
 * spawn counts.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

final class RaidSpawnConfig {
	public boolean bonusSpawnsEnabled = true;
	/**
	 * These three defaults are repeated in normalize, so the two places must be changed together.
	 */
	public DifficultySettings level2 = DifficultySettings.of(60, 100, 1, 1, 1.0D, 1.0D, 6);
	public DifficultySettings level3 = DifficultySettings.of(35, 75, 1, 2, 1.15D, 1.10D, 8);
	public DifficultySettings level4 = DifficultySettings.of(25, 60, 2, 3, 1.30D, 1.20D, 10);
	public int hardPoolChancePercent = 10;
	public List<String> bonusSpawnWhitelist = new ArrayList<>();
	public List<String> bonusSpawnHardWhitelist = new ArrayList<>();
	public List<String> bonusSpawnBlacklist = new ArrayList<>();

	static RaidSpawnConfig load(MinecraftServer server) {
		return server == null ? new RaidSpawnConfig() : LootRunServerConfig.load(server).asRaidSpawnConfig();
	}

	static void clearCache() {
		LootRunServerConfig.clearCache();
	}

	Set<ResourceLocation> whitelistIds() {
		return parseIds(bonusSpawnWhitelist);
	}

	Set<ResourceLocation> hardWhitelistIds() {
		return parseIds(bonusSpawnHardWhitelist);
	}

	Set<ResourceLocation> blacklistIds() {
		return parseIds(bonusSpawnBlacklist);
	}

	/**
	 * A null level maps to disabled here, whereas normalize restores the default for it instead.
	 */
	DifficultySettings settingsForDifficulty(int difficulty) {
		return switch (RaidDifficultyMath.clamp(difficulty)) {
			case 2 -> level2 == null ? DifficultySettings.disabled() : level2;
			case 3 -> level3 == null ? DifficultySettings.disabled() : level3;
			case 4 -> level4 == null ? DifficultySettings.disabled() : level4;
			default -> DifficultySettings.disabled();
		};
	}

	void normalize() {
		if (level2 == null) level2 = DifficultySettings.of(60, 100, 1, 1, 1.0D, 1.0D, 6);
		if (level3 == null) level3 = DifficultySettings.of(35, 75, 1, 2, 1.15D, 1.10D, 8);
		if (level4 == null) level4 = DifficultySettings.of(25, 60, 2, 3, 1.30D, 1.20D, 10);
		level2.normalize();
		level3.normalize();
		level4.normalize();
		hardPoolChancePercent = Math.max(0, Math.min(100, hardPoolChancePercent));
		bonusSpawnWhitelist = normalizeList(bonusSpawnWhitelist);
		bonusSpawnHardWhitelist = normalizeList(bonusSpawnHardWhitelist);
		bonusSpawnBlacklist = normalizeList(bonusSpawnBlacklist);
	}

	/**
	 * Each entry is trimmed and parsed, and entries that fail to parse are dropped. A
	 * LinkedHashSet removes duplicates while keeping first-seen order, so " minecraft:zombie" and
	 * "minecraft:zombie" collapse into one entry stored in its toString form.
	 */
	private static List<String> normalizeList(List<String> input) {
		LinkedHashSet<String> out = new LinkedHashSet<>();
		if (input != null) {
			for (String value : input) {
				ResourceLocation id = ResourceLocation.m_135820_(value == null ? "" : value.trim());
				if (id != null) {
					out.add(id.toString());
				}
			}
		}
		return new ArrayList<>(out);
	}

	/**
	 * Uses the same trim-and-parse rules as normalizeList but returns ResourceLocation objects, so
	 * it also works on lists that were never normalized.
	 */
	private static Set<ResourceLocation> parseIds(List<String> values) {
		LinkedHashSet<ResourceLocation> out = new LinkedHashSet<>();
		if (values != null) {
			for (String value : values) {
				ResourceLocation id = ResourceLocation.m_135820_(value == null ? "" : value.trim());
				if (id != null) {
					out.add(id);
				}
			}
		}
		return out;
	}

	static final class DifficultySettings {
		public int minSpawnDelaySeconds;
		public int maxSpawnDelaySeconds;
		public int minSpawnCount;
		public int maxSpawnCount;
		public double healthMultiplier;
		public double damageMultiplier;
		public int maxNearbyMonsters;

		static DifficultySettings of(int minSpawnDelaySeconds, int maxSpawnDelaySeconds, int minSpawnCount,
				int maxSpawnCount, double healthMultiplier, double damageMultiplier, int maxNearbyMonsters) {
			DifficultySettings settings = new DifficultySettings();
			settings.minSpawnDelaySeconds = minSpawnDelaySeconds;
			settings.maxSpawnDelaySeconds = maxSpawnDelaySeconds;
			settings.minSpawnCount = minSpawnCount;
			settings.maxSpawnCount = maxSpawnCount;
			settings.healthMultiplier = healthMultiplier;
			settings.damageMultiplier = damageMultiplier;
			settings.maxNearbyMonsters = maxNearbyMonsters;
			return settings;
		}

		static DifficultySettings disabled() {
			return of(0, 0, 0, 0, 1.0D, 1.0D, 0);
		}

		/**
		 * Each min is clamped before its max, so the max is floored at the new min. For example, a
		 * min delay of 700 and a max of 100 become 600 and 600.
		 */
		void normalize() {
			minSpawnDelaySeconds = clamp(minSpawnDelaySeconds, 0, 600);
			maxSpawnDelaySeconds = clamp(maxSpawnDelaySeconds, minSpawnDelaySeconds, 600);
			minSpawnCount = clamp(minSpawnCount, 0, 16);
			maxSpawnCount = clamp(maxSpawnCount, minSpawnCount, 16);
			healthMultiplier = clampDouble(healthMultiplier, 0.10D, 20.0D);
			damageMultiplier = clampDouble(damageMultiplier, 0.10D, 20.0D);
			maxNearbyMonsters = clamp(maxNearbyMonsters, 0, 128);
		}

		/**
		 * Both the maximum delay and the maximum count must be positive; disabled() sets both to
		 * 0.
		 */
		boolean enabled() {
			return maxSpawnDelaySeconds > 0 && maxSpawnCount > 0;
		}

		/**
		 * A disabled setting returns Integer.MAX_VALUE as an effectively never delay. The minimum
		 * is raised to 1 second, and the result is multiplied by 20 ticks per second. For level 2
		 * (60 to 100), a draw of 0 gives 1200 ticks and a draw of 40 gives 2000.
		 */
		int randomDelayTicks(RandomSource random) {
			if (!enabled()) {
				return Integer.MAX_VALUE;
			}
			int min = Math.max(1, minSpawnDelaySeconds);
			int max = Math.max(min, maxSpawnDelaySeconds);
			return (min + random.m_188503_(max - min + 1)) * 20;
		}

		/**
		 * Only the maximum count is checked here, not the delay. For level 4 (2 to 3), the bound
		 * is 2, so the draw adds 0 or 1 to 2.
		 */
		int randomSpawnCount(RandomSource random) {
			if (maxSpawnCount <= 0) {
				return 0;
			}
			int min = Math.max(0, minSpawnCount);
			int max = Math.max(min, maxSpawnCount);
			return min + random.m_188503_(max - min + 1);
		}

		private static int clamp(int value, int min, int max) {
			return Math.max(min, Math.min(max, value));
		}

		private static double clampDouble(double value, double min, double max) {
			return Math.max(min, Math.min(max, value));
		}
	}
}
