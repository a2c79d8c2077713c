// Plain stand-in for the host's (Minecraft's) Minecraft: the client singleton holding the player, level, screen and tools.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** player. */
    public LocalPlayer f_91074_;
    /** level. */
    public ClientLevel f_91073_;
    /** gameMode. */
    public MultiPlayerGameMode f_91072_;
    /** hitResult: what the crosshair points at. */
    public HitResult f_91077_;
    /** screen: the open screen, or null. */
    public Screen f_91080_;
    /** font. */
    public final Font f_91062_ = new Font();
    /** options. */
    public final Options f_91066_ = new Options();
    /** keyboardHandler. */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();

    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ForgeGui gui = new ForgeGui(this);
    private final Camera camera = new Camera();
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();
    private int guiWidth = 640;
    private int guiHeight = 360;

    protected Minecraft() {
    }

    /** getInstance. */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** setScreen: the old screen is told it was removed, the new one is laid out at the window size. */
    public void m_91152_(Screen screen) {
        // No ScreenEvent.Opening or Closing fires here, and null stays null; Forge's client fires
        // both and opens the title screen for null when no level is loaded.
        Screen old = this.f_91080_;
        if (old != null && old != screen) {
            old.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, guiWidth, guiHeight);
        }
    }

    /** getTextureManager. */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** renderBuffers. */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getBlockRenderer. */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getItemRenderer. */
    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** getBlockEntityRenderDispatcher. */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getEntityModels. */
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    /** Host side: the HUD layers drawn each frame (from RegisterGuiOverlaysEvent), in order. */
    public void setOverlays(List<NamedGuiOverlay> layers) {
        overlays.clear();
        overlays.addAll(layers);
    }

    /** Host side: draws one frame (level stages, HUD unless hidden, then the open screen) and returns the text drawn. */
    public List<String> renderFrame(int mouseX, int mouseY) {
        if (f_91073_ != null && f_91074_ != null) {
            camera.setPosition(f_91074_.m_20182_());
            // Only two stages are posted; the game posts every stage of the level render.
            for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[] {
                    RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_PARTICLES}) {
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), 0.0F, camera));
            }
        }
        GuiGraphics graphics = new GuiGraphics();
        if (!f_91066_.f_92062_ && f_91073_ != null) {
            for (NamedGuiOverlay layer : new ArrayList<>(overlays)) {
                layer.overlay().render(gui, graphics, 0.0F, guiWidth, guiHeight);
            }
        }
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, mouseX, mouseY, 0.0F);
        }
        return graphics.drawnText();
    }

    /** Host side: one client tick of the open screen. */
    public void tickScreen() {
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
    }

    /** Host side: a mouse button goes down and up, with Forge's input and screen events around it. */
    public void mouseClick(double mouseX, double mouseY, int button) {
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS, 0))) {
            return;
        }
        Screen screen = f_91080_;
        if (screen != null
                && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button))) {
            boolean handled = screen.m_6375_(mouseX, mouseY, button);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(screen, mouseX, mouseY, button, handled));
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, GLFW.GLFW_PRESS, 0));
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_RELEASE, 0))) {
            return;
        }
        if (f_91080_ != null && f_91080_ == screen) {
            screen.m_6348_(mouseX, mouseY, button);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, GLFW.GLFW_RELEASE, 0));
    }

    /**
     * Host side: left-clicks the centre of the open screen's visible widget with that label, or else the
     * first text drawn with that label, or else the first item drawn with that name; false if none.
     */
    public boolean clickWidget(String label) {
        AbstractWidget widget = f_91080_ == null ? null : f_91080_.findWidget(label);
        if (widget == null) {
            return clickDrawn(label);
        }
        mouseClick(widget.m_252754_() + widget.m_5711_() / 2.0D, widget.m_252907_() + widget.m_93694_() / 2.0D, 0);
        return true;
    }

    private boolean clickDrawn(String label) {
        if (f_91080_ == null) {
            return false;
        }
        GuiGraphics graphics = new GuiGraphics();
        f_91080_.m_88315_(graphics, -1, -1, 0.0F);
        for (GuiGraphics.DrawnText text : graphics.drawn()) {
            if (text.text().equals(label)) {
                mouseClick(text.x() + 1, text.y() + 1, 0);
                return true;
            }
        }
        for (GuiGraphics.DrawnItem item : graphics.drawnItems()) {
            if (item.stack().m_41786_().getString().equals(label)) {
                mouseClick(item.x() + 8, item.y() + 8, 0);
                return true;
            }
        }
        return false;
    }

    /** Host side: the mouse wheel turns; the open screen takes it, otherwise Forge's scroll event fires. */
    public void scroll(double mouseX, double mouseY, double delta) {
        // No ScreenEvent.MouseScrolled fires around the screen's call, unlike Forge.
        if (f_91080_ != null) {
            f_91080_.m_6050_(mouseX, mouseY, delta);
            return;
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta, mouseX, mouseY));
    }

    /** Host side: a key is pressed (GLFW codes); the open screen or the key bindings take it, then Forge's key event fires. */
    public void keyPress(int key, int scanCode, int modifiers) {
        Screen.setHeldModifiers(modifiers);
        if (f_91080_ != null) {
            // The screen gets the key without the ScreenEvent.KeyPressed events Forge fires around
            // it, and only two bindings are matched here, not every one.
            f_91080_.m_7933_(key, scanCode, modifiers);
        } else {
            for (KeyMapping mapping : new KeyMapping[] {f_91066_.f_92092_, f_91066_.f_92094_}) {
                if (mapping.keyCode() == key) {
                    mapping.press();
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, GLFW.GLFW_PRESS, modifiers));
        Screen.setHeldModifiers(0);
    }

    /** Host side: text is typed into the open screen, one character at a time. */
    public void typeText(String text) {
        if (f_91080_ == null) {
            return;
        }
        for (char c : text.toCharArray()) {
            f_91080_.m_5534_(c, 0);
        }
    }
}
