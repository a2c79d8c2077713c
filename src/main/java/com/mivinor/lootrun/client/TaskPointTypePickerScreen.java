/*
 * Shows a picker of six task point types as a column of buttons. Clicking one sends that type to
 * the server for the map id and position carried in the opening packet, then closes the screen.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TaskPointTypePickerScreen extends Screen {
    private final LootRunNetwork.OpenTaskPointTypePickerPacket packet;
    /**
     * Each entry starts with the five-character "type_" prefix, which the button label strips to
     * build its translation key, e.g. "type_hunt" becomes lootrun.task_point_type.hunt.
     */
    private static final List<String> TYPES = List.of(
            "type_squad", "type_hunt", "type_defend", "type_interact",
            "type_loot", "type_explore");

    private TaskPointTypePickerScreen(LootRunNetwork.OpenTaskPointTypePickerPacket p) {
        super(Component.m_237115_("lootrun.task_point_picker.title"));
        this.packet = p;
    }

    public static void open(LootRunNetwork.OpenTaskPointTypePickerPacket p) {
        Minecraft.m_91087_().m_91152_(new TaskPointTypePickerScreen(p));
    }

    @Override
    protected void m_7856_() {
        int w = 220;
        int x = (f_96543_ - w) / 2;
        // Buttons start 28 pixels below the top of a 166-pixel-tall area centred on screen and
        // step down 22 pixels each; the title is drawn at that same area's top plus 8.
        int y = (f_96544_ - 166) / 2 + 28;
        for (int i = 0; i < TYPES.size(); i++) {
            String type = TYPES.get(i);
            m_142416_(Button.m_253074_(Component.m_237115_(
                    "lootrun.task_point_type." + type.substring(5)), b -> {
                        // The full type string, prefix included, is what gets sent.
                        LootRunNetwork.selectTaskPointType(packet.mapId(), packet.pos(), type);
                        m_7379_();
                    }).m_252987_(x, y + i * 22, w, 20).m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, (f_96544_ - 166) / 2 + 8, 0xFFFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
