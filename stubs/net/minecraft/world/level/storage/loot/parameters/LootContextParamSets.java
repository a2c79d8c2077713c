// Plain stand-in for the host's (Minecraft's) LootContextParamSets: the vanilla parameter sets.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    /** CHEST: origin required, the opening entity optional. */
    public static final LootContextParamSet f_81411_ = new LootContextParamSet.Builder()
            .m_81406_(LootContextParams.f_81460_)
            .m_81408_(LootContextParams.f_81455_)
            .m_81405_();
}
