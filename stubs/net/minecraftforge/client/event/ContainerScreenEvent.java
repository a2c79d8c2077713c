// Plain stand-in for the host's (Forge's) ContainerScreenEvent: fired while a container screen draws.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraftforge.eventbus.api.Event;

public abstract class ContainerScreenEvent extends Event {
    private final AbstractContainerScreen<?> containerScreen;

    protected ContainerScreenEvent(AbstractContainerScreen<?> containerScreen) {
        this.containerScreen = containerScreen;
    }

    public AbstractContainerScreen<?> getContainerScreen() {
        return containerScreen;
    }

    /** Fired while the screen draws. */
    public abstract static class Render extends ContainerScreenEvent {
        private final GuiGraphics guiGraphics;
        /**
         * mouseX and mouseY are stored but have no getters in this stub, unlike Forge, which
         * offers getMouseX and getMouseY.
         */
        private final int mouseX;
        private final int mouseY;

        protected Render(AbstractContainerScreen<?> screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        /** After the background and slots, before the tooltip. */
        public static class Foreground extends Render {
            public Foreground(AbstractContainerScreen<?> screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
                super(screen, guiGraphics, mouseX, mouseY);
            }
        }

        /** After the background. */
        public static class Background extends Render {
            public Background(AbstractContainerScreen<?> screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
                super(screen, guiGraphics, mouseX, mouseY);
            }
        }
    }
}
