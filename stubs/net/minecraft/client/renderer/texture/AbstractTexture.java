// Plain stand-in for the host's (Minecraft's) AbstractTexture: a texture the texture manager can hold.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
