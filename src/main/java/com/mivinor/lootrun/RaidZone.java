/*
 * Describes a square raid area around a block position, with a spawn point and a difficulty
 * profile that sets the radius.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;

record RaidZone(BlockPos center, BlockPos spawn, RaidProfile profile) {
    /**
     * Null parts fall back to BlockPos.f_121853_, to the already normalized center, and to the
     * difficulty-0 profile.
     */
    RaidZone {
        center = center == null ? BlockPos.f_121853_ : center.m_7949_();
        spawn = spawn == null ? center : spawn.m_7949_();
        profile = profile == null ? RaidProfile.forDifficulty(0) : profile;
    }

    int centerX() {
        return center.m_123341_();
    }

    int centerZ() {
        return center.m_123343_();
    }

    int radius() {
        return profile.zoneRadius();
    }

    int difficulty() {
        return profile.difficulty();
    }

    /**
     * Inclusive square test: with centerX 10 and radius 5, x 15 is inside and 15.5 is not.
     */
    boolean contains(double x, double z) {
        return Math.abs(x - centerX()) <= radius() && Math.abs(z - centerZ()) <= radius();
    }

    boolean contains(BlockPos pos) {
        return pos != null && contains(pos.m_123341_(), pos.m_123343_());
    }
}
