// Plain stand-in for the host's (Minecraft's) FeatureFlags: the known feature flag sets.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    /** VANILLA_SET. */
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet(Set.of("vanilla"));
    /** DEFAULT_FLAGS. */
    public static final FeatureFlagSet f_244280_ = f_244332_;

    private FeatureFlags() {
    }
}
