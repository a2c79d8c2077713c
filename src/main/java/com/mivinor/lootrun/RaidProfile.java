/*
 * Immutable set of per-difficulty raid tuning values that callers read through getters and a few
 * derived flags. Instances come only from forDifficulty, which clamps the requested level and then
 * picks one of five fixed rows of constructor arguments. Fields ending in Permille are in
 * thousandths, so 1000 is the neutral value that enhancesFollowRange compares against. The
 * constructor raises every max distance to at least its min, so readers can treat each min/max
 * pair as a valid range.
 */
package com.mivinor.lootrun;

final class RaidProfile {
	private final int difficulty;
	private final int rewardMultiplierPermille;
	private final int daylightMonsterSpawnPermille;
	private final int followRangeMultiplierPermille;
	private final int zoneRadius;
	private final int taskMinDistance;
	private final int taskMaxDistance;
	private final int extractionMinDistance;
	private final int extractionMaxDistance;
	private final int extractionMinSpacing;
	private final int extractionMinDistanceFromSpawn;
	private final int bonusSpawnIntervalTicks;
	private final int bonusSpawnMinDistance;
	private final int bonusSpawnMaxDistance;
	private final int bonusSpawnCap;
	private final int hardBonusSpawnChancePermille;

	private RaidProfile(int difficulty, int rewardMultiplierPermille, int daylightMonsterSpawnPermille,
			int followRangeMultiplierPermille, int zoneRadius, int taskMinDistance, int taskMaxDistance,
			int extractionMinDistance, int extractionMaxDistance, int extractionMinSpacing,
			int extractionMinDistanceFromSpawn, int bonusSpawnIntervalTicks, int bonusSpawnMinDistance,
			int bonusSpawnMaxDistance, int bonusSpawnCap, int hardBonusSpawnChancePermille) {
		this.difficulty = difficulty;
		this.rewardMultiplierPermille = rewardMultiplierPermille;
		this.daylightMonsterSpawnPermille = daylightMonsterSpawnPermille;
		this.followRangeMultiplierPermille = followRangeMultiplierPermille;
		this.zoneRadius = zoneRadius;
		this.taskMinDistance = taskMinDistance;
		// Raising max to min keeps the pair a usable range: a row with min 80 and max 60 would
		// store 80 for both.
		this.taskMaxDistance = Math.max(taskMinDistance, taskMaxDistance);
		this.extractionMinDistance = extractionMinDistance;
		this.extractionMaxDistance = Math.max(extractionMinDistance, extractionMaxDistance);
		this.extractionMinSpacing = extractionMinSpacing;
		this.extractionMinDistanceFromSpawn = extractionMinDistanceFromSpawn;
		this.bonusSpawnIntervalTicks = bonusSpawnIntervalTicks;
		this.bonusSpawnMinDistance = bonusSpawnMinDistance;
		this.bonusSpawnMaxDistance = Math.max(bonusSpawnMinDistance, bonusSpawnMaxDistance);
		this.bonusSpawnCap = bonusSpawnCap;
		this.hardBonusSpawnChancePermille = hardBonusSpawnChancePermille;
	}

	static RaidProfile forDifficulty(int difficulty) {
		int level = RaidDifficultyMath.clamp(difficulty);
		return switch (level) {
			// Arguments follow the constructor's parameter order. Levels 0 to 2 pass zero for all
			// bonus-spawn fields, so hasBonusSpawnPool is false for them.
			case 1 -> new RaidProfile(1, 1250, 0, 1000, 224, 80, 160, 160, 208, 96, 120, 0, 0, 0, 0, 0);
			case 2 -> new RaidProfile(2, 1500, 450, 1000, 320, 112, 220, 220, 280, 120, 160, 0, 0, 0, 0, 0);
			// Level 3 is the first row with a bonus pool (700-tick interval, 18 to 34 blocks, cap
			// 10), but its hard-spawn chance stays 0 until level 4.
			case 3 -> new RaidProfile(3, 2000, 650, 1000, 432, 144, 300, 300, 368, 144, 220, 700, 18, 34, 10, 0);
			case 4 -> new RaidProfile(4, 3000, 850, 1200, 544, 176, 380, 380, 452, 168, 260, 500, 20, 38, 14, 250);
			// After clamping only level 0 reaches the default profile, which reports difficulty 0.
			default -> new RaidProfile(0, 1000, 0, 1000, 160, 56, 120, 120, 156, 72, 96, 0, 0, 0, 0, 0);
		};
	}

	int difficulty() {
		return difficulty;
	}

	int rewardMultiplierPermille() {
		return rewardMultiplierPermille;
	}

	int daylightMonsterSpawnPermille() {
		return daylightMonsterSpawnPermille;
	}

	int followRangeMultiplierPermille() {
		return followRangeMultiplierPermille;
	}

	int zoneRadius() {
		return zoneRadius;
	}

	/**
	 * In the table this is true for levels 2 to 4 (450, 650, 850) and false for levels 0 and 1.
	 */
	boolean allowsDaylightMonsters() {
		return daylightMonsterSpawnPermille > 0;
	}

	/**
	 * This is keyed on the difficulty number, not on the daylight permille, yet it covers the same
	 * levels as allowsDaylightMonsters in the current table.
	 */
	boolean monstersIgnoreSunlight() {
		return difficulty >= 2;
	}

	/**
	 * Only level 4 (1200) passes this check; every other row uses exactly 1000.
	 */
	boolean enhancesFollowRange() {
		return followRangeMultiplierPermille > 1000;
	}

	int taskMinDistance() {
		return taskMinDistance;
	}

	int taskMaxDistance() {
		return taskMaxDistance;
	}

	int extractionMinDistance() {
		return extractionMinDistance;
	}

	int extractionMaxDistance() {
		return extractionMaxDistance;
	}

	/**
	 * Integer midpoint, rounded down: level 1 gives (160 + 208) / 2 = 184, and level 4 gives (380
	 * + 452) / 2 = 416.
	 */
	int extractionPreferredDistance() {
		return (extractionMinDistance + extractionMaxDistance) / 2;
	}

	int extractionMinSpacing() {
		return extractionMinSpacing;
	}

	int extractionMinDistanceFromSpawn() {
		return extractionMinDistanceFromSpawn;
	}

	int bonusSpawnIntervalTicks() {
		return bonusSpawnIntervalTicks;
	}

	int bonusSpawnMinDistance() {
		return bonusSpawnMinDistance;
	}

	int bonusSpawnMaxDistance() {
		return bonusSpawnMaxDistance;
	}

	int bonusSpawnCap() {
		return bonusSpawnCap;
	}

	/**
	 * This is keyed on the interval alone, so it is true only for levels 3 and 4.
	 */
	boolean hasBonusSpawnPool() {
		return bonusSpawnIntervalTicks > 0;
	}

	int hardBonusSpawnChancePermille() {
		return hardBonusSpawnChancePermille;
	}
}
