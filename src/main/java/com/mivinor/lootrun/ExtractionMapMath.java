/*
 * Derives action-map sizes and extraction distances from a map scale, each value bounded by fixed
 * floors and caps. At scale 4 the map is 2048 blocks wide with a 192 margin and usable radius 832;
 * at scale 0 it is 128 wide with margin 16 and usable radius 48.
 */
package com.mivinor.lootrun;

final class ExtractionMapMath {
    static final int DEFAULT_ACTION_MAP_SCALE = 4;
    static final int MIN_ACTION_MAP_SCALE = 0;
    static final int MAX_ACTION_MAP_SCALE = 4;

    private static final int DEFAULT_ACTION_MAP_MARGIN = 192;
    private static final int DEFAULT_MIN_EXTRACTION_POINT_DISTANCE = 560;
    private static final int DEFAULT_MIN_EXTRACTION_DISTANCE_FROM_PLAYER = 320;

    private ExtractionMapMath() {
    }

    /**
     * Out-of-range scales are pinned: -2 becomes 0 and 9 becomes 4.
     */
    static int clampMapScale(int mapScale) {
        return Math.max(MIN_ACTION_MAP_SCALE, Math.min(MAX_ACTION_MAP_SCALE, mapScale));
    }

    static int actionMapSize(int mapScale) {
        return 128 << clampMapScale(mapScale);
    }

    static int actionMapHalf(int mapScale) {
        return actionMapSize(mapScale) / 2;
    }

    static int actionMapMargin(int mapScale) {
        return Math.min(DEFAULT_ACTION_MAP_MARGIN, Math.max(8, actionMapHalf(mapScale) / 4));
    }

    static int actionMapUsableRadius(int mapScale) {
        return Math.max(16, actionMapHalf(mapScale) - actionMapMargin(mapScale));
    }

    /**
     * Inclusive square test using the caller's margin rather than actionMapMargin: at scale 0,
     * margin 16 and centre 0, x = 48 is inside and 49 is not.
     */
    static boolean insideActionMap(int mapScale, int centerX, int centerZ, int x, int z, int margin) {
        int usable = actionMapHalf(mapScale) - margin;
        return Math.abs(x - centerX) <= usable && Math.abs(z - centerZ) <= usable;
    }

    /**
     * Scale 4: 832 * 7 / 10 = 582, capped to 560; scale 0: 48 * 7 / 10 = 33.
     */
    static int minExtractionPointDistance(int mapScale) {
        return Math.min(
                DEFAULT_MIN_EXTRACTION_POINT_DISTANCE,
                Math.max(24, actionMapUsableRadius(mapScale) * 7 / 10));
    }

    static int minExtractionDistanceFromPlayer(int mapScale) {
        return Math.min(
                DEFAULT_MIN_EXTRACTION_DISTANCE_FROM_PLAYER,
                Math.max(16, actionMapUsableRadius(mapScale) / 2));
    }

    /**
     * Scale 4: max(336, 665) = 665, below the 824 cap. Scale 0: max(40, 38) = 40, equal to usable
     * - 8.
     */
    static int extractionRingRadius(int mapScale) {
        int usable = actionMapUsableRadius(mapScale);
        int minDistance = minExtractionDistanceFromPlayer(mapScale);
        return Math.max(16, Math.min(usable - 8, Math.max(minDistance + 16, usable * 4 / 5)));
    }
}
