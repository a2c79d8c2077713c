// Plain stand-in for the host's (Forge's) ModList: the loaded mods (Minecraft, Forge, JEI and this mod only).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Only these four mods are listed, so isLoaded is false for any other id; Forge fills its ModList
 * from the mod files it finds.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> containers = new ArrayList<>();

    private ModList() {
        containers.add(new ModContainer(new Info("minecraft", "Minecraft", "1.20.1")));
        containers.add(new ModContainer(new Info("forge", "Forge", "47.2.0")));
        containers.add(new ModContainer(new Info("jei", "Just Enough Items", "15.2.0")));
        containers.add(new ModContainer(new Info("lootrun", "LootRun", "1.0.0")));
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** True only for the mods present here; every other mod id is absent. */
    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public List<IModInfo> getMods() {
        List<IModInfo> mods = new ArrayList<>();
        for (ModContainer container : containers) {
            mods.add(container.getModInfo());
        }
        return mods;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        for (ModContainer container : containers) {
            if (container.getModId().equals(modId)) {
                return Optional.of(container);
            }
        }
        return Optional.empty();
    }

    private record Info(String getModId, String getDisplayName, String getVersion) implements IModInfo {
    }
}
