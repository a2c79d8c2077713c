/*
 * Runs a client-side raid terminal made of two parts: a phone-style tracker list drawn at the
 * right edge of the screen, and a compact radar drawn in the top-left corner. All of its state
 * lives in static fields on this class. Callers drive it with clientTick every tick, with
 * handleMouseButton, handleScroll and handleKey for input, and with render for drawing. Server
 * replies arrive through acceptEntries and are cached per page. Opening the list or switching
 * pages copies that page's cache into entries and schedules a delayed, cooldown-limited request,
 * which clientTick sends once it is due. The radar plots mapEntries, seeded locally when it opens
 * and later replaced by the MAP reply, plus fresh team positions, around a view center that lags
 * behind the player.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunMod;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.Text;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

public final class RaidTerminalHud {
    /**
     * Wait after opening the list before its first server request; refreshListIfDue holds the
     * request until the current time reaches the open time plus this.
     */
    private static final long LIST_OPEN_REFRESH_DELAY_MILLIS = 240L;
    /**
     * Wait after a Q/E page switch before requesting the new page, so cycling quickly through
     * pages only asks for the page the user settles on.
     */
    private static final long LIST_PAGE_REFRESH_DELAY_MILLIS = 180L;
    /**
     * Minimum gap between two requests for the same page. refreshListIfDue clears
     * listRefreshPending before checking this gap, so a refresh that falls inside the window is
     * dropped rather than postponed.
     */
    private static final long LIST_REFRESH_COOLDOWN_MILLIS = 900L;
    /**
     * Wait after the mini radar opens before clientTick sends its single MAP request; until then
     * the radar shows only what seedLocalRadarEntries built.
     */
    private static final long RADAR_INITIAL_REFRESH_DELAY_MILLIS = 450L;
    /**
     * Share of the radar range the player may drift from the view center before the center
     * follows. At range 160 that is 44.8 blocks, and it never drops below 12 (see
     * updateRadarViewCenter).
     */
    private static final double RADAR_VIEW_DEAD_ZONE_RATIO = 0.28D;
    /**
     * Rows on the MAP page: index 0 toggles the mini radar and index 1 opens the tracked target's
     * detail. clampSelection and renderMapOptions both rely on this count.
     */
    private static final int MAP_OPTION_COUNT = 2;
    private static final int PHONE_TEXTURE_WIDTH = 256;
    private static final int PHONE_TEXTURE_HEIGHT = 384;
    private static final int ROW_HIGHLIGHT_TEXTURE_WIDTH = 256;
    private static final int ROW_HIGHLIGHT_TEXTURE_HEIGHT = 32;
    private static final int RADAR_ARROW_TEXTURE_SIZE = 32;
    private static final int LIST_DOT_SIZE = 7;
    private static final int RADAR_DOT_SIZE = 7;
    private static final int MINI_RADAR_DOT_SIZE = 5;
    /**
     * A second confirm of the same type|id key within this many milliseconds of the last one sends
     * nothing.
     */
    private static final long HUD_TRACK_COOLDOWN_MILLIS = 120L;

    /**
     * Pages in the order Q/E cycles through them. wire is the name sent to the server and matched
     * against replies, titleKey is the heading's translation key, and ordinal() indexes
     * lastListRequestAt.
     */
    private enum Page {
        TASK("TASK", "hud.terminal.page.tasks"),
        PLAYER("PLAYER", "hud.terminal.page.players"),
        EXTRACTION("EXTRACTION", "hud.terminal.page.extractions"),
        MAP("MAP", "hud.terminal.page.map");

        final String wire;
        final String titleKey;

        Page(String wire, String titleKey) {
            this.wire = wire;
            this.titleKey = titleKey;
        }
    }

    /**
     * Radar zoom levels in blocks. radarRangeIndex picks one, starting at index 1 (160 blocks),
     * and radarRange clamps the index before use.
     */
    private static final int[] RADAR_RANGES = {96, 160, 256, 384, 512};
    private static final ResourceLocation PHONE_FRAME_TEXTURE = texture("phone_frame.png");
    private static final ResourceLocation RADAR_BASE_TEXTURE = texture("radar_base.png");
    private static final ResourceLocation RADAR_SWEEP_TEXTURE = texture("radar_sweep.png");
    private static final ResourceLocation RADAR_DOT_TEXTURE = texture("radar_dot.png");
    private static final ResourceLocation RADAR_ARROW_TEXTURE = texture("radar_arrow.png");
    private static final ResourceLocation ROW_HIGHLIGHT_TEXTURE = texture("row_highlight.png");
    private static Page page = Page.TASK;
    /**
     * Rows the open list draws: a copy of the current page's cache, refilled by openList,
     * switchPage and by acceptEntries when the reply is for the open page.
     */
    private static final List<LootRunNetwork.TrackerListEntry> entries = new ArrayList<>();
    /**
     * Radar markers. acceptEntries writes MAP replies here and never into entries, and
     * seedLocalRadarEntries overwrites it each time the radar opens.
     */
    private static final List<LootRunNetwork.TrackerListEntry> mapEntries = new ArrayList<>();
    private static final List<LootRunNetwork.TrackerListEntry> taskEntries = new ArrayList<>();
    private static final List<LootRunNetwork.TrackerListEntry> playerEntries = new ArrayList<>();
    private static final List<LootRunNetwork.TrackerListEntry> extractionEntries = new ArrayList<>();
    /**
     * Copy of the page being left, kept with previousSelected and previousScroll, so renderList
     * can draw that page sliding out during the 220 ms page animation.
     */
    private static final List<LootRunNetwork.TrackerListEntry> previousEntries = new ArrayList<>();
    private static boolean listOpen;
    private static boolean miniRadarOpen;
    /**
     * Set by closeMiniRadar so that ensureDefaultMiniRadar stops reopening the radar each tick.
     * clientTick clears it only when the raid HUD cannot render at all.
     */
    private static boolean miniRadarUserClosed;
    private static long listOpenedAt;
    /**
     * Gates the delayed initial MAP request, while miniRadarOpenedAt drives the fade-in.
     * closeMiniRadar zeroes only the latter; closeAllRadars zeroes both.
     */
    private static long radarOpenedAt;
    private static long miniRadarOpenedAt;
    /**
     * Time at which a pending list refresh may be sent; it is meaningful only while
     * listRefreshPending is true.
     */
    private static long listRefreshDueAt;
    private static boolean radarInitialRequestPending;
    private static boolean listRefreshPending;
    private static boolean terminalTexturesPreloaded;
    /**
     * Stays 0 until the first page switch; renderList treats 0 as a finished page animation.
     */
    private static long pageChangedAt;
    private static Page previousPage = Page.TASK;
    private static int selected;
    private static int scroll;
    private static int previousSelected;
    private static int previousScroll;
    /**
     * +1 or -1, copied from the last switchPage call; it sets which side the new page enters from.
     */
    private static int pageSlideDirection = 1;
    /**
     * Per-page time of the last list request, indexed by Page ordinal. A value of 0 means the page
     * was never requested, which skips the cooldown check.
     */
    private static final long[] lastListRequestAt = new long[Page.values().length];
    private static long lastHudTrackAt;
    /**
     * type|id of the last selection sent, used with lastHudTrackAt to debounce repeats.
     */
    private static String lastHudTrackKey = "";
    /**
     * World X/Z that the radar is centered on; radar dots are placed relative to this, not to the
     * player.
     */
    private static double radarViewCenterX;
    private static double radarViewCenterZ;
    /**
     * While false, the next updateRadarViewCenter snaps the center to the player. Both radar close
     * paths clear it, so a reopened radar starts centered.
     */
    private static boolean radarViewCenterSet;
    private static int radarRangeIndex = 1;

    private RaidTerminalHud() {
    }

    // 函数：`texture()` — 拼出终端 GUI 纹理的资源路径。
    private static ResourceLocation texture(String name) {
        // Every terminal texture sits in the lootrun namespace under textures/gui/terminal/, so
        // this helper only needs the file name.
        return ResourceLocation.fromNamespaceAndPath("lootrun", "textures/gui/terminal/" + name);
    }

    // 函数：`clientTick()` — 每客户端 tick 检查 HUD 条件、维护小雷达并按时刷新列表。
    public static void clientTick(Minecraft minecraft) {
        // When no raid HUD can show, everything closes and the user-closed flag is reset, so the
        // radar opens again by default in the next raid.
        if (!canRenderRaidHud(minecraft)) {
            resetTransientState();
            closeAllRadars();
            miniRadarUserClosed = false;
            return;
        }
        // While f_91080_ is non-null, the list and the radar are closed but miniRadarUserClosed is
        // kept, so ensureDefaultMiniRadar reopens the radar later only if the user had not closed
        // it.
        if (minecraft.f_91080_ != null) {
            resetTransientState();
            closeAllRadars();
            return;
        }

        boolean terminalUsable = canUseTerminal(minecraft);
        preloadTerminalTextures(minecraft);
        // Runs even when no terminal is held: the mini radar depends only on HUD visibility, while
        // list handling below needs the terminal.
        ensureDefaultMiniRadar();
        if (!terminalUsable) {
            resetTransientState();
        }
        if (miniRadarOpen) {
            long now = System.currentTimeMillis();
            // The MAP request fires once per radar opening, RADAR_INITIAL_REFRESH_DELAY_MILLIS
            // after radarOpenedAt; clearing the flag first prevents a resend on later ticks.
            if (radarInitialRequestPending && now - radarOpenedAt >= RADAR_INITIAL_REFRESH_DELAY_MILLIS) {
                radarInitialRequestPending = false;
                requestMap();
            }
        }
        // List refresh is skipped without a terminal; resetTransientState above has already closed
        // the list and cancelled any pending refresh.
        if (!terminalUsable) {
            return;
        }
        refreshListIfDue();
    }

    // 函数：`handleMouseButton()` — 手持终端时处理鼠标按键：右键开关列表，左键确认选中项。
    public static boolean handleMouseButton(int button, int action) {
        // Returns true only for presses it acted on, which lets the caller stop further handling.
        // A right press works whether or not the list is open; a left press counts only while the
        // list is open.
        Minecraft minecraft = Minecraft.m_91087_();
        if (!canUseTerminal(minecraft) || minecraft.f_91080_ != null) {
            return false;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && action == GLFW.GLFW_PRESS) {
            // The player's m_6144_ state is passed as shiftDown, and a null player counts as
            // false, so the press toggles the list.
            handleTerminalUse(minecraft.f_91074_ != null && minecraft.f_91074_.m_6144_());
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS && listOpen) {
            confirmSelected();
            return true;
        }
        return false;
    }

    // 函数：`handleScroll()` — 列表打开时用滚轮移动选中项。
    public static boolean handleScroll(double delta) {
        if (!listOpen) {
            return false;
        }
        if (page == Page.MAP) {
            if (delta < 0.0D) {
                selected++;
            } else if (delta > 0.0D) {
                selected--;
            }
            clampSelection();
            return true;
        }
        if (delta < 0.0D) {
            selected++;
        } else if (delta > 0.0D) {
            selected--;
        }
        clampSelection();
        return true;
    }

    // 函数：`handleKey()` — 列表打开时处理 ESC 关闭和 Q/E 翻页。
    public static boolean handleKey(int key, int action) {
        // Only presses are handled, and only while the list is open; any other key returns false
        // so normal handling continues.
        if (!listOpen || action != GLFW.GLFW_PRESS) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // ESC closes the list but keeps selection, page and caches; openList resets the
            // selection on the next open.
            resetTransientState();
            return true;
        }
        if (key == GLFW.GLFW_KEY_Q) {
            switchPage(-1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_E) {
            switchPage(1);
            return true;
        }
        return false;
    }

    // 函数：`switchPage()` — 记录上一页用于滑动动画，并切换到相邻页面。
    private static void switchPage(int direction) {
        // The outgoing page, rows and cursor must be copied before entries is refilled below, or
        // the slide animation would draw the new rows twice.
        previousPage = page;
        previousEntries.clear();
        previousEntries.addAll(entries);
        previousSelected = selected;
        previousScroll = scroll;
        pageSlideDirection = direction < 0 ? -1 : 1;
        pageChangedAt = System.currentTimeMillis();
        // Adding values().length keeps the modulo non-negative: from TASK (ordinal 0) with -1, (0
        // - 1 + 4) % 4 = 3 gives MAP, and from MAP with +1, (3 + 1 + 4) % 4 = 0 gives TASK.
        page = Page.values()[(page.ordinal() + (direction < 0 ? -1 : 1) + Page.values().length) % Page.values().length];
        selected = 0;
        scroll = 0;
        entries.clear();
        entries.addAll(cachedEntries(page));
        clampSelection();
        // On MAP this cancels any pending refresh instead, because scheduleListRefresh never
        // schedules for that page.
        scheduleListRefresh(LIST_PAGE_REFRESH_DELAY_MILLIS);
    }

    // 函数：`suppressVanillaKey()` — 清空原版 Q/E 按键的按下状态和排队的点击次数。
    public static void suppressVanillaKey(int key) {
        // The caller chooses when to call this; it only acts on the Q and E mappings and ignores
        // every other key.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91066_ == null) {
            return;
        }
        if (key == GLFW.GLFW_KEY_Q) {
            // Clearing the held state alone leaves clicks that were already counted, which the
            // loop below consumes one call at a time until none remain.
            minecraft.f_91066_.f_92094_.m_7249_(false);
            while (minecraft.f_91066_.f_92094_.m_90859_()) {
                // Discard queued drop-item presses.
            }
        } else if (key == GLFW.GLFW_KEY_E) {
            minecraft.f_91066_.f_92092_.m_7249_(false);
            while (minecraft.f_91066_.f_92092_.m_90859_()) {
                // Discard queued inventory-open presses.
            }
        }
    }

    // 函数：`acceptEntries()` — 把服务端下发的列表写入对应页面缓存；当前页打开时同步到显示列表。
    public static void acceptEntries(String rawType, List<LootRunNetwork.TrackerListEntry> next) {
        // Unknown or null page names are ignored, so a reply for a page this class does not know
        // changes nothing.
        Page targetPage = pageFromWire(rawType);
        if (targetPage == null) {
            return;
        }
        // MAP needs its own list because cachedEntries returns the immutable List.of() for it,
        // which would reject the clear() below. A null reply leaves the cache empty.
        List<LootRunNetwork.TrackerListEntry> cache = targetPage == Page.MAP ? mapEntries : cachedEntries(targetPage);
        cache.clear();
        if (next != null) {
            cache.addAll(next);
        }
        // A reply for a page that is not showing only updates its cache, and openList or
        // switchPage copies it in later. MAP replies never reach entries, since that page draws
        // fixed options.
        if (targetPage == page && listOpen && targetPage != Page.MAP) {
            entries.clear();
            entries.addAll(cache);
            clampSelection();
        }
    }

    // 函数：`render()` — HUD 渲染入口：绘制小雷达和终端列表。
    public static void render(GuiGraphics graphics, Minecraft minecraft, int screenWidth, int screenHeight) {
        // The mini radar needs the raid HUD visible but no terminal in hand; the list needs both
        // the terminal and listOpen. The radar is drawn first, so the list draws over it.
        boolean terminalUsable = canUseTerminal(minecraft);
        boolean hudVisible = canRenderRaidHud(minecraft) && ClientGameData.raidHudVisible();
        if (hudVisible && miniRadarOpen) {
            renderMiniRadar(graphics, minecraft, screenWidth, screenHeight);
        }
        if (!terminalUsable || !listOpen) {
            return;
        }
        renderList(graphics, minecraft, screenWidth, screenHeight);
    }

    // 函数：`renderList()` — 绘制手机外框、状态栏和当前页面；翻页时同时绘制前后两页做滑动动画。
    private static void renderList(GuiGraphics graphics, Minecraft minecraft, int screenWidth, int screenHeight) {
        // Worked example on an 854x480 screen: margin = max(8, round(15.37)) = 15; height =
        // min(450, max(270, 346)) = 346, which is under 360; width = round(346 * 0.64) = 221; x =
        // 854 - 221 - 15 = 618; y = max(15, 240 - 173) = 67.
        int margin = Math.max(8, Math.round(screenWidth * 0.018F));
        int height = Math.min(screenHeight - margin * 2, Math.max(270, Math.round(screenHeight * 0.72F)));
        height = Math.min(height, 360);
        int width = Math.round(height * 0.64F);
        width = Math.min(width, Math.max(168, screenWidth - margin * 2));
        int x = screenWidth - width - margin;
        int y = Math.max(margin, screenHeight / 2 - height / 2);
        int sideBezel = Math.max(13, width / 13);
        int topBezel = Math.max(28, height / 12);
        int bottomBezel = Math.max(18, height / 18);
        int pad = Math.max(10, width / 18);

        // The open animation runs 160 ms: the phone slides in from up to 22 px to the right while
        // alpha rises from a floor of 30 to 220.
        float open = animationProgress(listOpenedAt, 160L);
        float pageAnim = pageChangedAt <= 0L ? 1.0F : animationProgress(pageChangedAt, 220L);
        float easedOpen = ease(open);
        float easedPage = ease(pageAnim);
        int slide = Math.round((1.0F - easedOpen) * 22.0F);
        int alpha = Math.max(30, Math.round(220.0F * easedOpen));
        x += slide;

        phonePanel(graphics, x, y, width, height, alpha);

        int screenX = x + sideBezel;
        int screenY = y + topBezel;
        int screenW = width - sideBezel * 2;
        int screenH = height - topBezel - bottomBezel;
        drawStatusBar(graphics, minecraft, screenX, screenY, screenW, alpha);

        int contentX = screenX + pad;
        // Content starts below the status bar, at least 29 px under the top of the screen area.
        int contentY = screenY + Math.max(29, pad + 21);
        int contentW = screenW - pad * 2;
        int contentH = screenY + screenH - pad - contentY;
        // The scissor clips the sliding pages to the phone screen. It must be paired with the
        // m_280618_ call at the end of this method.
        graphics.m_280588_(screenX, screenY, screenX + screenW, screenY + screenH);

        // Both pages are drawn while the slide runs. The old page moves from 0 to -travel*dir and
        // the new one from +travel*dir to 0; at easedPage 0.5 each sits half a travel off-center.
        // The old page also fades to 65% alpha.
        if (pageAnim < 1.0F && previousPage != page) {
            int travel = screenW + pad * 2;
            int dir = pageSlideDirection < 0 ? -1 : 1;
            int currentOffset = Math.round((1.0F - easedPage) * travel) * dir;
            int previousOffset = -Math.round(easedPage * travel) * dir;
            renderTerminalPage(graphics, minecraft, previousPage, previousEntries, previousSelected, previousScroll,
                    contentX + previousOffset, contentY, contentW, contentH, Math.round(alpha * (1.0F - easedPage * 0.35F)));
            renderTerminalPage(graphics, minecraft, page, entries, selected, scroll, contentX + currentOffset, contentY, contentW, contentH, alpha);
        } else {
            renderTerminalPage(graphics, minecraft, page, entries, selected, scroll, contentX, contentY, contentW, contentH, alpha);
        }
        graphics.m_280618_();
    }

    // 函数：`renderTerminalPage()` — 渲染 Tracker/MAP 页面的共享内容：标题、列表、滚动、选中态和底部提示。
    private static void renderTerminalPage(GuiGraphics graphics, Minecraft minecraft, Page renderPage,
                                           List<LootRunNetwork.TrackerListEntry> renderEntries, int renderSelected, int renderScroll,
                                           int x, int y, int width, int height, int alpha) {
        // Layout from the top: title on the left, hint right-aligned on the same line, divider at
        // y+13, rows from y+23 at 30 px each, and footer 10 px above the bottom.
        Component title = Text.tr(Text.key(renderPage.titleKey));
        graphics.m_280614_(minecraft.f_91062_, title, x, y, withAlpha(0xFF36FF6E, alpha), false);
        Component hint = Text.tr(Text.key("hud.terminal.list_hint"));
        graphics.m_280614_(minecraft.f_91062_, hint, x + width - minecraft.f_91062_.m_92852_(hint), y, withAlpha(0xFF71A87F, alpha), false);
        graphics.m_280509_(x, y + 13, x + width, y + 14, withAlpha(0xFF2FD96C, Math.round(alpha * 0.28F)));

        int listY = y + 23;
        int rowH = 30;
        int footerY = y + height - 10;
        if (renderPage == Page.MAP) {
            int listH = Math.max(rowH, footerY - listY - 8);
            renderMapOptions(graphics, minecraft, x, listY, width, rowH, alpha, renderSelected);
        } else {
            int listH = Math.max(rowH, footerY - listY - 8);
            renderTrackerRows(graphics, minecraft, renderEntries, renderSelected, renderScroll, x, listY, width, listH, rowH, alpha);
        }
        String footer = fitText(minecraft, Text.tr(Text.key("hud.terminal.footer")).getString(), width);
        graphics.m_280056_(minecraft.f_91062_, footer, x, footerY, withAlpha(0xFF71A87F, alpha), false);
    }

    /**
     * Second MAP row. It is greyed with "--" when trackedDetailAvailable is false but can still be
     * selected; confirming it then does nothing, because openTrackedDetail returns on a blank id.
     */
    private static void renderDetailAction(GuiGraphics graphics, Minecraft minecraft, int x, int y, int width,
                                           int height, int alpha, boolean chosen) {
        boolean enabled = trackedDetailAvailable();
        drawTerminalRowBackground(graphics, x, y, width, height, chosen, false, alpha);
        drawRadarDot(graphics, x + 6, y + height / 2, LIST_DOT_SIZE,
                withAlpha(enabled ? 0xFFFFFFFF : 0xFF6D7472, alpha));
        Component label = Text.tr(Text.key("hud.terminal.open_detail"));
        graphics.m_280056_(minecraft.f_91062_,
                fitText(minecraft, label.getString(), width - 48),
                x + 17, y + 7,
                withAlpha(!enabled ? 0xFF6D7472 : chosen ? 0xFFFFFFFF : 0xFFB8FFCA, alpha), false);
        String state = enabled ? "OPEN" : "--";
        graphics.m_280056_(minecraft.f_91062_, state, x + width - minecraft.f_91062_.m_92895_(state) - 4, y + 7,
                withAlpha(enabled ? 0xFF36FF6E : 0xFF6D7472, alpha), false);
    }

    /**
     * Row 0 toggles the mini radar, and both its label and its ON/OFF state read miniRadarOpen
     * live on each frame; row 1 goes to renderDetailAction.
     */
    private static void renderMapOptions(GuiGraphics graphics, Minecraft minecraft, int x, int y, int width,
                                         int rowH, int alpha, int renderSelected) {
        for (int i = 0; i < MAP_OPTION_COUNT; i++) {
            int rowY = y + i * rowH;
            boolean chosen = i == renderSelected;
            if (i == 1) {
                renderDetailAction(graphics, minecraft, x, rowY, width, rowH - 2, alpha, chosen);
                continue;
            }
            drawTerminalRowBackground(graphics, x, rowY, width, rowH - 2, chosen, false, alpha);
            drawRadarDot(graphics, x + 6, rowY + rowH / 2 - 1, LIST_DOT_SIZE, withAlpha(0xFFFFD866, alpha));
            Component label = Text.tr(Text.key(miniRadarOpen ? "hud.terminal.map_close_mini" : "hud.terminal.map_open_mini"));
            graphics.m_280614_(minecraft.f_91062_, label, x + 17, rowY + 6, withAlpha(chosen ? 0xFFFFFFFF : 0xFFB8FFCA, alpha), false);
            String state = miniRadarOpen ? "ON" : "OFF";
            graphics.m_280056_(minecraft.f_91062_, state, x + width - minecraft.f_91062_.m_92895_(state) - 4, rowY + 6,
                    withAlpha(miniRadarOpen ? 0xFF36FF6E : 0xFF6D7472, alpha), false);
        }
    }

    /**
     * Draws only the rows that fit. The window is recomputed here from renderSelected and
     * renderScroll without writing back to the static scroll field.
     */
    private static void renderTrackerRows(GuiGraphics graphics, Minecraft minecraft,
                                          List<LootRunNetwork.TrackerListEntry> renderEntries, int renderSelected,
                                          int renderScroll, int x, int y, int width, int listH, int rowH, int alpha) {
        if (renderEntries.isEmpty()) {
            renderEmptyTerminalState(graphics, minecraft, x, y, width, listH, alpha);
            return;
        }
        // Example: listH 200 and rowH 30 give 6 visible rows. With 10 entries, scroll 0 and
        // selected 7, the scroll moves to 7 - 6 + 1 = 2, so rows 2 to 7 show and the selection is
        // the last one.
        int visible = Math.max(1, listH / rowH);
        int localScroll = Math.max(0, Math.min(renderScroll, Math.max(0, renderEntries.size() - visible)));
        int selectionForScroll = Math.max(0, Math.min(renderSelected, renderEntries.size() - 1));
        if (selectionForScroll < localScroll) {
            localScroll = selectionForScroll;
        }
        if (selectionForScroll >= localScroll + visible) {
            localScroll = selectionForScroll - visible + 1;
        }

        Vec3 playerPos = minecraft.f_91074_ != null ? minecraft.f_91074_.m_20182_() : null;
        // The list passes skipUsed=false, so a used extraction can still be marked nearest here,
        // unlike on the radar. The marked row gets the highlighted background and the localized
        // "nearest" status text.
        LootRunNetwork.TrackerListEntry nearestExtractionEntry = nearestExtractionEntry(renderEntries, playerPos, false);
        String nearestExtractionStatus = nearestExtractionEntry == null
                ? ""
                : Text.tr(Text.key("hud.terminal.status.nearest")).getString();
        for (int i = localScroll; i < renderEntries.size() && i < localScroll + visible; i++) {
            LootRunNetwork.TrackerListEntry entry = renderEntries.get(i);
            int rowY = y + (i - localScroll) * rowH;
            boolean current = matchesCurrent(entry);
            boolean chosen = i == renderSelected && renderSelected < renderEntries.size();
            boolean nearestExtraction = entry == nearestExtractionEntry;
            drawTerminalRowBackground(graphics, x, rowY, width, rowH - 2, chosen, current || nearestExtraction, alpha);

            String distanceText = "";
            int distanceWidth = 0;
            if (entry.hasPos() && playerPos != null) {
                int distance = distance(playerPos, entry.pos());
                distanceText = Text.tr(Text.key("hud.task_tracker.distance"), distance).getString();
                distanceWidth = minecraft.f_91062_.m_92895_(distanceText);
            }
            // Text width leaves room for the dot and for the distance label plus a 6 px gap, but
            // never drops below 26 px.
            int textWidth = Math.max(26, width - 24 - (distanceWidth > 0 ? distanceWidth + 6 : 0));
            drawRadarDot(graphics, x + 6, rowY + rowH / 2 - 1, LIST_DOT_SIZE, withAlpha(radarColor(entry, nearestExtraction), alpha));
            String name = displayName(entry).getString();
            graphics.m_280056_(minecraft.f_91062_, fitText(minecraft, name, textWidth), x + 17, rowY + 4,
                    withAlpha(current ? 0xFFFFD866 : 0xFFB8FFCA, alpha), false);
            String status = statusText(entry).getString();
            if (nearestExtraction) {
                status = nearestExtractionStatus;
            }
            graphics.m_280056_(minecraft.f_91062_, fitText(minecraft, status, textWidth), x + 17, rowY + 15,
                    withAlpha(statusColor(entry, nearestExtraction), alpha), false);
            if (!distanceText.isBlank()) {
                graphics.m_280056_(minecraft.f_91062_, distanceText, x + width - distanceWidth - 3, rowY + 10,
                        withAlpha(0xFF9EDDB0, alpha), false);
            }
        }
    }

    private static void renderEmptyTerminalState(GuiGraphics graphics, Minecraft minecraft, int x, int y, int width, int height, int alpha) {
        // Drawn whenever the page has no rows, which includes a page that has not had a reply yet.
        String text = "SYNCING...";
        graphics.m_280056_(minecraft.f_91062_, text,
                x + width / 2 - minecraft.f_91062_.m_92895_(text) / 2,
                y + height / 2 - 5,
                withAlpha(0xFF71A87F, Math.round(alpha * 0.7F)), false);
    }

    private static void drawTerminalRowBackground(GuiGraphics graphics, int x, int y, int width, int height,
                                                  boolean chosen, boolean marked, int alpha) {
        // A chosen row uses the highlight texture enlarged by 5 px on each side; a marked row gets
        // a dark fill and a yellow bar on the left edge; every row gets the faint bottom line.
        if (chosen) {
            drawTintedPanel(graphics, ROW_HIGHLIGHT_TEXTURE,
                    x - 5, y - 2, width + 10, height + 5,
                    withAlpha(0xFFFFFFFF, alpha), ROW_HIGHLIGHT_TEXTURE_WIDTH, ROW_HIGHLIGHT_TEXTURE_HEIGHT);
        } else if (marked) {
            graphics.m_280509_(x, y + 2, x + width, y + height - 1, withAlpha(0xFF0C2A16, Math.round(alpha * 0.38F)));
            graphics.m_280509_(x, y + 2, x + 2, y + height - 2, withAlpha(0xFFFFD866, Math.round(alpha * 0.85F)));
        } else {
            graphics.m_280509_(x, y + 2, x + width, y + height - 1, withAlpha(0xFF031008, Math.round(alpha * 0.2F)));
        }
        graphics.m_280509_(x + 1, y + height - 1, x + width - 1, y + height, withAlpha(0xFF2FD96C, Math.round(alpha * 0.18F)));
    }

    /**
     * On MAP, row 0 toggles the radar and closes the list, and row 1 opens the detail view. On
     * other pages the list stays open after a selection.
     */
    private static void confirmSelected() {
        if (page == Page.MAP) {
            if (selected == 0) {
                toggleMiniRadar();
                listOpen = false;
            } else {
                openTrackedDetail();
            }
            return;
        }
        if (entries.isEmpty()) {
            return;
        }
        selectCurrentTracker(false);
    }

    private static void selectCurrentTracker(boolean closeList) {
        // Nothing is sent when the entry is already the tracked one, when selectType finds no type
        // for it, or when it repeats the last key within HUD_TRACK_COOLDOWN_MILLIS.
        if (entries.isEmpty() || selected >= entries.size()) {
            return;
        }
        LootRunNetwork.TrackerListEntry entry = entries.get(Math.max(0, Math.min(selected, entries.size() - 1)));
        if (matchesCurrent(entry)) {
            return;
        }
        String type = selectType(entry);
        if (type.isBlank()) {
            return;
        }
        // Example: type PLAYER with id p1 gives key PLAYER|p1. Choosing a different entry changes
        // the key, so it is never debounced.
        String key = type + "|" + entry.id();
        long now = System.currentTimeMillis();
        if (key.equals(lastHudTrackKey) && now - lastHudTrackAt < HUD_TRACK_COOLDOWN_MILLIS) {
            return;
        }
        lastHudTrackKey = key;
        lastHudTrackAt = now;
        LootRunNetwork.setTaskTrackerSelection(type, entry.id(), false);
        if (closeList) {
            listOpen = false;
        }
    }

    /**
     * True for any tracker type except NONE, provided ClientGameData.trackerId() is not blank.
     */
    private static boolean trackedDetailAvailable() {
        ClientGameData.TrackerType type = ClientGameData.trackerType();
        return switch (type) {
            case TASK -> !ClientGameData.trackerId().isBlank();
            case PLAYER -> !ClientGameData.trackerId().isBlank();
            case EXTRACTION -> !ClientGameData.trackerId().isBlank();
            case NONE -> false;
        };
    }

    private static void openTrackedDetail() {
        String id = ClientGameData.trackerId();
        if (id.isBlank()) {
            return;
        }
        ClientGameData.TrackerType type = ClientGameData.trackerType();
        // Maps the tracker type to the detail page name sent to the server: TASK to "current",
        // PLAYER to "team", EXTRACTION to "extraction". NONE sends nothing and leaves the list
        // open.
        String detailPage = switch (type) {
            case TASK -> "current";
            case PLAYER -> "team";
            case EXTRACTION -> "extraction";
            case NONE -> "";
        };
        if (detailPage.isBlank()) {
            return;
        }
        LootRunNetwork.requestPlayerTaskTerminal(detailPage, id, false);
        listOpen = false;
    }

    // 函数：`selectType()` — 按条目类型决定发送给服务端的追踪类型；无坐标且仍在加载的条目不可选。
    private static String selectType(LootRunNetwork.TrackerListEntry entry) {
        // && binds tighter than ||, so only a null entry, or an entry that is still loading and
        // has no position, is rejected; a loading entry that has a position passes this check.
        if (entry == null || !entry.hasPos() && loadingStatus(entry.status())) {
            return "";
        }
        if ("PLAYER".equalsIgnoreCase(entry.type())) {
            return "PLAYER";
        }
        // The match is exact, so the EXTRACTION_LOADING type falls through to "" and cannot be
        // selected.
        if ("EXTRACTION".equalsIgnoreCase(entry.type())) {
            return "EXTRACTION";
        }
        if (entry.type() != null && entry.type().toUpperCase(Locale.ROOT).startsWith("TASK")) {
            return "TASK";
        }
        return "";
    }

    private static void scheduleListRefresh(long delayMillis) {
        // MAP rows are local options and the radar data comes from requestMap, so this page never
        // schedules a list request.
        if (page == Page.MAP) {
            listRefreshPending = false;
            listRefreshDueAt = 0L;
            return;
        }
        listRefreshPending = true;
        // A negative delay is clamped to 0, which makes the refresh due on the next tick.
        listRefreshDueAt = System.currentTimeMillis() + Math.max(0L, delayMillis);
    }

    // 函数：`refreshListIfDue()` — 刷新到期且不在冷却中时，向服务端请求当前页列表。
    private static void refreshListIfDue() {
        if (!listOpen || !listRefreshPending || page == Page.MAP) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < listRefreshDueAt) {
            return;
        }
        // Clearing pending before the cooldown check drops a refresh that lands inside the
        // cooldown. Example: TASK requested at t=1000 and due again at t=1500 gives 500 < 900, so
        // nothing is sent and the cached rows stay.
        listRefreshPending = false;
        long lastRequest = lastListRequestAt[page.ordinal()];
        if (lastRequest > 0L && now - lastRequest < LIST_REFRESH_COOLDOWN_MILLIS) {
            return;
        }
        lastListRequestAt[page.ordinal()] = now;
        LootRunNetwork.requestTrackerList(page.wire);
    }

    private static void requestMap() {
        // Sent once per radar opening from clientTick; the reply lands in mapEntries through
        // acceptEntries.
        LootRunNetwork.requestTrackerList(Page.MAP.wire);
    }

    // 函数：`pageFromWire()` — 把网络传来的页面名解析为 Page，未知时返回 null。
    private static Page pageFromWire(String rawType) {
        if (rawType == null) {
            return null;
        }
        for (Page value : Page.values()) {
            // Matching ignores case, so "task" and "TASK" both resolve to Page.TASK.
            if (rawType.equalsIgnoreCase(value.wire)) {
                return value;
            }
        }
        return null;
    }

    private static List<LootRunNetwork.TrackerListEntry> cachedEntries(Page targetPage) {
        if (targetPage == Page.PLAYER) {
            return playerEntries;
        }
        if (targetPage == Page.EXTRACTION) {
            return extractionEntries;
        }
        if (targetPage == Page.TASK) {
            return taskEntries;
        }
        // MAP gets an immutable empty list; callers only copy from it, except acceptEntries, which
        // sends MAP to mapEntries first.
        return List.of();
    }

    // 函数：`canUseTerminal()` — HUD 可显示且主手或副手持有终端时才可操作。
    private static boolean canUseTerminal(Minecraft minecraft) {
        if (!canRenderRaidHud(minecraft)) {
            return false;
        }
        // Reading f_91074_ directly relies on canRenderRaidHud having just rejected a null
        // f_91074_.
        ItemStack mainHand = minecraft.f_91074_.m_21205_();
        ItemStack offhand = minecraft.f_91074_.m_21206_();
        return LootRunMod.isExtractionTerminal(mainHand) || LootRunMod.isExtractionTerminal(offhand);
    }

    // 函数：`canRenderRaidHud()` — 玩家存在且 ClientGameData 报告对局进行中时才显示 HUD。
    private static boolean canRenderRaidHud(Minecraft minecraft) {
        return minecraft != null && minecraft.f_91074_ != null && ClientGameData.raidActive();
    }

    // 函数：`preloadTerminalTextures()` — 首次可用时预加载所有终端纹理。
    private static void preloadTerminalTextures(Minecraft minecraft) {
        // The flag is set only after all six calls, and it is never reset, so the load runs once
        // per game session.
        if (terminalTexturesPreloaded || minecraft == null || minecraft.m_91097_() == null) {
            return;
        }
        minecraft.m_91097_().m_118506_(PHONE_FRAME_TEXTURE);
        minecraft.m_91097_().m_118506_(RADAR_BASE_TEXTURE);
        minecraft.m_91097_().m_118506_(RADAR_SWEEP_TEXTURE);
        minecraft.m_91097_().m_118506_(RADAR_DOT_TEXTURE);
        minecraft.m_91097_().m_118506_(RADAR_ARROW_TEXTURE);
        minecraft.m_91097_().m_118506_(ROW_HIGHLIGHT_TEXTURE);
        terminalTexturesPreloaded = true;
    }

    /**
     * Closes the list and cancels any pending refresh; the radar, caches, page and selection are
     * left as they are.
     */
    private static void resetTransientState() {
        listOpen = false;
        listRefreshPending = false;
        listRefreshDueAt = 0L;
    }

    // 函数：`handleTerminalUse()` — 潜行使用时切换 HUD 可见性，否则开关终端列表。
    public static void handleTerminalUse(boolean shiftDown) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!canUseTerminal(minecraft) || minecraft.f_91080_ != null) {
            return;
        }
        // Shift use toggles the whole raid HUD and always closes the list, whatever its state
        // before.
        if (shiftDown) {
            ClientGameData.toggleRaidHudVisible();
            resetTransientState();
            return;
        }
        long now = System.currentTimeMillis();
        if (listOpen) {
            resetTransientState();
            return;
        }
        openList(now);
    }

    private static void ensureDefaultMiniRadar() {
        // Called every tick. It reopens the radar whenever the HUD is visible, unless the user
        // closed it.
        if (!ClientGameData.raidHudVisible() || miniRadarOpen || miniRadarUserClosed) {
            return;
        }
        openMiniRadar();
    }

    private static void openList(long now) {
        // The list first shows the cached rows at the top with the open animation restarted, and
        // then asks the server again after 240 ms.
        listOpen = true;
        listOpenedAt = now;
        selected = 0;
        scroll = 0;
        entries.clear();
        entries.addAll(cachedEntries(page));
        clampSelection();
        scheduleListRefresh(LIST_OPEN_REFRESH_DELAY_MILLIS);
    }

    private static void toggleMiniRadar() {
        if (miniRadarOpen) {
            closeMiniRadar();
        } else {
            openMiniRadar();
        }
    }

    // 函数：`toggleMiniRadarFromScreen()` — 供界面调用的小雷达开关。
    public static void toggleMiniRadarFromScreen() {
        // Closes when the radar is open, and also when it is shut but miniRadarUserClosed is
        // false, for example after closeAllRadars. The close sets the flag, so
        // ensureDefaultMiniRadar leaves the radar shut. It opens only when the radar is shut by
        // the user.
        if (miniRadarOpen || !miniRadarUserClosed) {
            closeMiniRadar();
        } else {
            openMiniRadar();
        }
    }

    public static boolean isMiniRadarOpen() {
        return miniRadarOpen;
    }

    private static void openMiniRadar() {
        miniRadarOpen = true;
        // Opening clears the user-closed flag, and closeMiniRadar sets it, which is what stops
        // ensureDefaultMiniRadar from reopening.
        miniRadarUserClosed = false;
        miniRadarOpenedAt = System.currentTimeMillis();
        radarOpenedAt = miniRadarOpenedAt;
        radarInitialRequestPending = true;
        // Local seeding gives the radar markers at once, before the delayed MAP reply replaces
        // them.
        seedLocalRadarEntries();
        LootRunNetwork.setRaidRadarOpen(true);
    }

    private static void closeMiniRadar() {
        boolean wasOpen = miniRadarOpen;
        miniRadarOpen = false;
        miniRadarUserClosed = true;
        miniRadarOpenedAt = 0L;
        radarInitialRequestPending = false;
        radarViewCenterSet = false;
        // The server is told only on an actual open-to-closed change, so repeated closes send a
        // single message.
        if (wasOpen) {
            LootRunNetwork.setRaidRadarOpen(false);
        }
    }

    private static void closeAllRadars() {
        // Unlike closeMiniRadar, this leaves miniRadarUserClosed untouched, so a forced close is
        // not remembered as the user's choice.
        boolean wasOpen = miniRadarOpen;
        miniRadarOpen = false;
        radarOpenedAt = 0L;
        miniRadarOpenedAt = 0L;
        radarInitialRequestPending = false;
        radarViewCenterSet = false;
        if (wasOpen) {
            LootRunNetwork.setRaidRadarOpen(false);
        }
    }

    // 函数：`clampSelection()` — 把选中项和滚动位置限制在当前页的有效范围内。
    private static void clampSelection() {
        // Example: with 3 entries and selected 5, selected becomes 2. scroll is then capped at
        // selected, so it never points past the chosen row.
        if (page == Page.MAP) {
            selected = Math.max(0, Math.min(selected, MAP_OPTION_COUNT - 1));
            scroll = 0;
            return;
        }
        if (entries.isEmpty()) {
            selected = 0;
            scroll = 0;
            return;
        }
        selected = Math.max(0, Math.min(selected, entries.size() - 1));
        scroll = Math.max(0, Math.min(scroll, selected));
    }

    private static boolean matchesCurrent(LootRunNetwork.TrackerListEntry entry) {
        // Rows still loading are never current. Any type other than PLAYER or EXTRACTION,
        // including null, is checked as a TASK tracker.
        if (entry == null || loadingStatus(entry.status())) {
            return false;
        }
        if ("PLAYER".equalsIgnoreCase(entry.type())) {
            return ClientGameData.trackerMatches(ClientGameData.TrackerType.PLAYER, entry.id());
        }
        if ("EXTRACTION".equalsIgnoreCase(entry.type())) {
            return ClientGameData.trackerMatches(ClientGameData.TrackerType.EXTRACTION, entry.id());
        }
        return ClientGameData.trackerMatches(ClientGameData.TrackerType.TASK, entry.id());
    }

    // 函数：`displayName()` — 按条目类型生成列表中显示的名称。
    private static Component displayName(LootRunNetwork.TrackerListEntry entry) {
        // EXTRACTION_LOADING is tested before the generic TASK prefix and EXTRACTION checks; other
        // types show the raw name as literal text.
        if ("EXTRACTION_LOADING".equalsIgnoreCase(entry.type())) {
            return Text.tr(Text.key("hud.terminal.loading_extraction_name"));
        }
        if (entry.type() != null && entry.type().toUpperCase(Locale.ROOT).startsWith("TASK")) {
            return Text.taskText(entry.name());
        }
        if ("EXTRACTION".equalsIgnoreCase(entry.type())) {
            return Text.tr(Text.key("hud.tracker.extraction"), entry.name());
        }
        return Component.m_237113_(entry.name());
    }

    // 函数：`statusText()` — 生成 Tracker 列表行的状态副标题。
    private static Component statusText(LootRunNetwork.TrackerListEntry entry) {
        // Loading entries show a progress percentage, and an active extraction shows the "safe"
        // key. The listed statuses map to hud.terminal.status.<status>, and anything else is shown
        // verbatim. These checks are case-sensitive, unlike statusColor.
        String status = entry.status() == null ? "" : entry.status();
        if (loadingStatus(status)) {
            int progress = loadingProgress(status);
            if ("EXTRACTION_LOADING".equalsIgnoreCase(entry.type()) || "EXTRACTION".equalsIgnoreCase(entry.type())) {
                return Text.tr(Text.key("hud.terminal.status.loading_extraction"), progress);
            }
            return Text.tr(Text.key("hud.terminal.status.loading_task"), progress);
        }
        if ("EXTRACTION".equalsIgnoreCase(entry.type()) && "active".equals(status)) {
            return Text.tr(Text.key("hud.terminal.status.safe"));
        }
        if ("used".equals(status)) {
            return Text.tr(Text.key("hud.terminal.status.used"));
        }
        if ("completed".equals(status) || "failed".equals(status) || "active".equals(status) || "down".equals(status)) {
            return Text.tr(Text.key("hud.terminal.status." + status));
        }
        return Component.m_237113_(status);
    }

    // 函数：`loadingStatus()` — 状态是否为 "loading:<进度>" 格式。
    private static boolean loadingStatus(String status) {
        return status != null && status.startsWith("loading:");
    }

    // 函数：`loadingProgress()` — 解析加载进度并限制在 0–99，格式错误时返回 0。
    private static int loadingProgress(String status) {
        // Examples: "loading:42" gives 42, "loading:150" gives 99, "loading:-5" gives 0, and
        // "loading:abc" gives 0 through the caught exception.
        if (!loadingStatus(status)) {
            return 0;
        }
        try {
            return Math.max(0, Math.min(99, Integer.parseInt(status.substring("loading:".length()))));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    // 函数：`distance()` — 玩家到方块中心的距离，四舍五入为整数。
    private static int distance(Vec3 player, BlockPos pos) {
        // Measured from the block's center in all three axes, unlike the radar, which uses only
        // X/Z.
        return Math.max(0, (int) Math.round(Math.sqrt(squaredDistance(player, pos))));
    }

    // 函数：`squaredDistance()` — 玩家到方块中心的距离平方。
    private static double squaredDistance(Vec3 player, BlockPos pos) {
        double dx = pos.m_123341_() + 0.5D - player.f_82479_;
        double dy = pos.m_123342_() + 0.5D - player.f_82480_;
        double dz = pos.m_123343_() + 0.5D - player.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    private static void renderMiniRadar(GuiGraphics graphics, Minecraft minecraft, int screenWidth, int screenHeight) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        // The size is 24% of the shorter screen side, clamped to 92..130 and forced even so that
        // mapSize / 2 is the exact center. Example: a 480 px height gives 115, which becomes 114.
        int mapSize = Math.max(92, Math.min(130, Math.round(Math.min(screenWidth, screenHeight) * 0.24F)));
        if ((mapSize & 1) == 1) {
            mapSize--;
        }
        renderRadarAt(graphics, minecraft, 8, 8, mapSize, true, miniRadarOpenedAt);
    }

    // 函数：`renderRadarAt()` — 在指定位置绘制雷达底图、扫描线、各类标记点和玩家箭头。
    private static void renderRadarAt(GuiGraphics graphics, Minecraft minecraft, int left, int top, int mapSize,
                                      boolean compact, long openedAt) {
        if (minecraft.f_91074_ == null) {
            return;
        }

        // The compact radar fades in over 120 ms with alpha from 60 to 215; the larger variant
        // uses 160 ms and 45 to 240.
        float open = ease(animationProgress(openedAt, compact ? 120L : 160L));
        int alpha = Math.max(compact ? 60 : 45, Math.min(compact ? 215 : 240, Math.round(open * (compact ? 215.0F : 240.0F))));
        int centerX = left + mapSize / 2;
        int centerY = top + mapSize / 2;
        int radius = mapSize / 2 - (compact ? 5 : 8);
        int right = left + mapSize;
        int bottom = top + mapSize;

        int range = radarRange(minecraft);
        // The view center must be updated before any point is plotted, because radarPlot measures
        // from it.
        updateRadarViewCenter(minecraft, range);

        drawTexturedPanel(graphics, RADAR_BASE_TEXTURE, left, top, mapSize, mapSize, 256, 256);
        drawRadarSweep(graphics, centerX, centerY, mapSize);

        if (compact) {
            String rangeText = "R" + range;
            graphics.m_280056_(minecraft.f_91062_, rangeText, left + 6, top + 6, withAlpha(0xFFB8FFCA, alpha), true);
        } else {
            graphics.m_280056_(minecraft.f_91062_, "N", centerX - minecraft.f_91062_.m_92895_("N") / 2, centerY - radius - 13,
                    withAlpha(0xFFB8FFCA, alpha), true);
            graphics.m_280056_(minecraft.f_91062_, "TACTICAL", left + 8, top + 7, withAlpha(0xFF36FF6E, alpha), true);
            String rangeText = "RANGE " + range + "m";
            graphics.m_280056_(minecraft.f_91062_, rangeText,
                    right - 8 - minecraft.f_91062_.m_92895_(rangeText), top + 7, withAlpha(0xFFB8FFCA, alpha), true);
            String zoomText = "ZOOM " + (radarRangeIndex + 1) + "/" + RADAR_RANGES.length;
            graphics.m_280056_(minecraft.f_91062_, zoomText,
                    right - 8 - minecraft.f_91062_.m_92895_(zoomText), top + 18, withAlpha(0xFF71A87F, alpha), true);
        }

        // The scissor keeps dots and the arrow inside the radar square; it is paired with the
        // m_280618_ call after the arrow.
        graphics.m_280588_(left, top, right, bottom);
        int dotSize = compact ? MINI_RADAR_DOT_SIZE : RADAR_DOT_SIZE;
        boolean freshTeamPositions = ClientGameData.teamPositionsFresh();
        Vec3 playerPos = minecraft.f_91074_.m_20182_();
        LootRunNetwork.TrackerListEntry nearestRadarExtraction = nearestExtractionEntry(mapEntries, playerPos, true);
        for (LootRunNetwork.TrackerListEntry entry : mapEntries) {
            if (entry == null || !entry.hasPos() || "ANCHOR".equalsIgnoreCase(entry.type())) {
                continue;
            }
            // The player's own entry is skipped. Listed players are also skipped while team
            // positions are fresh, because the team loop below draws them from newer data.
            if (entry.self() || freshTeamPositions && "PLAYER".equalsIgnoreCase(entry.type())) {
                continue;
            }
            boolean nearestExtraction = entry == nearestRadarExtraction;
            plotRadarPoint(graphics, minecraft, entry.pos(), centerX, centerY, radius, range,
                    radarColor(entry, nearestExtraction), dotSize, false);
        }
        // Team positions whose dimension string differs from the player's current level are
        // skipped, as are stale ones.
        String currentDimension = minecraft.f_91074_.m_9236_().m_46472_().m_135782_().toString();
        long now = System.currentTimeMillis();
        for (ClientGameData.TeamPosition position : ClientGameData.teamPositions()) {
            if (position == null || position.stale(now) || !currentDimension.equals(position.dimension())) {
                continue;
            }
            plotRadarPoint(graphics, minecraft, position.pos(), centerX, centerY, radius, range,
                    0xFFFFFFFF, dotSize, false);
        }
        // The arrow is plotted relative to the view center like every other point, so it sits
        // off-center while the player moves inside the dead zone.
        RadarPlot playerPlot = radarPlot(minecraft, minecraft.f_91074_.m_20183_(), centerX, centerY, radius, range, false);
        drawPlayerArrow(graphics, minecraft, playerPlot.x(), playerPlot.y(), dotSize, alpha);
        graphics.m_280618_();

        if (!compact) {
            int legendY = bottom - 14;
            int legendX = left + 8;
            legendX = drawLegendItem(graphics, minecraft, legendX, legendY, "Task", 0xFFFFD866, alpha);
            legendX = drawLegendItem(graphics, minecraft, legendX, legendY, "Exit", 0xFFFF4444, alpha);
            legendX = drawLegendItem(graphics, minecraft, legendX, legendY, "Used", 0xFF6D7472, alpha);
            drawLegendItem(graphics, minecraft, legendX, legendY, "Team", 0xFFFFFFFF, alpha);
        }
    }

    /**
     * Builds radar markers from local ClientGameData so the radar has content before the server's
     * MAP list arrives; it always clears first, even when there is no player.
     */
    private static void seedLocalRadarEntries() {
        Minecraft minecraft = Minecraft.m_91087_();
        mapEntries.clear();
        if (minecraft == null || minecraft.f_91074_ == null) {
            return;
        }
        if (ClientGameData.taskTrackerHasTarget()) {
            mapEntries.add(new LootRunNetwork.TrackerListEntry("TASK_MAIN", "tracked",
                    ClientGameData.taskTrackerName(), "active", ClientGameData.taskTrackerTarget(), true, false));
        }
        int index = 0;
        // Extraction names are 1-based positions in the view list, and index advances even for
        // skipped entries. Example: if the second view has no position, the third is still named
        // "3".
        for (ClientGameData.RaidExtractionPointView point : ClientGameData.extractionPointViews()) {
            if (point != null && point.pos() != null) {
                mapEntries.add(new LootRunNetwork.TrackerListEntry("EXTRACTION", point.id(),
                        Integer.toString(index + 1), "active", point.pos(), true, false));
            }
            index++;
        }
        String currentDimension = minecraft.f_91074_.m_9236_().m_46472_().m_135782_().toString();
        long now = System.currentTimeMillis();
        for (ClientGameData.TeamPosition position : ClientGameData.teamPositions()) {
            if (position == null || position.stale(now) || !currentDimension.equals(position.dimension())) {
                continue;
            }
            mapEntries.add(new LootRunNetwork.TrackerListEntry("PLAYER", position.playerId().toString(),
                    position.name(), position.status(), position.pos(), true, false));
        }
    }

    // 函数：`radarRange()` — 当前缩放档位对应的雷达范围。
    private static int radarRange(Minecraft minecraft) {
        // Clamping keeps any radarRangeIndex value inside the five entries.
        return RADAR_RANGES[Math.max(0, Math.min(RADAR_RANGES.length - 1, radarRangeIndex))];
    }

    // 函数：`updateRadarViewCenter()` — 玩家离开死区后拖动雷达视图中心跟随。
    private static void updateRadarViewCenter(Minecraft minecraft, int range) {
        if (minecraft == null || minecraft.f_91074_ == null) {
            return;
        }
        double playerX = minecraft.f_91074_.m_20185_();
        double playerZ = minecraft.f_91074_.m_20189_();
        // The first call after a reset snaps to the player and returns, so no shift is applied on
        // that frame.
        if (!radarViewCenterSet) {
            radarViewCenterX = playerX;
            radarViewCenterZ = playerZ;
            radarViewCenterSet = true;
            return;
        }

        double dx = playerX - radarViewCenterX;
        double dz = playerZ - radarViewCenterZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double deadZone = Math.max(12.0D, range * RADAR_VIEW_DEAD_ZONE_RATIO);
        // Moves the center just far enough to put the player back on the dead-zone edge. Example:
        // range 160 gives a zone of 44.8; a player 60 blocks east moves the center 15.2 blocks
        // east.
        if (distance > deadZone) {
            double shift = distance - deadZone;
            radarViewCenterX += dx / distance * shift;
            radarViewCenterZ += dz / distance * shift;
        }
    }

    // 函数：`radarColor()` — 按条目类型和状态选择雷达点颜色。
    private static int radarColor(LootRunNetwork.TrackerListEntry entry, boolean nearestExtraction) {
        // Type and status are normalized for case here, so "player" and "PLAYER" get the same
        // color.
        String type = entry.type() == null ? "" : entry.type().toUpperCase(Locale.ROOT);
        String status = entry.status() == null ? "" : entry.status().toLowerCase(Locale.ROOT);
        if ("PLAYER".equals(type)) {
            return 0xFFFFFFFF;
        }
        if ("EXTRACTION".equals(type)) {
            return "used".equals(status) ? 0xFF6D7472 : 0xFFFF4444;
        }
        if (type.startsWith("TASK")) {
            return 0xFFFFD866;
        }
        return 0xFFB8C1CC;
    }

    // 函数：`plotRadarPoint()` — 绘制单个雷达点；超出范围的点贴在边缘并降低透明度。
    private static void plotRadarPoint(GuiGraphics graphics, Minecraft minecraft, BlockPos pos, int centerX, int centerY,
                                       int radius, int range, int color, int dotSize, boolean forceCenter) {
        // Points beyond range are pinned near the rim and their alpha is forced to 190.
        RadarPlot plot = radarPlot(minecraft, pos, centerX, centerY, radius, range, forceCenter);
        int renderColor = plot.outside() ? withAlpha(color, 190) : color;
        drawRadarDot(graphics, plot.x(), plot.y(), dotSize, renderColor);
    }

    private record RadarPlot(int x, int y, boolean outside) {
    }

    /**
     * Maps world X/Z relative to the view center onto the radar disc, with world Z running down
     * the screen. Distances are scaled linearly to the range and clamped at the rim.
     */
    private static RadarPlot radarPlot(Minecraft minecraft, BlockPos pos, int centerX, int centerY, int radius,
                                       int range, boolean forceCenter) {
        if (minecraft.f_91074_ == null) {
            return new RadarPlot(centerX, centerY, false);
        }
        double dx = pos.m_123341_() + 0.5D - radarViewCenterX;
        double dz = pos.m_123343_() + 0.5D - radarViewCenterZ;
        double limit = Math.max(1.0D, range);
        double distance = Math.sqrt(dx * dx + dz * dz);
        boolean outside = distance > limit;
        double clampedDistance = outside ? limit : distance;
        // Points within 0.001 blocks of the center get a zero direction, avoiding a division by
        // zero.
        double nx = distance <= 0.001D ? 0.0D : dx / distance;
        double nz = distance <= 0.001D ? 0.0D : dz / distance;
        // Example: radius 52 and range 160, a point 80 blocks east is inside, so x = center +
        // round(0.5 * 43) = center + 22. A point 300 blocks away is outside and sits at 48 px.
        int plotRadius = outside ? radius - 4 : radius - 9;
        int x = forceCenter ? centerX : centerX + (int) Math.round(nx * (clampedDistance / limit) * plotRadius);
        int y = forceCenter ? centerY : centerY + (int) Math.round(nz * (clampedDistance / limit) * plotRadius);
        return new RadarPlot(x, y, outside);
    }

    private static int drawLegendItem(GuiGraphics graphics, Minecraft minecraft, int x, int y, String label, int color, int alpha) {
        drawLegendDot(graphics, x, y + 3, color, alpha);
        graphics.m_280056_(minecraft.f_91062_, label, x + 8, y, withAlpha(0xFFC9D4DA, alpha), true);
        // Returns the x for the next legend item: 8 px before the label, its text width, then a 13
        // px gap.
        return x + 14 + minecraft.f_91062_.m_92895_(label) + 7;
    }

    private static void drawLegendDot(GuiGraphics graphics, int x, int y, int color, int alpha) {
        drawRadarDot(graphics, x + 3, y + 3, 6, withAlpha(color, alpha));
    }

    // 函数：`animationProgress()` — 从开始时间算出 0–1 的动画进度；未开始时视为已完成。
    private static float animationProgress(long startedAt, long durationMs) {
        if (startedAt <= 0L) {
            return 1.0F;
        }
        long elapsed = System.currentTimeMillis() - startedAt;
        return Math.max(0.0F, Math.min(1.0F, (float) elapsed / Math.max(1L, durationMs)));
    }

    private static float ease(float value) {
        // Smoothstep 3v^2 - 2v^3: 0 and 1 stay fixed, 0.5 stays 0.5, and 0.25 becomes 0.15625.
        return value * value * (3.0F - 2.0F * value);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte with alpha clamped to 0..255. Example: withAlpha(0xFF36FF6E,
        // 128) gives 0x8036FF6E.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    private static void drawTexturedPanel(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                                          int textureWidth, int textureHeight) {
        graphics.m_280411_(texture, x, y, width, height,
                0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    private static void drawTintedPanel(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                                        int color, int textureWidth, int textureHeight) {
        // A fully transparent color draws nothing. Otherwise the shader color is reset to white
        // afterwards, so later draws are not tinted.
        int alpha = color >>> 24 & 0xFF;
        if (alpha <= 0) {
            return;
        }
        graphics.m_280246_((color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, alpha / 255.0F);
        drawTexturedPanel(graphics, texture, x, y, width, height, textureWidth, textureHeight);
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void drawRadarDot(GuiGraphics graphics, int centerX, int centerY, int size, int color) {
        if (size <= 0) {
            return;
        }
        int alpha = color >>> 24 & 0xFF;
        if (alpha <= 0) {
            return;
        }
        graphics.m_280246_((color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, alpha / 255.0F);
        // 以中心点为基准绘制 size×size 的点纹理。
        drawTexturedPanel(graphics, RADAR_DOT_TEXTURE, centerX - size / 2, centerY - size / 2, size, size, 16, 16);
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    // 函数：`sortedEntries()` — 按优先级、距离和名称排序条目。
    private static List<LootRunNetwork.TrackerListEntry> sortedEntries(List<LootRunNetwork.TrackerListEntry> source) {
        // Sorts a copy, leaving source untouched. Rows with no position go last within their
        // bucket, and ties fall back to the display name, ignoring case.
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 player = minecraft == null || minecraft.f_91074_ == null ? Vec3.f_82478_ : minecraft.f_91074_.m_20182_();
        List<LootRunNetwork.TrackerListEntry> sorted = new ArrayList<>(source);
        sorted.sort(Comparator.comparingInt(RaidTerminalHud::sortBucket)
                .thenComparingInt(entry -> entry.hasPos() ? distance(player, entry.pos()) : Integer.MAX_VALUE)
                .thenComparing(entry -> displayName(entry).getString(), String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    // 函数：`sortBucket()` — 排序优先级：倒地队友、未结束任务、撤离点、队友、其他。
    private static int sortBucket(LootRunNetwork.TrackerListEntry entry) {
        // Example order: a downed player (0), an active task (1), any extraction (2), a healthy
        // player (3); completed or failed tasks and unknown types fall into 4.
        String type = entry.type() == null ? "" : entry.type().toUpperCase(Locale.ROOT);
        String status = entry.status() == null ? "" : entry.status().toLowerCase(Locale.ROOT);
        if ("PLAYER".equals(type) && "down".equals(status)) {
            return 0;
        }
        if (type.startsWith("TASK") && !status.equals("completed") && !status.equals("failed")) {
            return 1;
        }
        if ("EXTRACTION".equals(type) || "EXTRACTION_LOADING".equals(type)) {
            return 2;
        }
        if ("PLAYER".equals(type)) {
            return 3;
        }
        return 4;
    }

    // 函数：`nearestExtractionEntry()` — 找出离玩家最近的撤离点条目，可选择跳过已使用的，用于高亮显示。
    private static LootRunNetwork.TrackerListEntry nearestExtractionEntry(List<LootRunNetwork.TrackerListEntry> source,
                                                                          Vec3 player, boolean skipUsed) {
        if (player == null || source == null || source.isEmpty()) {
            return null;
        }
        LootRunNetwork.TrackerListEntry nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Compares squared distances, which needs no square root. On equal distances the earlier
        // entry stays the nearest.
        for (LootRunNetwork.TrackerListEntry entry : source) {
            if (entry == null || !entry.hasPos() || !"EXTRACTION".equalsIgnoreCase(entry.type())) {
                continue;
            }
            if (skipUsed && "used".equalsIgnoreCase(entry.status())) {
                continue;
            }
            double candidateDistance = squaredDistance(player, entry.pos());
            if (candidateDistance < nearestDistance) {
                nearestDistance = candidateDistance;
                nearest = entry;
            }
        }
        return nearest;
    }

    // 函数：`statusColor()` — 按状态选择 Tracker 列表行副标题的颜色。
    private static int statusColor(LootRunNetwork.TrackerListEntry entry, boolean nearestExtraction) {
        String status = entry.status() == null ? "" : entry.status().toLowerCase(Locale.ROOT);
        // A nearest extraction overrides every status color with yellow, matching the "nearest"
        // text that renderTrackerRows puts in place of its status.
        if (nearestExtraction) {
            return 0xFFFFD866;
        }
        if (loadingStatus(status)) {
            return 0xFFFFD866;
        }
        if ("used".equals(status)) {
            return 0xFF6D7472;
        }
        if ("down".equals(status) || "failed".equals(status)) {
            return 0xFFFF6B6B;
        }
        if ("completed".equals(status)) {
            return 0xFF54E58A;
        }
        return 0xFF71A87F;
    }

    private static String fitText(Minecraft minecraft, String text, int maxWidth) {
        // Example: when text is wider than maxWidth, the body is cut to maxWidth minus the width
        // of "..." and the suffix is appended, so the result fits maxWidth.
        if (text == null || text.isBlank() || maxWidth <= 0) {
            return "";
        }
        if (minecraft.f_91062_.m_92895_(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int bodyWidth = Math.max(0, maxWidth - minecraft.f_91062_.m_92895_(suffix));
        return minecraft.f_91062_.m_92834_(text, bodyWidth) + suffix;
    }

    private static void phonePanel(GuiGraphics graphics, int x, int y, int width, int height, int alpha) {
        drawTintedPanel(graphics, PHONE_FRAME_TEXTURE, x, y, width, height,
                withAlpha(0xFFFFFFFF, alpha), PHONE_TEXTURE_WIDTH, PHONE_TEXTURE_HEIGHT);
    }

    private static void drawStatusBar(GuiGraphics graphics, Minecraft minecraft, int x, int y, int width, int alpha) {
        int textY = y + 5;
        graphics.m_280056_(minecraft.f_91062_, "LTE", x + 8, textY, withAlpha(0xFF71A87F, alpha), false);
        // Shows the current page's wire name. During a slide this label already shows the new
        // page.
        graphics.m_280056_(minecraft.f_91062_, "CH-" + page.wire, x + 34, textY, withAlpha(0xFF36FF6E, alpha), false);

        int barsX = x + width - 46;
        // Four signal bars with heights 3, 5, 7 and 9 px, bottom-aligned at textY + 8 and spaced 4
        // px apart.
        for (int i = 0; i < 4; i++) {
            int h = 3 + i * 2;
            graphics.m_280509_(barsX + i * 4, textY + 8 - h, barsX + i * 4 + 2, textY + 8, withAlpha(0xFF36FF6E, alpha));
        }

        int batteryX = x + width - 25;
        graphics.m_280509_(batteryX, textY + 1, batteryX + 16, textY + 8, withAlpha(0xFF71A87F, alpha));
        graphics.m_280509_(batteryX + 1, textY + 2, batteryX + 13, textY + 7, withAlpha(0xFF050807, alpha));
        graphics.m_280509_(batteryX + 14, textY + 3, batteryX + 17, textY + 6, withAlpha(0xFF71A87F, alpha));
        graphics.m_280509_(batteryX + 2, textY + 3, batteryX + 11, textY + 6, withAlpha(0xFF36FF6E, alpha));
    }

    private static void drawRadarSweep(GuiGraphics graphics, int centerX, int centerY, int size) {
        // One full turn every 2.4 s; 600 ms into a cycle gives 90 degrees. The push/pop pair keeps
        // the rotation out of later draws.
        float degrees = (System.currentTimeMillis() % 2400L) / 2400.0F * 360.0F;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(centerX, centerY, 0.0D);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(degrees));
        drawTexturedPanel(graphics, RADAR_SWEEP_TEXTURE, -size / 2, -size / 2, size, size, 256, 256);
        graphics.m_280168_().m_85849_();
    }

    private static void drawPlayerArrow(GuiGraphics graphics, Minecraft minecraft, int x, int y, int size, int alpha) {
        double yaw = Math.toRadians(minecraft.f_91074_.m_146908_());
        double dx = -Math.sin(yaw);
        double dy = Math.cos(yaw);
        // This works out to the yaw plus 180 degrees: yaw 0 gives dx 0 and dy 1, so atan2(0, -1)
        // is 180; yaw 90 gives -90, the same as 270.
        float degrees = (float) Math.toDegrees(Math.atan2(dx, -dy));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 0.0D);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(degrees));
        drawTintedPanel(graphics, RADAR_ARROW_TEXTURE, -size / 2, -size / 2, size, size,
                withAlpha(0xFFFFFFFF, alpha), RADAR_ARROW_TEXTURE_SIZE, RADAR_ARROW_TEXTURE_SIZE);
        graphics.m_280168_().m_85849_();
    }

    /**
     * 函数：`shouldHideFirstPersonTerminal()` — 列表打开时隐藏第一人称手持的终端模型。
     */
    public static boolean shouldHideFirstPersonTerminal(ItemStack stack) {
        // Returns false while the list is closed, so the held terminal renders normally then.
        return listOpen && stack != null && !stack.m_41619_() && LootRunMod.isExtractionTerminal(stack);
    }

}
