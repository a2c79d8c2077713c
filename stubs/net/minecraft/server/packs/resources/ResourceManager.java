// Plain stand-in for the host's (Minecraft's) ResourceManager: finds the files of the loaded packs by id.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** getResource: the file with the given id (namespace:path below the pack's type folder). */
    Optional<Resource> m_213713_(ResourceLocation id);

    /** listResources: every file below the folder whose id passes the filter, sorted by id. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);
}
