// Plain stand-in for the host's (Minecraft's) AbstractContainerScreen: a screen over a container menu's slots.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    /** imageWidth. */
    protected int f_97726_ = 176;
    /** imageHeight. */
    protected int f_97727_ = 166;
    /** titleLabelX. */
    protected int f_97728_;
    /** titleLabelY. */
    protected int f_97729_;
    /** inventoryLabelX. */
    protected int f_97730_;
    /** inventoryLabelY. */
    protected int f_97731_;
    /** menu. */
    protected final T f_97732_;
    /** playerInventoryTitle. */
    protected final Component f_169604_;
    /** hoveredSlot: the slot under the mouse in the last frame. */
    protected Slot f_97734_;
    /** leftPos. */
    protected int f_97735_;
    /** topPos. */
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.m_237115_("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = this.f_97727_ - 94;
    }

    /** init: centres the image. */
    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    /** getGuiLeft (Forge): the left edge of the image. */
    public int getGuiLeft() {
        return f_97735_;
    }

    /** getGuiTop (Forge): the top edge of the image. */
    public int getGuiTop() {
        return f_97736_;
    }

    /** getMenu. */
    @Override
    public T m_6262_() {
        return f_97732_;
    }

    /** renderBg. */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels: the title and the player inventory title. */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 4210752, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 4210752, false);
    }

    /** render: background, widgets, slot items, labels, then the Forge foreground event. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        MinecraftForge.EVENT_BUS.post(new ContainerScreenEvent.Render.Background(this, graphics, mouseX, mouseY));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.f_97734_ = slotAt(mouseX, mouseY);
        for (Slot slot : this.f_97732_.f_38839_) {
            if (slot.m_6657_()) {
                graphics.m_280480_(slot.m_7993_(), this.f_97735_ + slot.f_40220_, this.f_97736_ + slot.f_40221_);
                graphics.m_280370_(this.f_96547_, slot.m_7993_(), this.f_97735_ + slot.f_40220_, this.f_97736_ + slot.f_40221_);
            }
        }
        m_280003_(graphics, mouseX, mouseY);
        MinecraftForge.EVENT_BUS.post(new ContainerScreenEvent.Render.Foreground(this, graphics, mouseX, mouseY));
    }

    /** renderTooltip: the hovered slot's item tooltip when nothing is carried. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.f_97732_.m_142621_().m_41619_() && this.f_97734_ != null && this.f_97734_.m_6657_()) {
            graphics.m_280153_(this.f_96547_, this.f_97734_.m_7993_(), mouseX, mouseY);
        }
    }

    /** tick: runs the container tick. */
    @Override
    public void m_86600_() {
        m_181908_();
    }

    /** containerTick. */
    protected void m_181908_() {
    }

    /** Host side: the screen position of a slot's top-left pixel. */
    public int[] slotScreenPos(Slot slot) {
        return new int[] {this.f_97735_ + slot.f_40220_, this.f_97736_ + slot.f_40221_};
    }

    /** Host side: the slot at a screen position, or null. */
    public Slot slotAt(double mouseX, double mouseY) {
        for (Slot slot : this.f_97732_.f_38839_) {
            double x = mouseX - this.f_97735_ - slot.f_40220_;
            double y = mouseY - this.f_97736_ - slot.f_40221_;
            if (x >= -1 && x < 17 && y >= -1 && y < 17) {
                return slot;
            }
        }
        return null;
    }

    /** mouseClicked: widgets first, then a slot click (shift makes it a quick move). */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = slotAt(mouseX, mouseY);
        if (slot == null) {
            return false;
        }
        m_6597_(slot, slot.f_40219_, button, Screen.m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        return true;
    }

    /** slotClicked: sent to the server through the game mode. */
    protected void m_6597_(Slot slot, int slotId, int button, ClickType type) {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_171799_(this.f_97732_.f_38840_, slotId, button, type, this.f_96541_.f_91074_);
        }
    }

    /** onClose: the player's container closes with the screen. */
    @Override
    public void m_7379_() {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }

    /** isPauseScreen: container screens do not pause. */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
