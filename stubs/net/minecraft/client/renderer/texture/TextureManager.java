// Plain stand-in for the host's (Minecraft's) TextureManager: textures by id (nothing is uploaded).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Set<ResourceLocation> bound = new HashSet<>();
    private final Map<String, Integer> prefixCounters = new HashMap<>();

    /** register(prefix, texture): keeps the texture under a new dynamic id. */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int index = prefixCounters.merge(prefix, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + index);
        textures.put(id, texture);
        return id;
    }

    /** Host side: whether the texture was asked for. */
    public boolean wasBound(ResourceLocation id) {
        return bound.contains(id);
    }

    /** bindForSetup: notes that the texture was asked for. */
    public void m_118506_(ResourceLocation id) {
        bound.add(id);
    }

    /** release: drops and closes the texture. */
    public void m_118513_(ResourceLocation id) {
        AbstractTexture texture = textures.remove(id);
        bound.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /** Host side: the texture kept under the id, or null. */
    public AbstractTexture texture(ResourceLocation id) {
        return textures.get(id);
    }
}
