// Plain stand-in for the host's (Minecraft's) LootDataType: a kind of loot data (tables) and its folder under data/<namespace>/.
package net.minecraft.world.level.storage.loot;

public class LootDataType<T> {
    /** TABLE: loot tables, read from data/<namespace>/loot_tables/. */
    public static final LootDataType<LootTable> f_278413_ = new LootDataType<>("loot_tables");

    private final String directory;

    private LootDataType(String directory) {
        this.directory = directory;
    }

    /** directory. */
    public String m_278857_() {
        return directory;
    }
}
