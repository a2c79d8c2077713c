// Plain stand-in for the host's (Forge's) IModInfo: the id, name and version of one loaded mod.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The mod's version, as text. */
    String getVersion();
}
