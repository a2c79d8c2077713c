/*
 * Holds the difficulty range 0 to 4, with a default of 4; clamp pins values into it, so 7 gives 4
 * and -2 gives 0.
 */
package com.mivinor.lootrun;

final class RaidDifficultyMath {
    static final int DEFAULT_DIFFICULTY = 4;
    static final int MIN_DIFFICULTY = 0;
    static final int MAX_DIFFICULTY = 4;

    private RaidDifficultyMath() {
    }

    static int clamp(int difficulty) {
        return Math.max(MIN_DIFFICULTY, Math.min(MAX_DIFFICULTY, difficulty));
    }
}
