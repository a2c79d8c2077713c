// Plain stand-in for the host's (Minecraft's) Lighting: switches the light setup for item and block drawing.
package com.mojang.blaze3d.platform;

/**
 * Both methods are empty here, while Minecraft's versions set the shader light directions.
 */
public final class Lighting {
    private Lighting() {
    }

    /** setupForFlatItems. */
    public static void m_84930_() {
    }

    /** setupFor3DItems. */
    public static void m_84931_() {
    }
}
