// Plain stand-in for the host's (Minecraft's) RenderSystem: global render state (nothing is drawn, so nothing is kept).
package com.mojang.blaze3d.systems;

/**
 * The colour is dropped here, while Minecraft keeps it to tint later draws.
 */
public final class RenderSystem {
    private RenderSystem() {
    }

    /** setShaderColor. */
    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }
}
