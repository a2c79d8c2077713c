// Plain stand-in for the host's (Minecraft's) Resource: one file of a resource or data pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    private final String sourcePackId;
    private final URL url;

    /** Host side: the file at url, found in the pack (class path entry) named sourcePackId. */
    public Resource(String sourcePackId, URL url) {
        this.sourcePackId = sourcePackId;
        this.url = url;
    }

    /** open. */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
