// Plain stand-in for the host's (Minecraft's) PathNavigation: where a mob was told to walk (no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** moveTo: records the destination; returns whether there is one. */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        // Always true; the host fails when no path is found.
        return true;
    }

    /** stop. */
    public void m_26573_() {
        this.target = null;
    }
}
