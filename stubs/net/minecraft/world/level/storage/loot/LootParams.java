// Plain stand-in for the host's (Minecraft's) LootParams: the level and parameter values of one loot roll.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.params = Map.copyOf(params);
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new LinkedHashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** withParameter. */
        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** create: checks the values against the set (missing required or not allowed parameters throw). */
        public LootParams m_287235_(LootContextParamSet set) {
            for (LootContextParam<?> param : params.keySet()) {
                if (!set.m_81398_().contains(param)) {
                    // Only the first offending parameter is named here, and at 615, whereas
                    // Minecraft's message lists the whole set; the order of the two checks is the
                    // same.
                    throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + param.m_81284_());
                }
            }
            for (LootContextParam<?> param : set.m_81394_()) {
                if (!params.containsKey(param)) {
                    throw new IllegalArgumentException("Missing required parameters: " + param.m_81284_());
                }
            }
            return new LootParams(level, params);
        }
    }
}
