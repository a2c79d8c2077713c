// Plain stand-in for the host's (Minecraft's) StructurePlaceSettings: how a structure template is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
    private boolean ignoreEntities;

    /** setIgnoreEntities (the stand-in's templates hold no entities, so there are none to place either way). */
    public StructurePlaceSettings m_74392_(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }
}
