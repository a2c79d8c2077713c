// Plain stand-in for the host's (Forge's) RegisterGuiOverlaysEvent: mods add HUD layers around the vanilla ones.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    private final List<NamedGuiOverlay> overlays;

    /** Host side: the layers start as the vanilla ones (drawing nothing); new ids take the given namespace. */
    public RegisterGuiOverlaysEvent(String namespace) {
        this.namespace = namespace;
        this.overlays = new ArrayList<>();
        for (VanillaGuiOverlay vanilla : VanillaGuiOverlay.values()) {
            overlays.add(new NamedGuiOverlay(vanilla.id(), (gui, graphics, partialTick, width, height) -> {
            }));
        }
    }

    /** Adds a layer drawn right after the named one (at the top when that one is unknown). */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        NamedGuiOverlay named = new NamedGuiOverlay(new ResourceLocation(namespace, id), overlay);
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).id().equals(other)) {
                overlays.add(i + 1, named);
                return;
            }
        }
        overlays.add(named);
    }

    /** Host side: all layers, in drawing order. */
    public List<NamedGuiOverlay> overlays() {
        return overlays;
    }
}
