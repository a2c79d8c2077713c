// Plain stand-in for the host's (Minecraft's) TextureManager: textures by id (nothing is uploaded).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixCounters = new HashMap<>();

    /** register(prefix, texture): keeps the texture under a new dynamic id. */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int index = prefixCounters.merge(prefix, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + index);
        textures.put(id, texture);
        return id;
    }

    /** bindForSetup: nothing is uploaded, so there is nothing to bind. */
    public void m_118506_(ResourceLocation id) {
    }

    /** release: drops and closes the texture. */
    public void m_118513_(ResourceLocation id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
