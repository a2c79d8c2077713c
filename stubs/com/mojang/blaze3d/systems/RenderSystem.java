// Plain stand-in for the host's (Minecraft's) RenderSystem: global render state (only the shader colour is kept).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};

    private RenderSystem() {
    }

    /** setShaderColor. */
    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    /** Host side: the shader colour set last. */
    public static float[] shaderColor() {
        return SHADER_COLOR.clone();
    }
}
