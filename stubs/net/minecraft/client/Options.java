// Plain stand-in for the host's (Minecraft's) Options: the client settings and key bindings the mod reads.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    /** hideGui: the F1 toggle. */
    public boolean f_92062_;
    /** keyInventory. */
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    /** keyDrop. */
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, "key.categories.inventory");
}
