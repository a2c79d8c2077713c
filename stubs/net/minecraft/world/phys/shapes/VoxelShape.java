// Plain stand-in for the host's (Minecraft's) VoxelShape: a block's shape as a list of boxes (empty for no shape).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** isEmpty. */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }
}
