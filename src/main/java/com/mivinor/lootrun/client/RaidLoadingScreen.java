/*
 * Shows a full-screen overlay while an instance is prepared, reading every displayed value from
 * ClientGameData: map name, progress percentage, stage and detail text, stacked top to bottom each
 * frame. Each tick it asks ClientGameData whether to force-close or close. Elapsed time is
 * measured from the screen's creation, and its wording changes after ten seconds depending on
 * whether preparation is still active.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.GameData;
import com.mivinor.lootrun.Text;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Non-dismissible loading overlay shown while the server prepares an instance. */
public class RaidLoadingScreen extends AbstractGameScreen {
    /**
     * Millisecond timestamp taken at construction; render subtracts it from the current time.
     */
    private final long openedAt = Util.m_137550_();

    public RaidLoadingScreen() {
        super(Text.tr(Text.key("screen.raid_loading")), new GameData());
    }

    /**
     * Returning false keeps the game running, not paused, while the instance is prepared.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Returning false stops the Escape key from dismissing the overlay, leaving the close to tick.
     */
    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (ClientGameData.raidLoadingShouldForceClose()) {
            ClientGameData.forceCloseRaidLoading();
        }
        // The screen is cleared before the pending raid notice is flushed, so the notice arrives
        // with the overlay already gone.
        if (ClientGameData.raidLoadingCanClose() && this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
            ClientGameData.flushPendingRaidNotice();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);
        int cx = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - 64;
        // Clamped to 220..420 pixels: an 854-wide window gives min(420, 806) = 420, a 200-wide one
        // gives max(220, 152) = 220.
        int contentW = Math.min(420, Math.max(220, this.f_96543_ - 48));
        drawCentered(graphics, Text.tr(Text.key("screen.raid_loading.progress")), cx, top, 0xFFEFEFEF);
        String map = ClientGameData.preparingMap();
        if (map != null && !map.isBlank()) {
            drawCentered(graphics, trim(map, contentW), cx, top + 20, 0xFFCFCFCF);
        }
        int progress = ClientGameData.preparationProgress();
        int barWidth = Math.min(360, contentW);
        int barX = cx - barWidth / 2;
        int barY = top + 52;
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 6, 0xAA303030);
        // Multiplying first keeps the fill proportional: 40 percent of a 360-pixel bar is 360 * 40
        // / 100 = 144, whereas dividing first would give 0 for anything below 100.
        graphics.m_280509_(barX, barY, barX + barWidth * progress / 100, barY + 6, 0xFF177A2F);
        int detailY = drawCenteredWrapped(graphics, Text.tr(Text.key("screen.raid_loading.stage"),
                Component.m_237115_(ClientGameData.preparationStage()), progress), cx, barY + 18, contentW, 0xFFEFEFEF);
        Component progressDetail = ClientGameData.preparationDetail();
        if (!progressDetail.getString().isBlank()) {
            detailY = drawCenteredWrapped(graphics, progressDetail, cx, detailY + 6, contentW, 0xFFCFCFCF);
        }
        // Clamped at zero so a backwards clock step never shows a negative count.
        long seconds = Math.max(0, (Util.m_137550_() - openedAt) / 1000L);
        Component detail;
        if (ClientGameData.raidPreparing()) {
            detail = seconds >= 10
                    ? Text.tr(Text.key("screen.raid_loading.elapsed_active_slow"), seconds)
                    : Text.tr(Text.key("screen.raid_loading.elapsed"), seconds);
        } else {
            detail = seconds >= 10
                    ? Text.tr(Text.key("screen.raid_loading.waiting_client_slow"), seconds)
                    : Text.tr(Text.key("screen.raid_loading.waiting_client"));
        }
        drawCenteredWrapped(graphics, detail, cx, detailY + 8, contentW, 0xFFAFAFAF);
    }

    /**
     * Returns the y just below the last wrapped line so the caller can stack the next block; two
     * lines starting at 100 return 122.
     */
    private int drawCenteredWrapped(GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(text, Math.max(40, maxWidth));
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            graphics.m_280649_(this.f_96547_, line, centerX - this.f_96547_.m_92724_(line) / 2, lineY, color, false);
            lineY += 9 + 2; // vanilla spacing: one line height plus two pixels
        }
        return lineY;
    }

    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        graphics.m_280614_(this.f_96547_, text, centerX - this.f_96547_.m_92852_(text) / 2, y, color, false);
    }

    /**
     * Text wider than the limit is cut to the widest prefix of pixels - 8 (at least 1) plus an
     * ellipsis, so a 220-pixel limit leaves a 212-pixel prefix.
     */
    private Component trim(String value, int pixels) {
        return this.f_96547_.m_92895_(value) <= pixels
                ? Component.m_237113_(value)
                : Component.m_237113_(this.f_96547_.m_92834_(value, Math.max(1, pixels - 8)) + "...");
    }
}
