/*
 * Checks the pure raid arithmetic without running a world. RaidProfile.forDifficulty clamps its
 * level and returns a profile whose flags switch on at particular levels. ExtractionMapMath
 * derives map size, usable radius, extraction distances and ring radius from a clamped scale.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RaidRulesTest {
    @Test
    void difficultyIsClampedAndPicksItsProfile() {
        // Out-of-range levels clamp to the ends: 9 becomes 4 and -1 becomes 0.
        assertEquals(4, RaidProfile.forDifficulty(9).difficulty());
        assertEquals(0, RaidProfile.forDifficulty(-1).difficulty());
        assertEquals(184, RaidProfile.forDifficulty(1).extractionPreferredDistance());
    }

    @Test
    void onlyHighLevelsHaveBonusSpawnsAndLevelFourRaisesFollowRange() {
        // Bonus spawns start at level 3, follow range is raised only at 4, and ignoring sunlight
        // starts at level 2.
        assertFalse(RaidProfile.forDifficulty(2).hasBonusSpawnPool());
        assertTrue(RaidProfile.forDifficulty(3).hasBonusSpawnPool());
        assertFalse(RaidProfile.forDifficulty(3).enhancesFollowRange());
        assertTrue(RaidProfile.forDifficulty(4).enhancesFollowRange());
        assertFalse(RaidProfile.forDifficulty(1).monstersIgnoreSunlight());
        assertTrue(RaidProfile.forDifficulty(2).monstersIgnoreSunlight());
    }

    @Test
    void actionMapSizesFollowTheClampedScale() {
        // Scales 9 and -3 clamp like difficulty, giving the largest size 2048 and the smallest
        // 128.
        assertEquals(2048, ExtractionMapMath.actionMapSize(9));
        assertEquals(128, ExtractionMapMath.actionMapSize(-3));
        assertEquals(832, ExtractionMapMath.actionMapUsableRadius(4));
        assertEquals(48, ExtractionMapMath.actionMapUsableRadius(0));
        assertEquals(560, ExtractionMapMath.minExtractionPointDistance(4));
        assertEquals(320, ExtractionMapMath.minExtractionDistanceFromPlayer(4));
        assertEquals(665, ExtractionMapMath.extractionRingRadius(4));
        assertEquals(40, ExtractionMapMath.extractionRingRadius(0));
    }

    @Test
    void insideActionMapTestsEachAxisAgainstTheMargin() {
        // With scale 0 the map is 128 wide, so the half width of 64 minus a margin of 16 leaves 48
        // on each side of 100. That is why 148 and 52 pass while 149 fails on the first axis.
        assertTrue(ExtractionMapMath.insideActionMap(0, 100, 100, 148, 52, 16));
        assertFalse(ExtractionMapMath.insideActionMap(0, 100, 100, 149, 100, 16));
    }
}
