// Plain stand-in for the host's (Minecraft's) MenuType: a kind of menu and how to create it.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public class MenuType<T extends AbstractContainerMenu> {
    /** GENERIC_9x3: a chest's three rows (the client side gets an empty container of 27 slots). */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>(
            (containerId, inventory) -> new ChestMenu(MenuType.f_39959_, containerId, inventory, new SimpleContainer(27), 3),
            FeatureFlags.f_244332_);

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    /** create: builds a new menu of this type (the client side does this on open). */
    public T m_39985_(int containerId, Inventory inventory) {
        return constructor.m_39994_(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        /** create. */
        T m_39994_(int containerId, Inventory inventory);
    }
}
