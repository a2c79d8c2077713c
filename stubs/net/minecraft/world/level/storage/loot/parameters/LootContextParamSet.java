// Plain stand-in for the host's (Minecraft's) LootContextParamSet: which loot parameters a roll needs and which it may have.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.LinkedHashSet;
import java.util.Set;

public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;
    private final Set<LootContextParam<?>> all;

    private LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
        this.required = Set.copyOf(required);
        Set<LootContextParam<?>> all = new LinkedHashSet<>(required);
        all.addAll(optional);
        this.all = Set.copyOf(all);
    }

    /** getRequired. */
    public Set<LootContextParam<?>> m_81394_() {
        return required;
    }

    /** getAllowed. */
    public Set<LootContextParam<?>> m_81398_() {
        return all;
    }

    public static class Builder {
        private final Set<LootContextParam<?>> required = new LinkedHashSet<>();
        private final Set<LootContextParam<?>> optional = new LinkedHashSet<>();

        /** required. */
        public Builder m_81406_(LootContextParam<?> param) {
            if (optional.contains(param)) {
                throw new IllegalArgumentException("Parameter " + param.m_81284_() + " is already optional");
            }
            required.add(param);
            return this;
        }

        /** optional. */
        public Builder m_81408_(LootContextParam<?> param) {
            if (required.contains(param)) {
                throw new IllegalArgumentException("Parameter " + param.m_81284_() + " is already required");
            }
            optional.add(param);
            return this;
        }

        /** build. */
        public LootContextParamSet m_81405_() {
            return new LootContextParamSet(required, optional);
        }
    }
}
