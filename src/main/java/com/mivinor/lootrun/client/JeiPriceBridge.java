/*
 * Guards each call into the JEI plugin with a loaded-mod check and a LinkageError catch, so
 * callers get neutral results when JEI is absent or will not link: no rescan, no active scan, 100
 * percent progress and zero remaining.
 */
package com.mivinor.lootrun.client;

import net.minecraftforge.fml.ModList;

final class JeiPriceBridge {
    private JeiPriceBridge() {
    }

    static boolean available() {
        return ModList.get().isLoaded("jei");
    }

    static void requestRescan() {
        if (!available()) {
            return;
        }
        // LinkageError covers the plugin class failing to load or resolve even while the mod list
        // reports JEI as loaded.
        try {
            LootRunJeiPlugin.requestRescan();
        } catch (LinkageError ignored) {
        }
    }

    static boolean scanActive() {
        if (!available()) {
            return false;
        }
        try {
            return LootRunJeiPlugin.scanActive();
        } catch (LinkageError ignored) {
            return false;
        }
    }

    static int scanProgressPercent() {
        if (!available()) {
            return 100;
        }
        try {
            return LootRunJeiPlugin.scanProgressPercent();
        } catch (LinkageError ignored) {
            return 100;
        }
    }

    static int scanRemaining() {
        if (!available()) {
            return 0;
        }
        try {
            return LootRunJeiPlugin.scanRemaining();
        } catch (LinkageError ignored) {
            return 0;
        }
    }
}
