/*
 * Draws the raid HUD each frame from state held in ClientGameData. A fading raid notice comes
 * first. While a raid is active and the HUD is visible, an optional task bar at top centre, a
 * countdown at top right and a direction arrow with distance and label below it follow, and then
 * RaidTerminalHud draws. The tracked target is a teammate or extraction point matched by tracker
 * type and id, and otherwise the active task's target. Tracker changes use a smoothstep ease of
 * taskTrackerTransition to slide and fade old and new content.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.Text;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class RaidHudOverlay {
    private RaidHudOverlay() {
    }

    public static void render(GuiGraphics graphics, Minecraft minecraft, int width, int height) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        // The notice is drawn before the raid-active check, so it can show while no raid is
        // running.
        renderRaidNotice(graphics, minecraft, width, height);
        if (!ClientGameData.raidActive()) {
            return;
        }
        // Top of the timer text; the tracker starts 18 px below it.
        int y = 10;
        if (ClientGameData.raidHudVisible()) {
            if (ClientGameData.trackerType() == ClientGameData.TrackerType.TASK) {
                renderTaskBossBar(graphics, minecraft, width);
            }
            long seconds = ClientGameData.raidRemainingSeconds();
            // Remaining seconds split into minutes and seconds: 125 becomes 2 and 5.
            Component text = Text.tr(Text.key("hud.raid_timer"), seconds / 60, seconds % 60);
            // Right-aligned with a 10 px margin.
            int x = width - minecraft.f_91062_.m_92852_(text) - 10;
            graphics.m_280614_(minecraft.f_91062_, text, x, y, 0xFFFF5555, true);
            y += 18;
            renderTracker(graphics, minecraft, width, y);
        }
        // Called whenever a raid is active, even when raidHudVisible is false.
        RaidTerminalHud.render(graphics, minecraft, width, height);
    }

    private static void renderTaskBossBar(GuiGraphics graphics, Minecraft minecraft, int screenWidth) {
        if (!ClientGameData.taskTrackerActive()) {
            return;
        }
        float transition = ClientGameData.taskTrackerTransition();
        // Smoothstep 3t² - 2t³, giving a slow start and end: t = 0.25 gives 0.156 and t = 0.5
        // gives 0.5.
        float eased = transition * transition * (3.0F - 2.0F * transition);
        // Half the screen width, kept within 160 to 360: 854 gives 360 and 300 gives 160.
        int barW = Math.min(360, Math.max(160, screenWidth / 2));
        int x = screenWidth / 2 - barW / 2;
        int slotY = 5;
        int slotHeight = 25;
        int contentY = slotY + 2;
        String previous = ClientGameData.previousTaskTrackerName();
        // Clips drawing to the 25 px slot so the sliding bars are cut at its edges; the last
        // graphics call ends the clip.
        graphics.m_280588_(x - 6, slotY, x + barW + 6, slotY + slotHeight);
        if (transition < 1.0F && previous != null && !previous.isBlank()) {
            // The old bar moves up out of the slot while the new one rises from below. At eased
            // 0.5 the old bar sits at 7 - 13 = -6 and the new one at 7 + 13 = 20.
            int oldY = contentY - Math.round(eased * slotHeight);
            drawTaskBossBar(graphics, minecraft, x, oldY, barW,
                    previous, ClientGameData.previousTaskTrackerProgress(), ClientGameData.previousTaskTrackerTotal(),
                    ClientGameData.previousTaskTrackerHealthBar(), ClientGameData.previousTaskTrackerDefenseBar(),
                    ClientGameData.previousTaskTrackerRemainingSeconds(), 255);
        }
        int newY = contentY + (transition < 1.0F ? Math.round((1.0F - eased) * slotHeight) : 0);
        drawTaskBossBar(graphics, minecraft, x, newY, barW,
                ClientGameData.taskTrackerName(), ClientGameData.taskTrackerProgress(), ClientGameData.taskTrackerTotal(),
                ClientGameData.taskTrackerHealthBar(), ClientGameData.taskTrackerDefenseBar(),
                ClientGameData.taskTrackerRemainingSeconds(), 255);
        graphics.m_280618_();
    }

    private static void drawTaskBossBar(GuiGraphics graphics, Minecraft minecraft, int x, int y, int width,
                                        String name, int progress, int total, boolean healthBar, boolean defenseBar, int remainingSeconds, int alpha) {
        // A total of 0 or less means a completion message: the label is only the name and the bar
        // is drawn full.
        boolean completionMessage = total <= 0;
        int safeTotal = Math.max(1, total);
        int safeProgress = Math.max(0, Math.min(safeTotal, progress));
        // The defense form wins over completion and health and also shows the remaining time as
        // minutes and seconds.
        Component text = defenseBar
                ? Text.tr(Text.key("hud.task_bossbar.defense"), Text.taskText(name),
                safeProgress, safeTotal, remainingSeconds / 60, remainingSeconds % 60)
                : completionMessage
                ? Text.taskText(name)
                : healthBar
                ? Text.tr(Text.key("hud.task_bossbar.health"), Text.taskText(name),
                safeProgress, safeTotal)
                : Text.tr(Text.key("hud.task_bossbar.progress"), Text.taskText(name),
                safeProgress, safeTotal);
        // The label is cut to 40 px wider than the bar, then centred over it.
        String label = minecraft.f_91062_.m_92834_(text.getString(), width + 40);
        int labelX = x + width / 2 - minecraft.f_91062_.m_92895_(label) / 2;
        graphics.m_280056_(minecraft.f_91062_, label, labelX, y, withAlpha(0xFFFFFFFF, alpha), true);
        int barY = y + 13;
        // Black frame 1 px around a 5 px track. The fill follows, and its bottom row is overdrawn
        // in a second shade.
        graphics.m_280509_(x - 1, barY - 1, x + width + 1, barY + 6, withAlpha(0xFF000000, alpha));
        graphics.m_280509_(x, barY, x + width, barY + 5, withAlpha(healthBar ? 0xFF351010 : 0xFF3A1A12, alpha));
        // Proportional fill: width 360 with 3 of 12 gives 90 px.
        int filled = completionMessage ? width : Math.round(width * (safeProgress / (float) safeTotal));
        graphics.m_280509_(x, barY, x + filled, barY + 5, withAlpha(healthBar ? 0xFFCC3333 : 0xFFFFD866, alpha));
        graphics.m_280509_(x, barY + 4, x + filled, barY + 5, withAlpha(healthBar ? 0xFFFF6666 : 0xFFFF9A3C, alpha));
    }

    private static void renderRaidNotice(GuiGraphics graphics, Minecraft minecraft, int screenWidth, int screenHeight) {
        if (!ClientGameData.raidNoticeActive()) {
            return;
        }
        float alpha = ClientGameData.raidNoticeAlpha();
        // Maps the 0..1 fade to a 0..255 byte; a zero result draws nothing.
        int alphaByte = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
        if (alphaByte <= 0) {
            return;
        }
        int maxWidth = Math.max(80, screenWidth - 40);
        int maxHeight = Math.max(42, (int) (screenHeight * 0.42F));
        Component title = ClientGameData.raidNoticeTitle();
        Component subtitle = ClientGameData.raidNoticeSubtitle();
        // Screens narrower than 240 px start with smaller text scales.
        float titleScale = screenWidth < 240 ? 1.15F : 1.65F;
        float subtitleScale = screenWidth < 240 ? 0.85F : 1.0F;
        List<FormattedCharSequence> titleLines;
        List<FormattedCharSequence> subtitleLines;
        int noticeHeight;
        // Up to 8 passes shrink the title by 0.90 and the subtitle by 0.93 until the block fits
        // 42% of the screen height or the title scale is at most 0.75. The wrap width is divided
        // by the scale, so smaller text wraps into fewer, longer lines.
        for (int attempt = 0; attempt < 8; attempt++) {
            titleLines = minecraft.f_91062_.m_92923_(title, Math.max(40, (int) (maxWidth / titleScale)));
            subtitleLines = minecraft.f_91062_.m_92923_(subtitle, Math.max(40, (int) (maxWidth / subtitleScale)));
            noticeHeight = scaledLinesHeight(titleLines.size(), titleScale, 3)
                    + (subtitleLines.isEmpty() ? 0 : 5) + scaledLinesHeight(subtitleLines.size(), subtitleScale, 2);
            if (noticeHeight <= maxHeight || titleScale <= 0.75F) {
                break;
            }
            titleScale *= 0.90F;
            subtitleScale *= 0.93F;
        }
        // Java does not count assignments made inside the loop as definite after it, so the lines
        // and height are rebuilt here from the final scales.
        titleLines = minecraft.f_91062_.m_92923_(title, Math.max(40, (int) (maxWidth / titleScale)));
        subtitleLines = minecraft.f_91062_.m_92923_(subtitle, Math.max(40, (int) (maxWidth / subtitleScale)));
        noticeHeight = scaledLinesHeight(titleLines.size(), titleScale, 3)
                + (subtitleLines.isEmpty() ? 0 : 5) + scaledLinesHeight(subtitleLines.size(), subtitleScale, 2);
        // Centres the block on 24% of the screen height, but never above y = 18. With height 480
        // that is 115 minus half the block height.
        int y = Math.max(18, (int) (screenHeight * 0.24F) - noticeHeight / 2);
        // The fade byte goes in the top 8 bits over a fixed RGB.
        int titleColor = (alphaByte << 24) | 0xFFD866;
        int subtitleColor = (alphaByte << 24) | 0xE8EEF8;
        y = drawCenteredScaledLines(graphics, minecraft, titleLines, screenWidth / 2, y, titleScale, titleColor, 3);
        if (!subtitleLines.isEmpty()) {
            y += 5;
            drawCenteredScaledLines(graphics, minecraft, subtitleLines, screenWidth / 2, y, subtitleScale, subtitleColor, 2);
        }
    }

    private static int scaledLinesHeight(int lineCount, float scale, int gap) {
        if (lineCount <= 0) {
            return 0;
        }
        // Rows times the scaled line height plus the gaps, rounded up: 2 lines at 1.65 with gap 3
        // give 29.7 + 3, which becomes 33.
        return (int) Math.ceil(lineCount * minecraftLineHeight(scale) + (lineCount - 1) * gap);
    }

    private static float minecraftLineHeight(float scale) {
        return 9.0F * scale;
    }

    private static int drawCenteredScaledLines(GuiGraphics graphics, Minecraft minecraft,
                                               List<FormattedCharSequence> lines, int centerX, int y,
                                               float scale, int color, int gap) {
        for (FormattedCharSequence line : lines) {
            // Each line gets its own transform: moved to the centre x and current y, scaled, and
            // offset by minus half its width so it is centred. The transform is then restored
            // before the next line.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(centerX, y, 0.0F);
            graphics.m_280168_().m_85841_(scale, scale, 1.0F);
            graphics.m_280649_(minecraft.f_91062_, line, -minecraft.f_91062_.m_92724_(line) / 2, 0, color, true);
            graphics.m_280168_().m_85849_();
            // The step per line rounds the scaled height up, matching scaledLinesHeight row by
            // row.
            y += (int) Math.ceil(minecraftLineHeight(scale)) + gap;
        }
        return y;
    }

    private static void renderTracker(GuiGraphics graphics, Minecraft minecraft, int screenWidth, int y) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        HudTarget hudTarget = currentHudTarget(minecraft);
        if (hudTarget == null || hudTarget.pos == null) {
            return;
        }
        BlockPos target = hudTarget.pos;
        Vec3 player = minecraft.f_91074_.m_20182_();
        // Offsets go to the centre of the target block, hence the +0.5.
        double dx = target.m_123341_() + 0.5 - player.f_82479_;
        double dy = target.m_123342_() + 0.5 - player.f_82480_;
        double dz = target.m_123343_() + 0.5 - player.f_82481_;
        int distance = Math.max(0, (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz)));
        float arrowRotation = directionAngle(minecraft.f_91074_, dx, dz);
        String arrow = Text.tr(Text.key("hud.task_tracker.arrow")).getString();
        int right = screenWidth - 10;
        float transition = ClientGameData.taskTrackerTransition();
        float eased = transition * transition * (3.0F - 2.0F * transition);
        // Alpha never drops below 40, so the tracker stays faintly visible during a transition.
        int alpha = Math.max(40, Math.min(255, Math.round(eased * 255.0F)));
        // Starts up to 10 px lower and settles as the ease reaches 1.
        y += Math.round((1.0F - eased) * 10.0F);
        graphics.m_280168_().m_85836_();
        // The arrow turns around a point 9 px in from the right edge and grows from 1.75 to 2.0
        // scale as the ease completes.
        graphics.m_280168_().m_252880_(right - 9, y + 9, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(arrowRotation));
        float scale = 1.75F + 0.25F * eased;
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(minecraft.f_91062_, arrow, -minecraft.f_91062_.m_92895_(arrow) / 2, -4, withAlpha(0xFFD866, alpha), true);
        graphics.m_280168_().m_85849_();
        Component distanceText = Text.tr(Text.key("hud.task_tracker.distance"), distance);
        int distanceX = right - minecraft.f_91062_.m_92852_(distanceText);
        graphics.m_280614_(minecraft.f_91062_, distanceText, distanceX, y + 20, withAlpha(0xFFFFFFFF, alpha), true);
        // The detail line falls back to the name when there is no detail.
        Component detail = hudTarget.detail == null ? hudTarget.name : hudTarget.detail;
        // Cut to 120 px and right-aligned under the distance.
        String clipped = minecraft.f_91062_.m_92834_(detail.getString(), 120);
        int nameX = right - minecraft.f_91062_.m_92895_(clipped);
        graphics.m_280056_(minecraft.f_91062_, clipped, nameX, y + 31, withAlpha(0xB8C1CC, alpha), true);
    }

    private static HudTarget manualTrackerTarget(Minecraft minecraft) {
        ClientGameData.TrackerType type = ClientGameData.trackerType();
        if (type == ClientGameData.TrackerType.PLAYER) {
            // The dimension id as a string, empty without a player, compared with each teammate's
            // dimension.
            String currentDimension = minecraft.f_91074_ == null ? "" : minecraft.f_91074_.m_9236_().m_46472_().m_135782_().toString();
            long now = System.currentTimeMillis();
            for (ClientGameData.TeamPosition position : ClientGameData.teamPositions()) {
                if (!position.playerId().toString().equals(ClientGameData.trackerId())) {
                    continue;
                }
                // A matching teammate who is stale or in another dimension ends the search with no
                // target.
                if (position.stale(now) || !position.dimension().equals(currentDimension)) {
                    return null;
                }
                Component name = Component.m_237113_(position.name());
                Component detail = position.alive()
                        ? Text.tr(Text.key("hud.tracker.player"), name)
                        : Text.tr(Text.key("hud.tracker.player_down"), name);
                return new HudTarget(position.pos(), name, detail);
            }
            return null;
        }
        if (type == ClientGameData.TrackerType.EXTRACTION) {
            List<ClientGameData.RaidExtractionPointView> points = ClientGameData.extractionPointViews();
            for (int i = 0; i < points.size(); i++) {
                ClientGameData.RaidExtractionPointView point = points.get(i);
                if (point.id().equals(ClientGameData.trackerId())) {
                    // Extraction points are labelled by their 1-based position in the list.
                    Component name = Text.tr(Text.key("hud.tracker.extraction"), i + 1);
                    return new HudTarget(point.pos(), name, name);
                }
            }
            return null;
        }
        return null;
    }

    private static HudTarget currentHudTarget(Minecraft minecraft) {
        HudTarget manual = manualTrackerTarget(minecraft);
        if (manual != null) {
            return manual;
        }
        // The task's own target is used only when the tracker type is TASK and the task tracker is
        // active and has a target.
        if (ClientGameData.trackerType() == ClientGameData.TrackerType.TASK && ClientGameData.taskTrackerActive() && ClientGameData.taskTrackerHasTarget()) {
            Component name = Text.taskText(ClientGameData.taskTrackerName());
            return new HudTarget(ClientGameData.taskTrackerTarget(), name,
                    Text.tr(Text.key("hud.task_tracker.progress"), name, ClientGameData.taskTrackerProgress(), ClientGameData.taskTrackerTotal()));
        }
        return null;
    }

    private static int withAlpha(int color, int alpha) {
        // Clamps alpha to 0..255 and replaces the top byte: withAlpha(0xFFD866, 128) gives
        // 0x80FFD866.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0xFFFFFF);
    }

    private static float directionAngle(Player player, double dx, double dz) {
        // atan2(-dx, dz) gives a heading in degrees with 0 along +z; for a target along +x (dx 1,
        // dz 0) it is -90. The difference from player.m_146908_() is wrapped and used as the
        // arrow's turn.
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        return (float) wrapDegrees(targetYaw - player.m_146908_());
    }

    private static double wrapDegrees(double angle) {
        // Folds the angle into (-180, 180]: 270 becomes -90 and -180 becomes 180.
        while (angle <= -180.0) {
            angle += 360.0;
        }
        while (angle > 180.0) {
            angle -= 360.0;
        }
        return angle;
    }

    private record HudTarget(BlockPos pos, Component name, Component detail) {
    }
}
