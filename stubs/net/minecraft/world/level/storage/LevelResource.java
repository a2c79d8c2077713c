// Plain stand-in for the host's (Minecraft's) LevelResource: a named place in the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** getId. */
    public String m_78187_() {
        return id;
    }
}
