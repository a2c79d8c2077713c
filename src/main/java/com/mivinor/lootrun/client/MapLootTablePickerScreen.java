/*
 * Lists the loot table ids carried by an OpenMapLootTablePickerPacket, lets the player narrow them
 * with a search box, and sends the clicked id back through LootRunNetwork.selectMapLootTable with
 * the packet's map id and position. The constructor builds and sorts the entries once. filter
 * rebuilds the filtered list shown, and the render, click and scroll handlers all index that list
 * through the scroll offset, using the layout fields set in m_7856_.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

public final class MapLootTablePickerScreen extends Screen {
    private static final int PANEL_W = 390;
    private static final int PANEL_H = 250;
    private static final int ROW_H = 19;

    /**
     * Supplies the table ids, the currently selected id that gets highlighted, and the map id and
     * position sent back on a click.
     */
    private final LootRunNetwork.OpenMapLootTablePickerPacket packet;
    private final List<Entry> all = new ArrayList<>();
    /**
     * The list that rows and clicks index; scroll is an offset into it.
     */
    private List<Entry> filtered = List.of();
    private EditBox search;
    private int left;
    private int top;
    private int listY;
    private int listH;
    private int scroll;

    private MapLootTablePickerScreen(LootRunNetwork.OpenMapLootTablePickerPacket packet) {
        super(Component.m_237115_("lootrun.loot_table_picker.title"));
        this.packet = packet;
        for (String id : packet.tables()) {
            // Ids without a colon fall under the minecraft namespace; for example
            // "chests/simple_dungeon" gets namespace minecraft and path chests/simple_dungeon.
            int colon = id.indexOf(':');
            String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
            String path = colon < 0 ? id : id.substring(colon + 1);
            all.add(new Entry(id, readable(path), modName(namespace), recommended(path)));
        }
        // Recommended entries come first (reversed because false sorts before true), then entries
        // are ordered by mod name and then readable name, both ignoring case.
        all.sort(Comparator.comparing(Entry::recommended).reversed()
                .thenComparing(Entry::modName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        filtered = List.copyOf(all);
    }

    public static void open(LootRunNetwork.OpenMapLootTablePickerPacket packet) {
        Minecraft.m_91087_().m_91152_(new MapLootTablePickerScreen(packet));
    }

    @Override
    protected void m_7856_() {
        left = (this.f_96543_ - PANEL_W) / 2;
        top = (this.f_96544_ - PANEL_H) / 2;
        // The list area starts 51 px below the panel top and is 183 px tall, which fits 9 whole
        // rows of 19 px.
        listY = top + 51;
        listH = PANEL_H - 67;
        search = new EditBox(this.f_96547_, left + 12, top + 25, PANEL_W - 24, 18,
                Component.m_237115_("lootrun.loot_table_picker.search"));
        search.m_257771_(Component.m_237115_("lootrun.loot_table_picker.search"));
        search.m_94151_(this::filter);
        this.m_142416_(search);
        this.m_264313_(search);
    }

    private void filter(String value) {
        // A null query counts as empty; otherwise it matches as a lowercase substring of the id,
        // readable name or mod name.
        String query = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        filtered = query.isEmpty() ? List.copyOf(all)
                : all.stream().filter(entry -> entry.searchText().contains(query)).toList();
        // Resetting to the top keeps the offset from pointing past a shorter result list.
        scroll = 0;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280509_(left, top, left + PANEL_W, top + PANEL_H, 0xFFD4D4D4);
        graphics.m_280509_(left + 2, top + 2, left + PANEL_W - 2, top + PANEL_H - 2, 0xFF30343C);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 8, 0xFFFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        int visibleRows = Math.max(1, listH / ROW_H);
        int maxScroll = Math.max(0, filtered.size() - visibleRows);
        // Clamped every frame in case the list shrank since the last scroll.
        scroll = Math.min(scroll, maxScroll);
        if (filtered.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("lootrun.loot_table_picker.empty"),
                    this.f_96543_ / 2, listY + 12, 0xFFAAAAAA);
            return;
        }
        for (int row = 0; row < visibleRows && row + scroll < filtered.size(); row++) {
            Entry entry = filtered.get(row + scroll);
            int y = listY + row * ROW_H;
            boolean hovered = mouseX >= left + 10 && mouseX < left + PANEL_W - 10
                    && mouseY >= y && mouseY < y + ROW_H - 1;
            boolean selected = entry.id().equals(packet.selected());
            // The selected highlight takes precedence over the hover colour.
            int color = selected ? 0xFF356C50 : hovered ? 0xFF545B68 : 0xFF424750;
            graphics.m_280509_(left + 10, y, left + PANEL_W - 10, y + ROW_H - 1, color);
            graphics.m_280056_(this.f_96547_, entry.name(), left + 15, y + 5, 0xFFFFFFFF, false);
            String source = entry.modName() + "  " + entry.id();
            int maxSourceWidth = 260;
            // The mod name and id are clipped to 260 px and right-aligned 15 px inside the panel
            // edge.
            String clipped = this.f_96547_.m_92834_(source, maxSourceWidth);
            graphics.m_280056_(this.f_96547_, clipped,
                    left + PANEL_W - 15 - this.f_96547_.m_92895_(clipped), y + 5, 0xFFB7BDC8, false);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The hit area covers only whole visible rows (9 × 19 = 171 px) and includes the 1 px gap
        // drawn under each row.
        if (button == 0 && mouseX >= left + 10 && mouseX < left + PANEL_W - 10
                && mouseY >= listY && mouseY < listY + Math.max(1, listH / ROW_H) * ROW_H) {
            // For example, a click 40 px below listY with scroll 3 picks index 3 + 40 / 19 = 5.
            int index = scroll + ((int) mouseY - listY) / ROW_H;
            if (index >= 0 && index < filtered.size()) {
                LootRunNetwork.selectMapLootTable(packet.mapId(), packet.pos(), filtered.get(index).id());
                this.m_7379_();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int visibleRows = Math.max(1, listH / ROW_H);
        scroll = Math.max(0, Math.min(Math.max(0, filtered.size() - visibleRows),
                scroll + (delta < 0 ? 1 : -1)));
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Takes the last path segment, treats hyphens and underscores as word breaks, skips empty
     * words and capitalises each word; for example "chests/simple_dungeon" becomes "Simple
     * Dungeon".
     */
    private static String readable(String path) {
        int slash = path.lastIndexOf('/');
        String value = slash >= 0 ? path.substring(slash + 1) : path;
        String[] words = value.replace('-', '_').split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    /**
     * Falls back to the raw namespace when no loaded mod has that id.
     */
    private static String modName(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(modId);
    }

    /**
     * Matches "chest", "container" or "loot" ignoring case; for example "chests/village" is
     * recommended and "entities/zombie" is not.
     */
    private static boolean recommended(String path) {
        String value = path.toLowerCase(Locale.ROOT);
        return value.contains("chest") || value.contains("container") || value.contains("loot");
    }

    private record Entry(String id, String name, String modName, boolean recommended) {
        private String searchText() {
            return (id + " " + name + " " + modName).toLowerCase(Locale.ROOT);
        }
    }
}
