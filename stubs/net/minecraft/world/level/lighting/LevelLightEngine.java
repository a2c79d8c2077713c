// Plain stand-in for the host's (Minecraft's) LevelLightEngine: light updates (the stand-in keeps no light, so checks do nothing).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    /** checkBlock: re-lights one position (no light is modelled). */
    public void m_7174_(BlockPos pos) {
    }
}
