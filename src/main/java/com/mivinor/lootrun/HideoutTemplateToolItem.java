/*
 * An item that lets an operator mark two corners in the hideout dimension and then save the box
 * between them as the hideout template. The corners live in the item stack's own tag, so each tool
 * keeps its own selection. A plain use on a block records corners in turn, and a sneaking use
 * hands both corners to HideoutTemplateManager.saveSelection.
 */
package com.mivinor.lootrun;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class HideoutTemplateToolItem extends Item {
    /**
     * Tag keys on the stack for the first and second corner, each stored as an X/Y/Z compound.
     */
    public static final String POS_1 = "HideoutPos1";
    public static final String POS_2 = "HideoutPos2";

    public HideoutTemplateToolItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // On the client the use just reports success; every check and change happens on the
        // server.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel) || !(context.m_43723_() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        if (!serverLevel.m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
            tell(player, "message.hideout_template.hideout_only", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }
        // Requires permission level 2, so ordinary players cannot change the hideout layout.
        if (!player.m_20310_(2)) {
            tell(player, "message.hideout_template.no_permission", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        ItemStack stack = context.m_43722_();
        CompoundTag tag = stack.m_41784_();
        if (player.m_6144_()) {
            // Saving needs both corners; with one or none the player is prompted and nothing
            // changes.
            if (!tag.m_128441_(POS_1) || !tag.m_128441_(POS_2)) {
                tell(player, "message.hideout_template.need_two_points", ChatFormatting.YELLOW);
                return InteractionResult.CONSUME;
            }
            BlockPos first = readPos(tag.m_128469_(POS_1));
            BlockPos second = readPos(tag.m_128469_(POS_2));
            boolean saved = HideoutTemplateManager.saveSelection(serverLevel, player, first, second);
            // Corners are removed only after a successful save, so after a failure the player can
            // fix the world and try again without clicking the corners again.
            if (saved) {
                tag.m_128473_(POS_1);
                tag.m_128473_(POS_2);
            }
            return InteractionResult.CONSUME;
        }

        BlockPos clicked = context.m_8083_();
        // Starts a new selection when there is no first corner or both corners are already set.
        // Clicks A, B, C give pos1 A and pos2 B, then pos1 C with pos2 removed.
        if (!tag.m_128441_(POS_1) || tag.m_128441_(POS_2)) {
            tag.m_128365_(POS_1, writePos(clicked));
            tag.m_128473_(POS_2);
            tell(player, "message.hideout_template.first_point", ChatFormatting.AQUA, format(clicked));
        } else {
            tag.m_128365_(POS_2, writePos(clicked));
            tell(player, "message.hideout_template.second_point", ChatFormatting.GREEN, format(clicked));
            tell(player, "message.hideout_template.selection_ready", ChatFormatting.YELLOW);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Text.tr(Text.key("tooltip.hideout_template_tool.line1")).m_6881_()
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Text.tr(Text.key("tooltip.hideout_template_tool.line2")).m_6881_()
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Text.tr(Text.key("tooltip.hideout_template_tool.line3")).m_6881_()
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static void tell(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        player.m_5661_(Text.tr(Text.key(key), args).m_6881_().m_130940_(color), false);
    }

    private static CompoundTag writePos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    private static BlockPos readPos(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }

    private static String format(BlockPos pos) {
        return pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
    }
}
