/*
 * A tool carrying a loot table id and a name in its tag, built from a loot chest config entry by
 * stack. In the editor it places or re-registers a chest block and records it in the map with its
 * loot table and facing, or removes a chest when the player sneaks.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;

public final class MapLootChestItem extends Item {
    public static final String LOOT_TABLE_TAG = "LootRunLootTable";
    public static final String LOOT_NAME_TAG = "LootRunLootName";

    public MapLootChestItem(Properties properties) {
        super(properties);
    }

    /**
     * Writes both values into the stack's tag and sets a display name from the entry name; the use
     * handler only reads the loot table.
     */
    public static ItemStack stack(MapLootChestConfig.Entry entry) {
        ItemStack stack = new ItemStack(LootRunItems.MAP_LOOT_CHEST_TOOL.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(LOOT_TABLE_TAG, entry.lootTable());
        tag.m_128359_(LOOT_NAME_TAG, entry.name());
        stack.m_41714_(Component.m_237110_("item.lootrun.map_loot_chest_tool.named", Text.taskText(entry.name())));
        return stack;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        String mapId = CustomMapEditor.currentMap(player);
        if (mapId.isBlank()) return InteractionResult.FAIL;
        ItemStack stack = context.m_43722_();
        // A stack without a tag or with an unparsable id yields a null location and the use fails.
        ResourceLocation lootTable = ResourceLocation.m_135820_(stack.m_41782_() ? stack.m_41783_().m_128461_(LOOT_TABLE_TAG) : "");
        if (lootTable == null) return InteractionResult.FAIL;
        BlockPos clicked = context.m_8083_();
        // Sneak-clicking an existing chest removes it
        if (context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50087_) && player.m_6144_()) {
            context.m_43725_().m_7471_(clicked, false);
            CustomMapManager.Result result = CustomMapManager.removeLootChest(player.m_20194_(), mapId, clicked);
            player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
            return InteractionResult.CONSUME;
        }
        // Clicking a chest targets that chest; otherwise the target is the neighbour on the
        // clicked face, which the next check limits to the top face.
        BlockPos pos = context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50087_) ? clicked : clicked.m_121945_(context.m_43719_());
        if (context.m_43719_() != Direction.UP && !context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50087_)) return InteractionResult.FAIL;
        // The target must pass m_247087_ or already be a chest.
        if (!context.m_43725_().m_8055_(pos).m_247087_() && !context.m_43725_().m_8055_(pos).m_60713_(Blocks.f_50087_)) return InteractionResult.FAIL;
        // Facing for a new chest comes from the context's horizontal direction passed through
        // m_122424_.
        Direction facing = context.m_8125_().m_122424_();
        var state = Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing);
        // An existing chest keeps its own state and facing
        if (context.m_43725_().m_8055_(pos).m_60713_(Blocks.f_50087_)) {
            state = context.m_43725_().m_8055_(pos);
            if (state.m_61138_(ChestBlock.f_51478_)) facing = state.m_61143_(ChestBlock.f_51478_);
        }
        // An existing chest is set to its own state again; either way its template contents are
        // cleared and it is registered with this tool's loot table and the chosen facing.
        context.m_43725_().m_7731_(pos, state, 3);
        CustomMapManager.clearLootChestTemplateContents(context.m_43725_(), pos);
        CustomMapManager.Result result = CustomMapManager.addLootChest(player.m_20194_(), mapId, pos, lootTable, facing);
        player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
