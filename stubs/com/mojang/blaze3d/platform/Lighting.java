// Plain stand-in for the host's (Minecraft's) Lighting: switches the light setup for item and block drawing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private static boolean flatItems;

    private Lighting() {
    }

    /** setupForFlatItems. */
    public static void m_84930_() {
        flatItems = true;
    }

    /** setupFor3DItems. */
    public static void m_84931_() {
        flatItems = false;
    }

    /** Host side: whether flat item lighting is on. */
    public static boolean flatItems() {
        return flatItems;
    }
}
