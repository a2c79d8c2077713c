// Plain stand-in for the host's (Minecraft's) RandomizableContainerBlockEntity: a container block entity that rolls a loot table when first opened.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    /** lootTable. */
    protected ResourceLocation f_59605_;
    /** lootTableSeed. */
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** getItems: the slots. */
    protected abstract NonNullList<ItemStack> m_7086_();

    /** setLootTable: the table to roll on first access (null for none) and its seed. */
    public void m_59626_(ResourceLocation lootTable, long seed) {
        this.f_59605_ = lootTable;
        this.f_59606_ = seed;
    }

    /** unpackLootTable: rolls the pending loot table into the slots, once. */
    public void m_59640_(Player player) {
        if (f_59605_ == null || !(f_58857_ instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        // Without a server this stub rolls the empty table and still clears the pending one,
        // unlike Minecraft, which leaves the loot table unrolled.
        LootTable table = server == null ? LootTable.f_79105_ : server.m_278653_().m_278676_(f_59605_);
        f_59605_ = null;
        LootParams.Builder params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_));
        // Unlike Minecraft, the stub adds the player but not the player's luck.
        if (player != null) {
            params.m_287286_(LootContextParams.f_81455_, player);
        }
        table.m_287188_(this, params.m_287235_(LootContextParamSets.f_81411_), f_59606_);
        m_6596_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        m_59640_(null);
        return m_7086_().get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        m_59640_(null);
        // A slot outside the list throws here, unlike Minecraft, whose container helper gives the
        // empty stack.
        ItemStack stack = m_7086_().get(slot);
        if (stack.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41620_(count);
        if (stack.m_41619_()) {
            m_7086_().set(slot, ItemStack.f_41583_);
        }
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        m_59640_(null);
        ItemStack stack = m_7086_().get(slot);
        m_7086_().set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        m_7086_().set(slot, stack);
        if (stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        // The player is ignored here, unlike Minecraft, which also requires the player within
        // eight blocks.
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this;
    }

    @Override
    public void m_6211_() {
        m_59640_(null);
        m_7086_().clear();
    }

    @Override
    public void m_6596_() {
        super.m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        m_7086_().clear();
        if (tag.m_128425_("LootTable", Tag.TAG_STRING)) {
            f_59605_ = ResourceLocation.m_135820_(tag.m_128461_("LootTable"));
            f_59606_ = tag.m_128454_("LootTableSeed");
            return;
        }
        f_59605_ = null;
        ListTag items = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < m_7086_().size()) {
                m_7086_().set(slot, ItemStack.m_41712_(item));
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (f_59605_ != null) {
            tag.m_128359_("LootTable", f_59605_.toString());
            if (f_59606_ != 0L) {
                tag.m_128356_("LootTableSeed", f_59606_);
            }
            return;
        }
        ListTag items = new ListTag();
        for (int slot = 0; slot < m_7086_().size(); slot++) {
            ItemStack stack = m_7086_().get(slot);
            if (!stack.m_41619_()) {
                CompoundTag item = new CompoundTag();
                // The stub writes the slot as an int, unlike Minecraft, which writes a byte.
                item.m_128405_("Slot", slot);
                stack.m_41739_(item);
                items.add(item);
            }
        }
        tag.m_128365_("Items", items);
    }
}
