// Plain stand-in for the host's (Minecraft's) EntityModelSet: the baked entity model parts (none are kept here).
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
