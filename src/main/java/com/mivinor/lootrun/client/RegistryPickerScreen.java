/*
 * Lets the player pick an item, block or entity type id from the Forge registries and hands the
 * chosen id string to a callback before returning to the parent screen. Each control click saves
 * the search text into query, adjusts page or entityFilter and calls rebuild. rebuild clears every
 * widget, recomputes the panel layout and rebuilds the page of icon buttons from those fields.
 * Shortcut buttons take the held item or the targeted block instead of a grid choice.
 */
package com.mivinor.lootrun.client;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.registries.ForgeRegistries;

class RegistryPickerScreen extends Screen {
    private static final int PANEL_W = 388, PANEL_H = 212;
    private final Screen parent;
    private final Consumer<String> selected;
    private final Kind kind;
    private EditBox search;
    /**
     * Search text, page and entity filter live in fields because rebuild discards every widget,
     * including the EditBox, and must recreate them from this state.
     */
    private String query = "";
    private String entityFilter = "all";
    private int page;
    /**
     * Computed in rebuild and reused by render, so the frame and the widgets agree on position.
     */
    private int panelX, panelY, panelW, panelH;
    private int columns;

    enum Kind { ITEM, BLOCK, ENTITY }

    private int rows;

    RegistryPickerScreen(Component title, Screen parent,
                                 Consumer<String> selected, Kind kind) {
        super(title);
        this.parent = parent;
        this.selected = selected;
        this.kind = kind;
    }

    static RegistryPickerScreen item(Screen parent, Consumer<String> selected) {
        return new RegistryPickerScreen(Component.m_237115_("lootrun.picker.item"), parent, selected, Kind.ITEM);
    }

    static RegistryPickerScreen block(Screen parent, Consumer<String> selected) {
        return new RegistryPickerScreen(Component.m_237115_("lootrun.picker.block"), parent, selected, Kind.BLOCK);
    }

    static RegistryPickerScreen entity(Screen parent, Consumer<String> selected) {
        return new RegistryPickerScreen(Component.m_237115_("lootrun.picker.entity"), parent, selected, Kind.ENTITY);
    }

    @Override
    protected void m_7856_() {
        rebuild();
    }

    private void rebuild() {
        this.m_169413_();
        // With an 854x480 window the panel is 388x212; columns = (388 - 20) / 28 = 13 and rows =
        // min(4, (212 - 92) / 30) = 4, so a page holds 52 ids. Smaller windows shrink the panel
        // but not below 300x180.
        panelW = Math.min(PANEL_W, Math.max(300, this.f_96543_ - 8));
        panelH = Math.min(PANEL_H, Math.max(180, this.f_96544_ - 8));
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = (this.f_96544_ - panelH) / 2;
        int x = panelX, y = panelY;
        columns = Math.max(4, (panelW - 20) / 28);
        rows = Math.max(1, Math.min(4, (panelH - 92) / 30));
        // For a 388-wide panel controls = 58 and searchW = 388 - 20 - 174 - 18 = 176, so the last
        // button ends at x + 378, ten pixels inside the panel edge.
        int controls = Math.min(58, Math.max(32, (panelW - 100) / 3));
        int searchW = Math.max(50, panelW - 20 - controls * 3 - 18);
        search = new EditBox(this.f_96547_, x + 10, y + 28, searchW, 20, Component.m_237115_("lootrun.picker.search"));
        search.m_94144_(query);
        this.m_142416_(search);
        int cx = x + 16 + searchW;
        this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.search"), b -> {
            query = search.m_94155_(); page = 0; rebuild();
        }).m_252987_(cx, y + 28, controls, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.previous"), b -> {
            query = search.m_94155_(); page = Math.max(0, page - 1); rebuild();
        }).m_252987_(cx + controls + 6, y + 28, controls, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.next"), b -> {
            // page grows without an upper bound here; buildGrid clamps it to the last page.
            query = search.m_94155_(); page++; rebuild();
        }).m_252987_(cx + (controls + 6) * 2, y + 28, controls, 20).m_253136_());
        buildGrid(x, y);
        int footerY = y + panelH - 28;
        if (kind == Kind.ITEM) {
            this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.use_held"), b -> useHeld())
                .m_252987_(x + 10, footerY, Math.min(120, panelW - 106), 18).m_253136_());
        }
        if (kind == Kind.BLOCK) {
            this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.use_targeted"), b -> useTargeted())
                .m_252987_(x + 10, footerY, Math.min(140, panelW - 106), 18).m_253136_());
        }
        if (kind == Kind.ENTITY) {
            this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.entity_filter." + entityFilter), b -> {
                // Each click advances the cycle all, hostile, passive, boss, custom and back to
                // all, and resets to the first page because the match count changes.
                entityFilter = switch (entityFilter) { case "all" -> "hostile"; case "hostile" -> "passive";
                    case "passive" -> "boss"; case "boss" -> "custom"; default -> "all"; };
                page = 0; rebuild();
            }).m_252987_(x + 10, footerY, Math.min(140, panelW - 106), 18).m_253136_());
        }
        this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.cancel"), b -> this.m_7379_())
            .m_252987_(x + panelW - 86, footerY, 76, 18).m_253136_());
    }

    private void buildGrid(int x, int y) {
        // A substring test on the full namespace:path string, so the query zombie also matches
        // zombie_villager.
        String filter = query.toLowerCase();
        List<ResourceLocation> ids = ids().stream()
            .filter(id -> id.toString().contains(filter))
            .filter(this::matchesEntityFilter)
            .toList();
        int pageSize = columns * rows;
        // Clamps page when the list shrinks or Next overshoots: 100 matches at 52 per page give
        // (100 - 1) / 52 = 1; with no matches -1 / 52 truncates to 0 and the loop draws nothing.
        int maxPage = Math.max(0, (ids.size() - 1) / Math.max(1, pageSize));
        page = Math.min(page, maxPage);
        int start = page * pageSize;
        for (int i = start; i < Math.min(ids.size(), start + pageSize); i++) {
            ResourceLocation id = ids.get(i);
            int slot = i - start;
            // Built once per slot so the icon supplier returns the same stack every frame.
            ItemStack icon = icon(id);
            IconSlotButton button = new IconSlotButton(x + 10 + (slot % columns) * 28,
                y + 58 + (slot / columns) * 30, () -> icon, b -> {
                    selected.accept(id.toString());
                    this.f_96541_.m_91152_(parent);
                });
            button.m_257544_(Tooltip.m_257550_(Component.m_237113_(id.toString())));
            this.m_142416_(button);
        }
    }

    private void useHeld() {
        // Without a player, or when the held item has no id, nothing is selected and the picker
        // stays open.
        if (this.f_96541_.f_91074_ == null) return;
        ItemStack stack = this.f_96541_.f_91074_.m_21205_();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null) {
            selected.accept(id.toString());
            this.f_96541_.m_91152_(parent);
        }
    }

    private void useTargeted() {
        // Only a non-miss block hit with a level present resolves to an id; otherwise the click
        // does nothing.
        if (this.f_96541_.f_91073_ != null
                && this.f_96541_.f_91077_ instanceof BlockHitResult hit
                && hit.m_6662_() != HitResult.Type.MISS) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this.f_96541_.f_91073_.m_8055_(hit.m_82425_()).m_60734_());
            if (id != null) {
                selected.accept(id.toString());
                this.f_96541_.m_91152_(parent);
            }
        }
    }

    /**
     * Sorting fixes the order, so the same page index shows the same ids across rebuilds.
     */
    private List<ResourceLocation> ids() {
        return switch (kind) {
            case ITEM -> ForgeRegistries.ITEMS.getKeys().stream().sorted().toList();
            case BLOCK -> ForgeRegistries.BLOCKS.getKeys().stream().sorted().toList();
            case ENTITY -> ForgeRegistries.ENTITY_TYPES.getKeys().stream().sorted().toList();
        };
    }

    private boolean matchesEntityFilter(ResourceLocation id) {
        // Non-entity pickers and the all filter accept every id; an id with no registered entity
        // type is rejected.
        if (kind != Kind.ENTITY || "all".equals(entityFilter)) return true;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return false;
        return switch (entityFilter) {
            case "hostile" -> type.m_20674_() == MobCategory.MONSTER;
            case "passive" -> type.m_20674_() == MobCategory.CREATURE
                || type.m_20674_() == MobCategory.AMBIENT
                || type.m_20674_() == MobCategory.WATER_CREATURE;
            // The boss filter is a fixed list of four vanilla ids, while custom means any
            // namespace other than minecraft.
            case "boss" -> Set.of("minecraft:ender_dragon", "minecraft:wither",
                "minecraft:warden", "minecraft:elder_guardian").contains(id.toString());
            case "custom" -> !"minecraft".equals(id.m_135827_());
            default -> true;
        };
    }

    private ItemStack icon(ResourceLocation id) {
        return switch (kind) {
            case ITEM -> new ItemStack(ForgeRegistries.ITEMS.getValue(id));
            case BLOCK -> new ItemStack(ForgeRegistries.BLOCKS.getValue(id));
            // Scans every registered item for a spawn egg whose entity type has this id, falling
            // back to a fixed item when none matches.
            case ENTITY -> ForgeRegistries.ITEMS.getValues().stream()
                .filter(SpawnEggItem.class::isInstance).map(SpawnEggItem.class::cast)
                .filter(egg -> ForgeRegistries.ENTITY_TYPES.getKey(egg.m_43228_(null)).equals(id))
                .findFirst().map(ItemStack::new).orElse(new ItemStack(Items.f_42516_));
        };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        TerminalUiStyle.drawPanel(g, panelX, panelY, panelW, panelH);
        TerminalUiStyle.drawFooter(g, panelX, panelY + panelH - 34, panelW, 34);
        // The content box starts at panelY + 56 and spans panelH - 92 pixels, the region where
        // grid rows begin at y + 58.
        TerminalUiStyle.drawContent(g, panelX + 10, panelY + 56, panelW - 20, panelH - 92);
        g.m_280614_(this.f_96547_, this.f_96539_, panelX + 10, panelY + 10, 0xFF2F2F2F, false);
        // Widgets are drawn last so the buttons sit on top of the panel backgrounds.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }
}
